package com.mimerel.desk;

import com.mimerel.hub.FirefoxKitHelper;
import com.mimerel.hub.Helper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Copies the Firefox proxy configuration into the Java deployment properties that javaws reads.
 */
public final class JavaDeploymentHelper {

	private static final String PROXY_PREFIX = "deployment.proxy.";

	private JavaDeploymentHelper() {
	}

	/**
	 * Rewrites the deployment.proxy.* lines of deployment.properties in the kit's Java profile and
	 * keeps the others. A null configuration changes nothing.
	 */
	public static void updateJavaDeployment(FirefoxKitHelper.ProxyConfig proxyConfig) throws IOException {
		if (proxyConfig == null) {
			return;
		}
		File deployment = new File(Helper.javaProfile(), "deployment.properties");
		List<String> lines = new ArrayList<>();
		if (deployment.exists()) {
			// ISO-8859-1 maps every byte to one char, so reading never fails and kept lines are
			// written back byte for byte. Old proxy lines are dropped so each type writes a
			// complete set: going from MANUAL to DIRECT leaves no stale host or port.
			lines.addAll(Files.readAllLines(deployment.toPath(), StandardCharsets.ISO_8859_1).stream()
					.filter(line -> !line.startsWith(PROXY_PREFIX)).collect(Collectors.toList()));
		}
		// The new proxy lines always go after the kept lines.
		switch (proxyConfig.getType()) {
			case DIRECT:
				lines.add(PROXY_PREFIX + "type=0");
				break;
			case MANUAL:
				lines.add(PROXY_PREFIX + "type=1");
				lines.add(PROXY_PREFIX + "http.host=" + proxyConfig.getHost());
				lines.add(PROXY_PREFIX + "http.port=" + proxyConfig.getPort());
				// Example: noProxy {localhost, .a.example} gives bypass.list=localhost,.a.example.
				lines.add(PROXY_PREFIX + "bypass.list=" + String.join(",", proxyConfig.getNoProxy()));
				break;
			case AUTOCONFIG_URL:
				lines.add(PROXY_PREFIX + "type=2");
				lines.add(PROXY_PREFIX + "auto.config.url=" + proxyConfig.getAutoconfig());
				break;
			default:
				// the browser's settings
				lines.add(PROXY_PREFIX + "type=3");
		}
		// The profile folder may not exist yet; Files.write then creates the file or truncates the
		// old one.
		Helper.mkdirs(deployment.getParentFile());
		Files.write(deployment.toPath(), lines, StandardCharsets.ISO_8859_1);
	}
}
