package com.mimerel.desk.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mimerel.desk.TestJars;
import com.mimerel.desk.proxy.ProxyDetector;
import com.mimerel.hub.Helper;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ApplicationRepository against a small back-office reached through the manager's proxy setting.
 */
public class ApplicationRepositoryTest {

	/**
	 * The host is never resolved, because every request reaches the local server through the
	 * proxy, and that server answers by path.
	 */
	private static final URL JNLP_URL = url("http://backoffice.vendor.example/app/app.jnlp");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit builds one instance per test, so these are the values from before the test. They are
	 * restored in stopBackOffice because the proxy selector and the cookie handler are JVM-wide.
	 */
	private final ProxySelector previousSelector = ProxySelector.getDefault();
	private final CookieHandler previousCookies = CookieHandler.getDefault();
	private HttpServer server;
	/**
	 * This is written into the JNLP's jar element, and the value 1 leads to the cached name
	 * app__V1.jar. Null leaves the version attribute out.
	 */
	private String version = "1";
	private byte[] jar;
	/**
	 * These are the bytes that the stxCk header is computed from. They equal jar unless a test
	 * sets other bytes to force a checksum mismatch.
	 */
	private byte[] checksummed;
	private boolean securityDisabled;
	private boolean maintenance;
	/**
	 * Each jar request decrements this, and it gets HTTP 500 while the value before the decrement
	 * is positive, so 1 fails only the first request.
	 */
	private int jarFailures;
	/**
	 * This holds the Cookie header value that the bare-socket back-office last received.
	 */
	private String jarCookie;

	private static URL url(String url) {
		try {
			return new URL(url);
		} catch (java.net.MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void startBackOffice() throws Exception {
		// Creates the settings folder for saveProp. The certificate exception names the signer
		// that serveJar uses in the tests that expect acceptance.
		Helper.mkdirs(Helper.devicedriversFolder().toFile());
		Helper.saveProp("certificateExceptions", "CN=Test signer");
		// the manager's own cookie handling only
		CookieHandler.setDefault(null);
		// Port 0 lets the system pick a free port, which proxyTo reads back from the bound
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app/app.jnlp", exchange -> respond(exchange, jnlp(), null));
		// Both jar paths share this handler. A failing request gets status 500 with no body, and
		// any later one gets the jar with its checksum header.
		com.sun.net.httpserver.HttpHandler jarHandler = exchange -> {
			if (jarFailures-- > 0) {
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				return;
			}
			respond(exchange, jar, checksum(checksummed));
		};
		// HttpServer matches contexts by path prefix, so requests for app__V<version>.jar and for
		// the plain app.jar both reach the jar handler.
		server.createContext("/app/app__V", jarHandler);
		server.createContext("/app/app.jar", jarHandler);
		server.start();
		proxyTo(server.getAddress().getPort());
	}

	@After
	public void stopBackOffice() {
		ProxySelector.setDefault(previousSelector);
		CookieHandler.setDefault(previousCookies);
		server.stop(0);
	}

	/**
	 * With maintenance set, the JNLP URL answers an HTML page. Otherwise it is a JNLP whose
	 * codebase is the proxied host, with main jar app.jar and main class app.Hello.
	 */
	private byte[] jnlp() {
		return (maintenance ? "<html>maintenance</html>" : "<jnlp codebase=\"http://backoffice.vendor.example/app\" href=\"app.jnlp\">"
				+ "<jar href=\"app.jar\"" + (version == null ? "" : " version=\"" + version + "\"") + " main=\"true\"/>"
				+ "<application-desc main-class=\"app.Hello\"/></jnlp>").getBytes();
	}

	/**
	 * The back-office on a bare socket, one answer a connection, as the JDK's server can't send a
	 * header named Set-Cookie: the JNLP's answer sets a session cookie, the jar's request's cookie
	 * is kept in jarCookie.
	 */
	private ServerSocket sessionBackOffice() throws Exception {
		// Listens on loopback with a backlog of 50, on a port the system picks.
		ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread serving = new Thread(() -> {
			while (true) {
				// Each connection serves one request and is then closed. The loop ends when accept
				// fails, which happens once the test closes the listener with try-with-resources.
				try (Socket socket = listener.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
					// The request target decides the answer: one ending in .jnlp gets the JNLP and
					// anything else gets the jar. This holds for proxy-form absolute URLs as well.
					boolean isJnlp = in.readLine().split(" ")[1].endsWith(".jnlp");
					// Headers end at the blank line. Only a Cookie line is kept, and each one
					// overwrites the previous value.
					for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
						if (line.startsWith("Cookie:")) {
							jarCookie = line.substring(7).trim();
						}
					}
					byte[] body = isJnlp ? jnlp() : jar;
					// Content-Length and Connection: close tell the client where the body ends and
					// that no further answer comes on this socket.
					socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + body.length + "\r\n"
							+ (isJnlp ? "Set-Cookie: SESSION=s1; Path=/" : "stxCk: " + checksum(checksummed)) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					socket.getOutputStream().write(body);
				} catch (Exception e) {
					return;
				}
			}
		});
		serving.start();
		return listener;
	}

	private static void proxyTo(int port) throws Exception {
		Properties proxy = new Properties();
		proxy.setProperty(Helper.PROP_PROXY, "MANUAL;127.0.0.1;" + port);
		ProxyDetector.installProxy(proxy);
	}

	/**
	 * A null stxCk sends no checksum header, and the body's length is sent as the content length.
	 */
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
		// The key path is relative to the working directory, so the test must run from its module
		// folder. Any failure becomes an IllegalStateException, which lets the server handlers
		// call this method without a checked exception.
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

	/** A new build of the jar, signed by the given subject, or not signed when null. */
	private void serveJar(String signer) throws Exception {
		// Each build goes into a new temporary folder, so earlier builds are never overwritten.
		Path built = TestJars.helloJar(folder.newFolder().toPath(), "app.jar");
		if (signer != null) {
			TestJars.sign(built, signer);
		}
		jar = Files.readAllBytes(built);
		// Points the checksum back at the new jar, which undoes any mismatch that a test set
		// earlier.
		checksummed = jar;
	}

	private ApplicationRepository repository() {
		// The lambda reads securityDisabled each time the repository asks, not when the repository
		// is built.
		return new ApplicationRepository(new File(folder.getRoot(), "cache"), () -> securityDisabled);
	}

	private File cached(String path) {
		return new File(folder.getRoot(), "cache/" + path);
	}

	/**
	 * Feedback that ignores every progress call.
	 */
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
		serveJar("CN=Test signer");

		ApplicationRepository.Jnlp jnlp;
		// This test uses the bare-socket back-office so that a Set-Cookie header can be sent.
		// Closing the listener at the end of the try block ends its serving thread.
		try (ServerSocket backOffice = sessionBackOffice()) {
			proxyTo(backOffice.getLocalPort());
			jnlp = repository().loadApplication(JNLP_URL, NO_FEEDBACK);
		}

		assertEquals("app.Hello", jnlp.getMainClass());
		// The version attribute 1 gives the cached name app__V1.jar with an .MD5 file beside it,
		// and the JNLP is cached under a name built from its URL.
		assertEquals(cached("jars/app__V1.jar"), jnlp.classPath().get(0));
		assertTrue(cached("jars/app__V1.jar.MD5").exists());
		assertTrue(cached("jnlp/http___backoffice.vendor.example_app_app.jnlp").exists());
		assertNull(jnlp.getSecurityError());
		// the session cookie that the JNLP's answer set goes back by its name
		assertEquals("SESSION=s1", jarCookie);
	}

	@Test
	public void failedDownloadIsTriedAgainAndAnUnreachableBackOfficeLeavesTheCache() throws Exception {
		serveJar("CN=Test signer");
		// Only the first jar request fails, so the load succeeds only if the repository requests
		// the jar again.
		jarFailures = 1;
		ApplicationRepository repository = repository();
		assertEquals("app.Hello", repository.loadApplication(JNLP_URL, NO_FEEDBACK).getMainClass());
		assertTrue(cached("jars/app__V1.jar.MD5").exists());

		// With the server stopped, the second load still gives the jar that is already cached.
		server.stop(0);
		assertEquals(cached("jars/app__V1.jar"), repository.loadApplication(JNLP_URL, NO_FEEDBACK).classPath().get(0));
	}

	@Test
	public void unversionedJarIsReplacedByItsNewDownload() throws Exception {
		// Without a version attribute, the second load has to fetch the jar again and replace the
		// cached copy, and the staging folder must end up empty.
		version = null;
		serveJar("CN=Test signer");
		ApplicationRepository repository = repository();
		repository.loadApplication(JNLP_URL, NO_FEEDBACK);

		serveJar("CN=Test signer");
		ApplicationRepository.Jnlp jnlp = repository.loadApplication(JNLP_URL, NO_FEEDBACK);
		assertArrayEquals(jar, Files.readAllBytes(jnlp.classPath().get(0).toPath()));
		assertEquals(0, cached("staging").list().length);
	}

	@Test
	public void checksumMismatchFailsTheLoad() throws Exception {
		serveJar("CN=Test signer");
		// The header now checks bytes other than the jar's, so the checksum cannot match.
		checksummed = "other bytes".getBytes();

		try {
			repository().loadApplication(JNLP_URL, NO_FEEDBACK);
			fail();
		} catch (ApplicationException expected) {
			// nothing is committed
		}
		assertFalse(cached("jars/app__V1.jar").exists());
	}

	/**
	 * Expects loadApplication to fail with ApplicationException and to leave no cached jar.
	 */
	private void assertRefused() {
		// the question on an unexpected signer is answered by closing it
		Thread closer = new Thread(() -> {
			// Checks every 100 ms and disposes showing dialogs on the event thread. The interrupt
			// in finally ends the loop, either through the flag check or through
			// InterruptedException during sleep.
			while (!Thread.currentThread().isInterrupted()) {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						SwingUtilities.invokeLater(window::dispose);
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.start();
		try {
			repository().loadApplication(JNLP_URL, NO_FEEDBACK);
			fail();
		} catch (ApplicationException expected) {
			assertFalse(cached("jars/app__V1.jar").exists());
		} finally {
			closer.interrupt();
		}
	}

	@Test
	public void untrustedJarIsRefusedUnlessSecurityIsBypassed() throws Exception {
		// a self-made certificate that only names the vendor
		serveJar("CN=Fake signer,O=MimeRel SA");
		assertRefused();

		// A jar with no signature is refused as well.
		serveJar(null);
		assertRefused();

		// With security bypassed, the unsigned jar loads, and the reason it failed the check is
		// kept as its security error.
		securityDisabled = true;
		ApplicationRepository.Jnlp jnlp = repository().loadApplication(JNLP_URL, NO_FEEDBACK);
		assertEquals("mimerel.jar.not.signed", jnlp.getSecurityError());
	}

	@Test
	public void stagedApplicationIsDeployedOnTheNextStart() throws Exception {
		serveJar("CN=Test signer");
		ApplicationRepository repository = repository();
		repository.loadApplication(JNLP_URL, NO_FEEDBACK);
		// The back-office now names version 2 while the cache holds version 1.
		version = "2";

		// Staging puts version 2 only under staging. Deploying then places it in jars with its MD5
		// file and removes the staged copy.
		repository.stageApplication(JNLP_URL);
		assertTrue(cached("staging/app__V2.jar").exists());
		assertFalse(cached("jars/app__V2.jar").exists());

		ApplicationRepository.Jnlp deployed = repository.deployStagedApplication(JNLP_URL);
		assertEquals(cached("jars/app__V2.jar"), deployed.classPath().get(0));
		assertTrue(cached("jars/app__V2.jar.MD5").exists());
		assertFalse(cached("staging/app__V2.jar").exists());

		// a back-office that answers with no JNLP: staging goes on and the cache is cleaned
		maintenance = true;
		// A cached jar that the JNLP does not name, placed before stageAll runs with a filter that
		// accepts every URL.
		Files.write(cached("jars/orphan__V1.jar").toPath(), new byte[] { 1 });
		repository.stageAll(url -> true);
		assertFalse(cached("jars/orphan__V1.jar").exists());
		assertTrue(cached("jars/app__V2.jar").exists());
	}
}
