/*
 * Runs Bootstrap.main with a semicolon-separated jar list whose first entry does not exist, a main
 * class and two more arguments. It checks through the hello system property that app.Hello
 * received the two arguments, and that getJar gives the classpath root holding Bootstrap's class
 * file.
 */
package com.mimerel.desk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mimerel.desk.TestJars;

import java.io.File;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BootstrapTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void runsTheMainClassOfTheJarsWithTheRestOfTheArguments() throws Throwable {
		Path jar = TestJars.helloJar(folder.getRoot().toPath(), "hello.jar");

		Bootstrap.main(new String[] { "missing.jar;" + jar, "app.Hello", "15001", "slot1" });

		assertEquals("15001,slot1", System.getProperty("hello"));
		assertTrue(new File(Bootstrap.getJar(), Bootstrap.class.getName().replace('.', '/') + ".class").exists());
	}
}
