/*
 * Checks two proxy paths against real files and settings. JavaDeploymentHelper rewrites
 * deployment.properties under Helper.javaProfile(), and Helper.configureProxyFromProperties turns
 * a MANUAL setting into FirefoxKitHelper's configuration. Both tests write into the shared profile
 * and properties, and the second removes its setting at the end.
 */
package com.mimerel.desk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mimerel.hub.FirefoxKitHelper;
import com.mimerel.hub.Helper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The rules of the javaws mode, which needs a Java 8 JRE with javaws to run.
 */
public class JavawsModeTest {

	@Test
	public void deploymentPropertiesGetTheFirefoxProxy() throws Exception {
		File deployment = new File(Helper.javaProfile(), "deployment.properties");
		Helper.mkdirs(Helper.javaProfile());
		// Seeds one unrelated line and one old proxy line: the proxy line must be replaced, while
		// the other line is kept first.
		Files.write(deployment.toPath(), Arrays.asList("deployment.security.level=HIGH", "deployment.proxy.type=0"));

		FirefoxKitHelper.ProxyConfig manual = new FirefoxKitHelper.ProxyConfig();
		manual.setType(FirefoxKitHelper.FFProxyType.MANUAL);
		manual.setManual("p", 3128, new String[] { "localhost", ".vendor.example" });
		JavaDeploymentHelper.updateJavaDeployment(manual);
		// The kept line holds its position, and the proxy lines follow in type, host, port and
		// bypass order.
		assertEquals(Arrays.asList("deployment.security.level=HIGH", "deployment.proxy.type=1", "deployment.proxy.http.host=p",
				"deployment.proxy.http.port=3128", "deployment.proxy.bypass.list=localhost,.vendor.example"),
				Files.readAllLines(deployment.toPath()));

		FirefoxKitHelper.ProxyConfig script = new FirefoxKitHelper.ProxyConfig();
		script.setType(FirefoxKitHelper.FFProxyType.AUTOCONFIG_URL);
		script.setAutoconfig("http://wpad.example/proxy.pac");
		JavaDeploymentHelper.updateJavaDeployment(script);
		// A null config is a no-op, so the file still holds only the AUTOCONFIG_URL lines written
		// just before, with the MANUAL lines gone.
		JavaDeploymentHelper.updateJavaDeployment(null);
		assertEquals(Arrays.asList("deployment.security.level=HIGH", "deployment.proxy.type=2",
				"deployment.proxy.auto.config.url=http://wpad.example/proxy.pac"), Files.readAllLines(deployment.toPath()));
	}

	@Test
	public void manualProxySettingAppliesWithOrWithoutItsNoProxyList() {
		Helper.saveProp(Helper.PROP_PROXY, "MANUAL;p;3128");
		Helper.configureProxyFromProperties();
		FirefoxKitHelper.ProxyConfig config = FirefoxKitHelper.getFFProxyConfig();
		assertEquals(FirefoxKitHelper.FFProxyType.MANUAL, config.getType());
		assertEquals("p", config.getHost());
		assertEquals(3128, config.getPort());

		Helper.saveProp(Helper.PROP_PROXY, "MANUAL;q;8080;a.example,b.example");
		Helper.configureProxyFromProperties();
		List<String> noProxy = Arrays.asList(FirefoxKitHelper.getFFProxyConfig().getNoProxy());
		assertEquals("q", FirefoxKitHelper.getFFProxyConfig().getHost());
		// After the second setting the no-proxy list is exactly the two hosts given in its fourth
		// field.
		assertArrayEquals(new String[] { "a.example", "b.example" }, noProxy.toArray());
		// Removes the setting so it does not carry into other tests that share the properties.
		Helper.saveProp(Helper.PROP_PROXY, null);
	}
}
