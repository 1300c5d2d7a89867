package com.mimerel.desk.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mimerel.desk.TestJars;
import com.mimerel.desk.proxy.ProxyDetector;
import com.mimerel.hub.Helper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ApplicationRepository against a small back-office reached through the manager's proxy setting.
 */
public class ApplicationRepositoryTest {

	private static final URL JNLP_URL = url("http://backoffice.vendor.example/app/app.jnlp");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ProxySelector previousSelector = ProxySelector.getDefault();
	private HttpServer server;
	private String version = "1";
	private byte[] jar;
	private byte[] checksummed;
	private boolean securityDisabled;

	private static URL url(String url) {
		try {
			return new URL(url);
		} catch (java.net.MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void startBackOffice() throws Exception {
		Helper.mkdirs(Helper.devicedriversFolder().toFile());
		Helper.saveProp("certificateExceptions", "CN=Test signer");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app/app.jnlp", exchange -> respond(exchange, ("<jnlp codebase=\"http://backoffice.vendor.example/app\" href=\"app.jnlp\">"
				+ "<jar href=\"app.jar\" version=\"" + version + "\" main=\"true\"/><application-desc main-class=\"app.Hello\"/></jnlp>").getBytes(), null));
		server.createContext("/app/app__V", exchange -> respond(exchange, jar, checksum(checksummed)));
		server.start();
		Properties proxy = new Properties();
		proxy.setProperty(Helper.PROP_PROXY, "MANUAL;127.0.0.1;" + server.getAddress().getPort());
		ProxyDetector.installProxy(proxy);
	}

	@After
	public void stopBackOffice() {
		ProxySelector.setDefault(previousSelector);
		server.stop(0);
	}

	private static void respond(com.sun.net.httpserver.HttpExchange exchange, byte[] body, String stxCk) throws java.io.IOException {
		if (stxCk != null) {
			exchange.getResponseHeaders().add("stxCk", stxCk);
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The back-office's checksum: hex MD5 encrypted with the private key that matches publicKey. */
	private static String checksum(byte[] bytes) {
		try {
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
					Files.readAllBytes(Paths.get("../stubs/backoffice/checksum-private-key.der"))));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.getEncoder().encodeToString(cipher.doFinal(Crypto.toHex(MessageDigest.getInstance("MD5").digest(bytes)).getBytes()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void serveJar(boolean signed) throws Exception {
		Path built = TestJars.helloJar(folder.newFolder().toPath(), "app.jar");
		if (signed) {
			TestJars.sign(built, "CN=Test signer");
		}
		jar = Files.readAllBytes(built);
		checksummed = jar;
	}

	private ApplicationRepository repository() {
		return new ApplicationRepository(new File(folder.getRoot(), "cache"), () -> securityDisabled);
	}

	private File cached(String path) {
		return new File(folder.getRoot(), "cache/" + path);
	}

	private static final ApplicationRepository.Feedback NO_FEEDBACK = new ApplicationRepository.Feedback() {
		@Override
		public void reset(ApplicationRepository.Jnlp jnlp, int total) {
		}

		@Override
		public void processed(String file, int current) {
		}

		@Override
		public void setDownloads(ApplicationRepository.Jnlp jnlp, Map<String, Integer> currentDownloads) {
		}
	};

	@Test
	public void loadDownloadsChecksAndCommitsTheApplication() throws Exception {
		serveJar(true);

		ApplicationRepository.Jnlp jnlp = repository().loadApplication(JNLP_URL, NO_FEEDBACK);

		assertEquals("app.Hello", jnlp.getMainClass());
		assertEquals(cached("jars/app__V1.jar"), jnlp.classPath().get(0));
		assertTrue(cached("jars/app__V1.jar.MD5").exists());
		assertTrue(cached("jnlp/http___backoffice.vendor.example_app_app.jnlp").exists());
		assertNull(jnlp.getSecurityError());
	}

	@Test
	public void checksumMismatchFailsTheLoad() throws Exception {
		serveJar(true);
		checksummed = "other bytes".getBytes();

		try {
			repository().loadApplication(JNLP_URL, NO_FEEDBACK);
			fail();
		} catch (ApplicationException expected) {
			// nothing is committed
		}
		assertFalse(cached("jars/app__V1.jar").exists());
	}

	@Test
	public void unsignedJarIsRefusedUnlessSecurityIsBypassed() throws Exception {
		serveJar(false);
		try {
			repository().loadApplication(JNLP_URL, NO_FEEDBACK);
			fail();
		} catch (ApplicationException expected) {
			assertFalse(cached("jars/app__V1.jar").exists());
		}

		securityDisabled = true;
		ApplicationRepository.Jnlp jnlp = repository().loadApplication(JNLP_URL, NO_FEEDBACK);
		assertEquals("mimerel.jar.not.signed", jnlp.getSecurityError());
	}

	@Test
	public void stagedApplicationIsDeployedOnTheNextStart() throws Exception {
		serveJar(true);
		ApplicationRepository repository = repository();
		repository.loadApplication(JNLP_URL, NO_FEEDBACK);
		version = "2";

		repository.stageApplication(JNLP_URL);
		assertTrue(cached("staging/app__V2.jar").exists());
		assertFalse(cached("jars/app__V2.jar").exists());

		ApplicationRepository.Jnlp deployed = repository.deployStagedApplication(JNLP_URL);
		assertEquals(cached("jars/app__V2.jar"), deployed.classPath().get(0));
		assertTrue(cached("jars/app__V2.jar.MD5").exists());
		assertFalse(cached("staging/app__V2.jar").exists());
	}
}
