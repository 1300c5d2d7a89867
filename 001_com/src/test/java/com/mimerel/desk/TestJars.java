/*
 * Builds test jars with the running JDK. helloJar writes a one-class source, compiles it with the
 * system compiler and packs only that class under a minimal manifest. sign creates a fresh PKCS12
 * key pair next to the jar with keytool and signs the jar in place with jarsigner. Both tools run
 * from the bin folder of java.home, so a runtime without them fails with an exception.
 */
package com.mimerel.desk;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

/**
 * Jars for the tests: a compiled class, signed or not, with the JDK's own tools.
 */
public final class TestJars {

	private TestJars() {
	}

	/** A jar holding app.Hello, whose main records its arguments in the system property "hello". */
	public static Path helloJar(Path folder, String name) throws IOException {
		Path source = folder.resolve("src/app/Hello.java");
		Files.createDirectories(source.getParent());
		Files.write(source, ("package app; public class Hello { public static void main(String[] args) {"
				+ " System.setProperty(\"hello\", String.join(\",\", args)); } }").getBytes());
		Path classes = folder.resolve("classes");
		// Null streams send compiler output to the console; a non-zero result means the source did
		// not compile.
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), source.toString()) != 0) {
			throw new IllegalStateException("javac failed");
		}
		Manifest manifest = new Manifest();
		// The manifest names no Main-Class, so the jar is run by naming app.Hello, as Bootstrap's
		// second argument does.
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		Path jar = folder.resolve(name);
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
			out.putNextEntry(new JarEntry("app/Hello.class"));
			out.write(Files.readAllBytes(classes.resolve("app/Hello.class")));
		}
		return jar;
	}

	/** Signs the jar in place with a new key of the given subject. */
	public static void sign(Path jar, String subject) throws IOException, InterruptedException {
		// The keystore sits beside the jar, so hello.jar gives hello.jar.p12. Signing the same jar
		// twice reuses that file, where keytool refuses the existing alias and run throws.
		Path keyStore = jar.resolveSibling(jar.getFileName() + ".p12");
		run("keytool", "-genkeypair", "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", "testpass",
				"-alias", "signer", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", subject);
		run("jarsigner", "-keystore", keyStore.toString(), "-storepass", "testpass", jar.toString(), "signer");
	}

	private static void run(String tool, String... args) throws IOException, InterruptedException {
		String[] command = new String[args.length + 1];
		// The tool is taken from java.home, for example <java.home>/bin/keytool, and not from
		// PATH.
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + tool;
		System.arraycopy(args, 0, command, 1, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Standard input is closed at once and the merged output drained before waitFor. A tool
		// that prompts then sees end of input, and a full output pipe cannot stall it.
		try (OutputStream ignored = process.getOutputStream()) {
			process.getInputStream().transferTo(OutputStream.nullOutputStream());
		}
		if (process.waitFor() != 0) {
			throw new IllegalStateException(tool + " failed");
		}
	}
}
