/*
 * Stand-in for the back-office, the server that the device-drivers manager downloads its
 * applications from; the real one can't be had here. Started by start.sh beside it, which builds
 * and signs the stand-in applications and makes its keys.
 *
 * It answers plain HTTP on 127.0.0.1:<port>, in origin form or in proxy form (the manager reaches
 * it through its proxy setting MANUAL;127.0.0.1;<port>), and CONNECT by tunnelling to its own TLS
 * listener, whose certificate names downloads.vendor.example. It serves:
 *   /tnapplets/applet-properties/devicedrivers-agent.properties
 *   /tnapplets/devicedrivers-agent/devicedrivers-agent.jnlp and /tnpr/?ticketEditorJnlp
 *   the jars they name, with the stxCk header, and <folder>/?check&jar=<jar>: the hex MD5 of the
 *     jar, encrypted with the stand-in private key and Base64-encoded
 *   /firefox-kit/DeviceDrivers.Manager.Installer.manifest (VERSION=<version>)
 *
 * Arguments: <port> <work folder> <private key, PKCS#8 DER> [manifest version]
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackOffice {

	private static final char[] STORE_PASSWORD = "standin".toCharArray();

	private static Path work;
	private static PrivateKey checksumKey;
	private static String manifestVersion;
	private static int tlsPort;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		work = Paths.get(args[1]);
		checksumKey = KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(args[2]))));
		manifestVersion = args.length > 3 ? args[3] : "2.0";

		KeyStore tlsStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(work.resolve("tls.p12").toFile())) {
			tlsStore.load(in, STORE_PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(tlsStore, STORE_PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		ServerSocket tlsServer = tls.getServerSocketFactory().createServerSocket(0, 50, loopback);
		tlsPort = tlsServer.getLocalPort();
		ServerSocket server = new ServerSocket(port, 50, loopback);
		System.out.println("Back-office stand-in on http://127.0.0.1:" + server.getLocalPort() + " (TLS on " + tlsPort
				+ "), manifest VERSION=" + manifestVersion);
		new Thread(() -> accept(tlsServer, true)).start();
		accept(server, false);
	}

	private static void accept(ServerSocket server, boolean secure) {
		while (true) {
			try {
				Socket socket = server.accept();
				new Thread(() -> serve(socket, secure)).start();
			} catch (IOException e) {
				System.out.println("Accept failed: " + e);
			}
		}
	}

	private static void serve(Socket socket, boolean secure) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			String[] requestLine = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			System.out.println((secure ? "TLS " : "") + requestLine[0] + " " + requestLine[1]);
			if ("CONNECT".equals(requestLine[0])) {
				tunnel(s);
				return;
			}
			URI uri = new URI(requestLine[1]);
			String host = uri.getHost() != null ? uri.getHost() : headers.getOrDefault("host", "").replaceAll(":.*", "");
			respond(s.getOutputStream(), (secure ? "https://" : "http://") + host, uri.getRawPath(), uri.getRawQuery());
		} catch (Exception e) {
			System.out.println("Request failed: " + e);
		}
	}

	private static void respond(OutputStream out, String base, String path, String query) throws Exception {
		String status = "200 OK";
		String extraHeader = "";
		byte[] body;
		if (path.endsWith("/devicedrivers-agent.properties")) {
			body = text("environmentName=standin1\ndevicedrivers-agent.port=15001\n");
		} else if (path.equals("/tnapplets/devicedrivers-agent/devicedrivers-agent.jnlp")) {
			body = jnlp(base + "/tnapplets/devicedrivers-agent", "devicedrivers-agent.jnlp", "devicedrivers-agent",
					"com.mimerel.desk.MainApplicationNoJWS");
		} else if (query != null && query.startsWith("check")) {
			body = text(checksum(jarFile(query.substring(query.indexOf("jar=") + 4))));
		} else if (path.equals("/tnpr/") && query != null && query.startsWith("ticketEditorJnlp")) {
			body = jnlp(base + "/tnpr", "?ticketEditorJnlp", "template-editor", "standin.TemplateEditor");
		} else if (path.endsWith(".jar") && Files.exists(jarFile(path))) {
			body = Files.readAllBytes(jarFile(path));
			extraHeader = "stxCk: " + checksum(jarFile(path)) + "\r\n";
		} else if (path.equals("/firefox-kit/DeviceDrivers.Manager.Installer.manifest")) {
			body = text("VERSION=" + manifestVersion + "\n");
		} else {
			status = "404 Not Found";
			body = text("Not found\n");
		}
		out.write(text("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\n" + extraHeader
				+ "Connection: close\r\n\r\n"));
		out.write(body);
		out.flush();
	}

	private static byte[] jnlp(String codebase, String href, String jar, String mainClass) {
		return text("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<jnlp spec=\"1.0+\" codebase=\"" + codebase + "\" href=\"" + href + "\">\n"
				+ "  <information><title>" + jar + " (stand-in)</title></information>\n"
				+ "  <resources>\n"
				+ "    <jar href=\"" + jar + ".jar\" version=\"1.0\" main=\"true\"/>\n"
				+ "  </resources>\n"
				+ "  <application-desc main-class=\"" + mainClass + "\"/>\n"
				+ "</jnlp>\n");
	}

	/** The built jar for a requested name, with or without its __V<version> part. */
	private static Path jarFile(String requested) {
		String name = requested.substring(requested.lastIndexOf('/') + 1);
		return work.resolve(name.replaceFirst("__V.*\\.jar$", ".jar"));
	}

	private static String checksum(Path jar) throws Exception {
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(jar))) {
			md5.append(String.format("%02x", b));
		}
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, checksumKey);
		return Base64.getEncoder().encodeToString(cipher.doFinal(text(md5.toString())));
	}

	private static void tunnel(Socket client) throws Exception {
		try (Socket target = new Socket("127.0.0.1", tlsPort)) {
			client.getOutputStream().write(text("HTTP/1.1 200 Connection established\r\n\r\n"));
			Thread toTarget = new Thread(() -> copy(client, target));
			toTarget.start();
			copy(target, client);
			toTarget.join();
		}
	}

	private static void copy(Socket from, Socket to) {
		try {
			byte[] buffer = new byte[8192];
			InputStream in = from.getInputStream();
			for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
				to.getOutputStream().write(buffer, 0, read);
			}
			to.shutdownOutput();
		} catch (IOException ended) {
			// one side closed
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
