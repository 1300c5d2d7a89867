package com.mimerel.desk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

public class UpdateManagerTest {

	private String remoteVersion;

	private final UpdateManager updateManager = new UpdateManager(null, "manager_outdated") {
		@Override
		public String loadRemoteVersion() {
			return remoteVersion;
		}
	};

	private boolean outdated(String minimal, String current) {
		remoteVersion = minimal;
		System.setProperty("packageVersion", current);
		return updateManager.checkUpdate().isPresent();
	}

	@After
	public void clearVersion() {
		System.clearProperty("packageVersion");
	}

	@Test
	public void versionsAreComparedPartByPart() {
		remoteVersion = "2.3";
		System.setProperty("packageVersion", "2.2.9");
		assertArrayEquals(new String[] { "2.3", "2.2.9" }, updateManager.checkUpdate().get());

		assertFalse(outdated("2.3", "2.4"));
		assertFalse(outdated("2.3", "2.3.0"));
		assertFalse(outdated("2.3", "kit"));
	}
}
