/*
 * Decides whether the running package is older than the minimal version published remotely, after
 * optionally staging fresh application files. checkUpdate first stages matching applications
 * through RemoteApplication. It then compares loadRemoteVersion against loadLocalVersion part by
 * part using parseVersion, and returns both strings only when the local one is lower. Remote fetch
 * errors, unparsable versions and other runtime failures are logged and treated as no update
 * needed.
 */
package com.mimerel.desk;

import com.mimerel.desk.downloader.RemoteApplication;
import com.mimerel.hub.AbstractUpdateManager;
import com.mimerel.hub.Helper;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.Properties;

import org.atmosphere.cpr.BroadcasterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateManager extends AbstractUpdateManager {

	private final static Logger LOGGER = LoggerFactory.getLogger(UpdateManager.class);

	public UpdateManager(BroadcasterFactory broadcasterFactory, String warningAction) {
		super(broadcasterFactory, warningAction);
	}
	

	@Override
    public Optional<String[]> checkUpdate() {
	    try {
	        // Staging errors are swallowed below so that the version check always runs.
	        if(MainApplication.useJavawsReplacement) {
	            new RemoteApplication(null).updateAll(url -> url.toString().contains("devicedrivers"));
	        }
	    } catch (RuntimeException e) {
            LOGGER.warn("Unable to update application (background)", e);
        }

		try {
			String minimalStr = loadRemoteVersion();
			String currentStr = loadLocalVersion();

			// If either version is missing, no comparison is made and the result is empty.
			if (minimalStr != null && currentStr != null) {
				LOGGER.info("Versions: minimal={}, current={}", minimalStr, currentStr);

				int[] minimal = parseVersion(minimalStr);
				int[] current = parseVersion(currentStr);

				// Example: minimal 2.3.1 and current 2.2.9 first differ at index 1, where 2 < 3,
				// so an update is reported; current 2.4 against 2.3.9 breaks at index 1 since 4 >
				// 3; equal versions run through all four parts and report nothing.
				for (int i = 0; i < minimal.length; i++) {
					if (current[i] < minimal[i]) {
						return Optional.of(new String[] { minimalStr, currentStr });
					}
					if (current[i] > minimal[i]) {
						break;
					}
				}
			}
		} catch (NumberFormatException e) {
			LOGGER.info("Unable to check version (format exception - expected for a kit):" +  e.getMessage());
		} catch(RuntimeException e) {
			LOGGER.info("Unable to check version", e);
		}
		return Optional.empty();
	}


	/**
	 * Reads the local version from the packageVersion system property.
	 */
	public static String loadLocalVersion() {
		return System.getProperty("packageVersion");
	}


	/**
	 * Returns null when the remote properties couldn't be loaded or lack VERSION.
	 */
	public String loadRemoteVersion() {
		Properties props = loadMimeRelComProperties();
		if(props == null) {
			return null;
		}
		return props.getProperty("VERSION");
	}	
	
	
	private static Properties loadMimeRelComProperties() {
	    
		try {
	         final URL remoteUrl = new URL("https://downloads.vendor.example/firefox-kit/DeviceDrivers.Manager.Installer.manifest");

			return Helper.loadRemoteProperties(remoteUrl);
		} catch (IOException e) {
			LOGGER.info("Unable to get remote properties (expected):" +  e.getMessage());
		}catch(RuntimeException e) {
			LOGGER.info("Unable to check version (expected): " + e.getMessage());
		}
		return null;
	}

	/**
	 * Always yields four numbers: missing parts become 0 and extra parts are ignored, e.g. "1.2"
	 * gives [1,2,0,0] and "1.2.3.4.5" gives [1,2,3,4]; a non-numeric part throws
	 * NumberFormatException, which checkUpdate logs.
	 */
	private static int[] parseVersion(String str) {
		int[] result = new int[] { 0, 0, 0, 0 };
		String[] split = str.split("\\.");
		for (int i = 0; i < Math.min(result.length, split.length); i++) {
			result[i] = Integer.parseInt(split[i].trim());
		}
		return result;
	}


	/**
	 * Falls back to "DEV" when packageVersion is unset.
	 */
	public static String getVersion() {
		String localVersion = loadLocalVersion();
		if(localVersion == null) {
			return "DEV";
		} else {
			return localVersion;
		}
	}

}
