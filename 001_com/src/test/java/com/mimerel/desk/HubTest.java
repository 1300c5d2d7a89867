/*
 * Drives the agent's hub over WebSocket through TestAgent. A page on the utils path with an
 * accepted origin gets connected and version frames after CONNECT. Pages with a foreign or missing
 * Origin header are closed with nothing sent.
 */
package com.mimerel.desk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HubTest {

	@Test
	public void utilsPageIsConnectedAndToldTheVersion() throws Exception {
		TestAgent.Page page = TestAgent.open("/utils/abc", "https://page.vendor.example");
		page.send(TestAgent.CONNECT);

		// take(2) waits up to 20 s per frame; the frames are joined so the test passes whichever
		// of the two arrives first.
		String frames = String.join("\n", page.take(2));
		assertTrue(frames, frames.contains("{\"callbackAction\":\"connected\",\"serviceType\":\"MANAGEMENT\",\"args\":[]}"));
		assertTrue(frames, frames.contains("{\"callbackAction\":\"version\",\"serviceType\":\"MANAGEMENT\",\"args\":[\"DEV\"]}"));
	}

	@Test
	public void pageFromAnotherOriginIsClosed() throws Exception {
		for (String origin : new String[] { "https://evil.test", null }) {
			TestAgent.Page page = TestAgent.open("/utils/abc", origin);
			// Throws TimeoutException if the server does not close within 20 s, failing the test.
			page.closed.get(20, TimeUnit.SECONDS);
			List<String> frames = page.take(0);
			assertEquals(0, frames.size());
		}
	}
}
