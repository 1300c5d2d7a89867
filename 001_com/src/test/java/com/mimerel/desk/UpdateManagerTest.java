/*
 * Tests UpdateManager's version check, with the remote minimum supplied by an overridden
 * loadRemoteVersion and the current version read from the packageVersion system property. When the
 * current version is below the minimum, checkUpdate gives a pair made of the remote version and
 * then the current one. The second test builds a Broadcaster and its factory from dynamic proxies
 * and checks that a scheduled check broadcasts this pair as a manager_outdated DynamicResponse.
 */
package com.mimerel.desk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.mimerel.hub.DynamicResponse;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.atmosphere.cpr.Broadcaster;
import org.atmosphere.cpr.BroadcasterFactory;
import org.junit.After;
import org.junit.Test;

public class UpdateManagerTest {

	/**
	 * Set before each check; the anonymous subclass hands it to UpdateManager as the remote
	 * version.
	 */
	private String remoteVersion;

	private final UpdateManager updateManager = new UpdateManager(null, "manager_outdated") {
		@Override
		public String loadRemoteVersion() {
			return remoteVersion;
		}
	};

	/**
	 * Tells whether checkUpdate reports current as below minimal. For example, minimal "2.3" with
	 * current "2.4" gives false, because the second part 4 is above 3.
	 */
	private boolean outdated(String minimal, String current) {
		remoteVersion = minimal;
		System.setProperty("packageVersion", current);
		return updateManager.checkUpdate().isPresent();
	}

	/**
	 * packageVersion is a JVM-wide property, so it is cleared after each test to keep it out of
	 * later tests.
	 */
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
		// A trailing zero part does not make 2.3.0 older than 2.3, and a version that is not
		// numeric, such as "kit", is not reported as outdated.
		assertFalse(outdated("2.3", "2.3.0"));
		assertFalse(outdated("2.3", "kit"));
	}

	@Test
	public void registeredPagesAreWarnedWhenTheCheckFindsTheManagerOutdated() throws Exception {
		BlockingQueue<Object> broadcast = new LinkedBlockingQueue<>();
		// Every Broadcaster call returns null, and only broadcast calls are recorded, by their
		// first argument, in the queue.
		Broadcaster notifier = (Broadcaster) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Broadcaster.class },
				(proxy, method, args) -> {
					if (method.getName().equals("broadcast")) {
						broadcast.add(args[0]);
					}
					return null;
				});
		// Each factory method returns the same recording Broadcaster.
		BroadcasterFactory factory = (BroadcasterFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BroadcasterFactory.class }, (proxy, method, args) -> notifier);
		UpdateManager manager = new UpdateManager(factory, "manager_outdated") {
			@Override
			public String loadRemoteVersion() {
				return "2.0";
			}
		};
		System.setProperty("packageVersion", "1.5");

		// Registering a page broadcasts nothing by itself, and the warning comes from the
		// scheduled check. The poll waits up to 20 seconds so that a check running later is still
		// caught.
		manager.register(null);
		assertNull(broadcast.poll());
		manager.scheduleVersionCheck();
		DynamicResponse warning = (DynamicResponse) broadcast.poll(20, TimeUnit.SECONDS);
		assertEquals("manager_outdated", warning.getCallbackAction());
		assertEquals(Arrays.asList("2.0", "1.5"), warning.getArgs());
	}
}
