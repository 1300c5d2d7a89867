/*
 * Tests ProxyDetector's reading, saving and installing of the proxy setting stored under
 * Helper.PROP_PROXY, as strings such as MANUAL;host;port;exclusions, AUTOCONFIG_URL;url, DIRECT,
 * SYSTEM and AUTO. It also covers the PAC support behind AUTOCONFIG_URL: SunAutoProxySelector's
 * parsing of PAC answers and its fallback, and PACFunctionsImpl's helper functions. Some tests
 * change JVM-wide or per-user state, namely the default ProxySelector, which is restored after
 * each test, and the settings folder and Firefox profile given by Helper.
 */
package com.mimerel.desk.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mimerel.desk.MainApplication;
import com.mimerel.hub.Helper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProxyTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Captured when JUnit creates the instance, before a test installs its own selector.
	 */
	private final ProxySelector previousSelector = ProxySelector.getDefault();

	@After
	public void restoreSelector() {
		ProxySelector.setDefault(previousSelector);
	}

	private static Properties setting(String proxy) {
		Properties properties = new Properties();
		properties.setProperty(Helper.PROP_PROXY, proxy);
		return properties;
	}

	private static Proxy http(String host, int port) {
		return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
	}

	/**
	 * Gives the first proxy that the installed default selector returns for the URI.
	 */
	private static Proxy selected(String uri) {
		return ProxySelector.getDefault().select(URI.create(uri)).get(0);
	}

	/**
	 * TemporaryFolder.newFile throws if the file already exists, so a test can call this only
	 * once.
	 */
	private File pac(String script) throws Exception {
		File pac = folder.newFile("proxy.pac");
		Files.write(pac.toPath(), script.getBytes());
		return pac;
	}

	@Test
	public void eachSettingIsSavedAsItIsDetected() throws Exception {
		// a home with no settings folder yet
		if (Files.exists(Helper.devicedriversFolder())) {
			// Reverse order deletes the deepest paths first, so each folder is already empty when
			// its own turn comes.
			Files.walk(Helper.devicedriversFolder()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		// Each setting must come back unchanged after detectProxy and saveProxyProperty, and none
		// of them may be taken from the Firefox profile.
		for (String proxy : new String[] { "MANUAL;h;3128", "MANUAL;h;3128;a.example,b.example", "AUTOCONFIG_URL;file:/p.pac",
				"DIRECT", "SYSTEM", "AUTO" }) {
			DDProxyConfig config = ProxyDetector.detectProxy(setting(proxy));
			assertFalse(config.isFFConfig());
			ProxyDetector.saveProxyProperty(config);
			assertEquals(proxy, Helper.getLocalProperties().getProperty(Helper.PROP_PROXY));
		}
		// A manual configuration with no port is saved with port 80.
		ProxyDetector.saveProxyProperty(new DDProxyConfig(DDProxyConfig.ProxyType.MANUAL, "h"));
		assertEquals("MANUAL;h;80", Helper.getLocalProperties().getProperty(Helper.PROP_PROXY));

		// Saving null removes the setting.
		ProxyDetector.saveProxyProperty(null);
		assertNull(Helper.getLocalProperties().getProperty(Helper.PROP_PROXY));
	}

	@Test
	public void withoutSettingTheFirefoxProfileIsUsed() throws Exception {
		// The prefs.js entries set proxy type 1 with a host and a port. detectProxy reads them as
		// a manual proxy because the properties it is given are empty.
		Helper.mkdirs(Helper.ffProfile());
		Files.write(new File(Helper.ffProfile(), "prefs.js").toPath(), ("user_pref(\"network.proxy.type\", 1);\n"
				+ "user_pref(\"network.proxy.http\", \"ff.proxy\");\nuser_pref(\"network.proxy.http_port\", 8080);\n").getBytes());

		DDProxyConfig config = ProxyDetector.detectProxy(new Properties());

		assertTrue(config.isFFConfig());
		assertEquals(DDProxyConfig.ProxyType.MANUAL, config.getType());
		assertEquals("ff.proxy", config.getHost());
		assertEquals(8080, config.getPort());
	}

	@Test
	public void settingNextToTheApplicationIsUsed() throws Exception {
		// Clears the saved user setting, so the host read back must come from the file written
		// beside the application.
		Helper.saveProp(Helper.PROP_PROXY, null);
		// the manager runs from target/classes here, as from its jar in a folder elsewhere
		Path settings = Paths.get("target", "devicedrivers.properties");
		Files.write(settings, "proxy=MANUAL;beside.example;3128\n".getBytes());
		// The file is deleted in finally so that later tests and runs never see it.
		try {
			assertEquals("beside.example", ProxyDetector.detectProxy(MainApplication.loadConfigurationProperties()).getHost());
		} finally {
			Files.delete(settings);
		}
	}

	@Test
	public void installedSelectorFollowsTheSetting() throws Exception {
		// The exclusion .skip.example sends its subdomains direct. localhost also goes direct
		// although the setting does not list it.
		ProxyDetector.installProxy(setting("MANUAL;proxy.test;3128;.skip.example"));
		assertEquals(http("proxy.test", 3128), selected("http://shop.vendor.example/"));
		assertEquals(http("proxy.test", 3128), selected("https://downloads.vendor.example/"));
		assertEquals(Proxy.NO_PROXY, selected("http://localhost:8080/"));
		assertEquals(Proxy.NO_PROXY, selected("https://www.skip.example/"));

		ProxyDetector.installProxy(setting("DIRECT"));
		assertEquals(Proxy.NO_PROXY, selected("http://shop.vendor.example/"));

		// A PAC script that returns one fixed proxy for every URL.
		File pac = pac("function FindProxyForURL(url, host) {\n  return \"PROXY pac.test:8080\";\n}\n");
		ProxyDetector.installProxy(setting("AUTOCONFIG_URL;" + pac.toURI()));
		assertEquals(http("pac.test", 8080), selected("http://shop.vendor.example/"));

		try {
			ProxyDetector.installProxy(setting("AUTOCONFIG_URL;" + new File(folder.getRoot(), "missing.pac").toURI()));
			fail();
		} catch (ProxyConfigException expected) {
			// unreadable script
		}
	}

	@Test
	public void pacAnswersAreTurnedIntoProxies() throws Exception {
		SunAutoProxySelector selector = new SunAutoProxySelector();
		// Each semicolon-separated PAC entry becomes one Proxy with an unresolved address: PROXY
		// becomes HTTP, SOCKS becomes SOCKS and DIRECT becomes NO_PROXY.
		assertArrayEquals(new Proxy[] { http("p", 8080), new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("s", 1080)),
				Proxy.NO_PROXY }, selector.extractAutoProxySetting("PROXY p:8080; SOCKS s:1080; DIRECT"));
		// A null answer, an empty answer and the fallback before init all mean going direct.
		assertArrayEquals(new Proxy[] { Proxy.NO_PROXY }, selector.extractAutoProxySetting(null));
		assertArrayEquals(new Proxy[] { Proxy.NO_PROXY }, selector.extractAutoProxySetting(""));
		assertArrayEquals(new Proxy[] { Proxy.NO_PROXY }, selector.fallbackGetProxyConfig(URI.create("http://a/")));

		// the fallback parser takes the last answer of the script
		selector.init(pac("function FindProxyForURL(url, host) {\n  if (isPlainHostName(host)) return \"DIRECT\";\n"
				+ "  return \"PROXY p:3128; DIRECT\";\n}\n").toURI().toString());
		assertArrayEquals(new Proxy[] { Proxy.NO_PROXY }, selector.fallbackGetProxyConfig(URI.create("http://a/")));
		// Host a is a plain host name, so the script's first return, DIRECT, is the expected
		// answer.
		assertEquals(Proxy.NO_PROXY, selector.select(URI.create("http://a/")).get(0));
	}

	@Test
	public void pacFunctionsKeepTheirUsualMeaning() {
		PACFunctionsImpl pac = new PACFunctionsImpl();
		assertTrue(pac.dnsDomainIs("www.vendor.example", ".vendor.example"));
		assertFalse(pac.dnsDomainIs("www.vendor.test", ".vendor.example"));
		assertTrue(pac.shExpMatch("http://shop.vendor.example/x", "http://*.vendor.example/*"));
		assertTrue(pac.shExpMatch("a.b", "a?b"));
		assertFalse(pac.shExpMatch("axb", "a.b"));
		assertTrue(pac.isPlainHostName("www"));
		assertFalse(pac.isPlainHostName("www.vendor.example"));
		assertTrue(pac.localHostOrDomainIs("www", "www.vendor.example"));
		assertTrue(pac.localHostOrDomainIs("www.vendor.example", "www.vendor.example"));
		assertFalse(pac.localHostOrDomainIs("www.other.example", "www.vendor.example"));
		assertEquals(2, pac.dnsDomainLevels("www.vendor.example"));
		assertEquals(0, pac.dnsDomainLevels("www"));
		// A literal address resolves to itself, so this needs no name lookup. myIpAddress may give
		// IPv4 or IPv6, including a % zone.
		assertEquals("127.0.0.1", pac.dnsResolve("127.0.0.1"));
		assertTrue(pac.isResolvable("127.0.0.1"));
		assertTrue(pac.myIpAddress().matches("[0-9a-f.:%]+"));
	}
}
