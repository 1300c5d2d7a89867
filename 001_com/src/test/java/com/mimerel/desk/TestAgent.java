/*
 * Starts the real agent once per JVM on a free port and opens WebSocket connections to it as a
 * browser page would. start binds a port-0 socket to learn a free port, releases it, runs
 * MainApplication.main with that port and polls until the port accepts; later calls return the
 * cached port. open builds a java.net.http WebSocket over TLS with a trust-all context, optionally
 * sending an Origin header. Page collects the received text, one line per entry, into a queue that
 * tests drain with take.
 */
package com.mimerel.desk;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The agent started once per test JVM as its main does, and a WebSocket client for its hub.
 */
final class TestAgent {

	private static int port;

	private TestAgent() {
	}

	static synchronized int start() throws Exception {
		// Synchronized together with this check, so concurrent callers start the agent only once.
		if (port == 0) {
			// Port 0 lets the OS pick an unused port; the socket is closed so the agent can bind
			// that port itself.
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			MainApplication.main(new String[] { Integer.toString(port) });
			// Polls up to 100 times, 100 ms apart, for about 10 s in all; if the agent never
			// accepts, the loop ends quietly and the port is returned anyway.
			for (int i = 0; i < 100; i++) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (java.io.IOException notYet) {
					Thread.sleep(100);
				}
			}
		}
		return port;
	}

	/** A page's WebSocket: the frames it received, one message per entry, and its close. */
	static final class Page implements WebSocket.Listener {
		final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		final CompletableFuture<Integer> closed = new CompletableFuture<>();
		private final StringBuilder partial = new StringBuilder();
		WebSocket webSocket;

		@Override
		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			// A message may arrive in several frames, so the parts are joined until last is true.
			partial.append(data);
			if (last) {
				// One message may hold several newline-separated lines, and each non-blank line
				// becomes its own entry: "a\n\nb" gives a and b.
				for (String line : partial.toString().split("\n")) {
					if (!line.trim().isEmpty()) {
						messages.add(line);
					}
				}
				partial.setLength(0);
			}
			// Requests the next frame; the JDK WebSocket delivers no further ones without it.
			ws.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
			closed.complete(statusCode);
			return null;
		}

		@Override
		public void onError(WebSocket ws, Throwable error) {
			// An error completes the close future with -1, so a test waiting on closed does not
			// hang.
			closed.complete(-1);
		}

		void send(String text) {
			webSocket.sendText(text, true).join();
		}

		List<String> take(int count) throws InterruptedException {
			List<String> taken = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				// Each message waits at most 20 s; on a timeout the list comes back shorter than
				// count, and the caller's assertions report it.
				String message = messages.poll(20, TimeUnit.SECONDS);
				if (message == null) {
					break;
				}
				taken.add(message);
			}
			return taken;
		}
	}

	static Page open(String path, String origin) throws Exception {
		// Accepts whatever certificate the agent presents, including a self-signed one.
		SSLContext trustAll = SSLContext.getInstance("TLS");
		trustAll.init(null, new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		Page page = new Page();
		WebSocket.Builder builder = HttpClient.newBuilder().sslContext(trustAll).build().newWebSocketBuilder();
		if (origin != null) {
			builder.header("Origin", origin);
		}
		// start() is called here, so the first open also starts the agent; the handshake waits up
		// to 20 s.
		page.webSocket = builder.buildAsync(URI.create("wss://127.0.0.1:" + start() + path), page).get(20, TimeUnit.SECONDS);
		return page;
	}

	static final String CONNECT = "{\"serviceType\":\"MANAGEMENT\",\"action\":\"connect\",\"args\":[]}";
}
