/*
 * Checks that Helper.lockUpdate does not take the update lock for slot1 while another JVM holds a
 * file lock on lock/slot1-update under the base folder, and that it takes the lock once that
 * process is gone. The other process is a single-file Java source program run straight by the java
 * launcher.
 */
package com.mimerel.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HelperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void updateLockHeldByAnotherProcessIsNotTaken() throws Exception {
		File base = folder.getRoot();
		File holder = folder.newFile("Holder.java");
		Files.write(holder.toPath(), ("public class Holder { public static void main(String[] args) throws Exception {"
				+ " new java.io.FileOutputStream(args[0]).getChannel().lock(); System.out.println(\"locked\"); Thread.sleep(60000); } }")
				.getBytes());
		Helper.mkdirs(new File(base, "lock"));
		// Runs on the java of the current JVM. The holder locks the file given as its argument,
		// prints locked, then sleeps for a minute.
		Process other = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", holder.toString(),
				new File(base, "lock/slot1-update").toString()).start();
		try {
			// Reading the printed line ensures the lock is held before lockUpdate tries to take
			// it.
			assertEquals("locked", new BufferedReader(new InputStreamReader(other.getInputStream())).readLine());
			assertFalse(Helper.lockUpdate(base, "slot1", true).wasTemporaryLocked());
		} finally {
			// waitFor lets the holder exit after destroy, and its lock is released on exit, so the
			// final lockUpdate can take the lock.
			other.destroy();
			other.waitFor();
		}
		assertTrue(Helper.lockUpdate(base, "slot1", true).wasTemporaryLocked());
	}
}
