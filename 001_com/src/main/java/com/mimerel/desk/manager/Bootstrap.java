package com.mimerel.desk.manager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

/**
 * Entry point of the child JVM: loads the application's jars and runs its main class.
 * <br>
 * Arguments: the ';'-joined jar file names, relative to the working folder, the main class, then
 * the application's own arguments.
 */
public class Bootstrap {

	/**
	 * The jar, or class folder, that holds this class; it is the child JVM's class path.
	 */
	public static File getJar() throws URISyntaxException {
		return new File(Bootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	public static void main(String[] args) throws Throwable {
		// Example: "a.jar;lib/b.jar" gives two URLs, resolved against the working folder.
		String[] jarNames = args[0].split(";");
		URL[] urls = new URL[jarNames.length];
		for (int i = 0; i < jarNames.length; i++) {
			urls[i] = new File(jarNames[i]).getAbsoluteFile().toURI().toURL();
		}
		// The parent skips this class path, so the application sees only its own jars.
		ClassLoader loader = new URLClassLoader(urls, Bootstrap.class.getClassLoader().getParent());
		Thread.currentThread().setContextClassLoader(loader);
		try {
			// Arguments from index 2 on are passed. The (Object) cast makes the array one argument
			// rather than the varargs list.
			Class.forName(args[1], true, loader).getMethod("main", String[].class)
					.invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
		} catch (InvocationTargetException e) {
			// Rethrows the application's own exception instead of the reflection wrapper, so the
			// child JVM fails with the real cause.
			throw e.getCause();
		}
	}
}
