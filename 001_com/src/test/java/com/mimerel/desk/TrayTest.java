/*
 * Exercises the tray menu of the agent that TestAgent starts, through the real AWT popup and its
 * listeners, and skips on headless or tray-less displays. Tests find items by label and call their
 * first listener directly instead of clicking. They poll for effects that happen on other threads
 * or in other processes: the connection-count label, the saved properties, and the log file named
 * by an environment variable. They also create and delete folders under the user's settings and
 * profile, so a run changes those in place.
 */
package com.mimerel.desk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mimerel.hub.Helper;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The tray menu of a started agent; needs a display with a tray host (Xvfb and trayer, as .ci/run
 * starts them).
 */
public class TrayTest {

	private Menu popup;

	@Before
	public void startAgent() throws Exception {
		// Assume marks the tests skipped, not failed; the first tray icon is then taken to be the
		// agent's.
		Assume.assumeTrue("no tray host", !GraphicsEnvironment.isHeadless() && SystemTray.isSupported());
		TestAgent.start();
		popup = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
	}

	private static List<String> labels(Menu menu) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < menu.getItemCount(); i++) {
			labels.add(menu.getItem(i).getLabel());
		}
		return labels;
	}

	private MenuItem item(Menu menu, String label) {
		// A missing label gives indexOf -1, and getItem(-1) throws, so a renamed item fails the
		// lookup at once.
		return menu.getItem(labels(menu).indexOf(label));
	}

	private static void click(MenuItem item) {
		// Calls only the first ActionListener, on the test thread, with the label as the action
		// command.
		item.getActionListeners()[0].actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
	}

	private static String standInLog() throws Exception {
		File log = new File(System.getenv("STANDIN_LOG"));
		// A log that does not exist yet reads as empty text, so the polling continues.
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Checks up to 100 times, 100 ms apart, for about 10 s, and returns the result of one last
		// check.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	/** The stand-ins run in their own processes: waits for one to log the line. */
	private static boolean waitForStandIn(String line) throws InterruptedException {
		return waitFor(() -> {
			try {
				// A read error counts as not yet logged rather than failing the wait.
				return standInLog().contains(line);
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void menuFollowsTheDeviceDriversConnections() throws Exception {
		// The count item starts as "0 connection(s)" and later reads "N browser connection(s)", so
		// the two forms are expected at different times.
		assertEquals(java.util.Arrays.asList("About", "-", "0 connection(s)", "Share instance", "Logs", "Configuration", "Support", "-",
				"Restart"), labels(popup));
		assertTrue(item(popup, "Share instance") instanceof CheckboxMenuItem);
		assertEquals(java.util.Arrays.asList("Proxy configuration"), labels((Menu) item(popup, "Configuration")));
		assertEquals(java.util.Arrays.asList("Clean FF Acme db", "Clean Java caches", "Bypass security (temporary)"),
				labels((Menu) item(popup, "Support")));

		// a back-office that is not whitelisted: the page is counted, its start refused
		String context = "INST*user*en*x*1*" + Base64.getEncoder().encodeToString("https://evil.test".getBytes());
		TestAgent.Page page = TestAgent.open("/devicedrivers/" + context, "https://page.vendor.example");
		page.send(TestAgent.CONNECT);
		String frames = String.join("\n", page.take(2));
		assertTrue(frames, frames.contains("\"connected\"") && frames.contains("\"startup_error\""));
		// Index 2 is the count item in the list above; the item is held because its label changes.
		MenuItem count = popup.getItem(2);
		assertTrue(count.getLabel(), waitFor(() -> "1 browser connection(s)".equals(count.getLabel())));

		// A normal close must bring the count back to 0.
		page.webSocket.sendClose(1000, "bye").join();
		page.closed.get(20, TimeUnit.SECONDS);
		assertTrue(count.getLabel(), waitFor(() -> "0 browser connection(s)".equals(count.getLabel())));
	}

	/**
	 * Walks depth-first in getComponents order, putting a container before its children, so get(2)
	 * below depends on the frame's layout order.
	 */
	private static <T> List<T> parts(Container container, Class<T> type) {
		List<T> parts = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				parts.add(type.cast(component));
			}
			if (component instanceof Container) {
				parts.addAll(parts((Container) component, type));
			}
		}
		return parts;
	}

	@Test
	public void proxyServerTypedWithASpaceIsSaved() throws Exception {
		click(item((Menu) item(popup, "Configuration"), "Proxy configuration"));
		Frame frame = java.util.Arrays.stream(Frame.getFrames()).filter(f -> f instanceof ProxyConfigurationFrame && f.isShowing()).findFirst().get();
		// Picks the third radio button and the first text field by position, so any change in
		// layout order breaks this test.
		parts(frame, JRadioButton.class).get(2).setSelected(true);
		parts(frame, JTextField.class).get(0).setText("h: 3128");
		parts(frame, JButton.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get().doClick();
		frame.dispose();

		// "h: 3128" must be saved as host h and port 3128, without the space; the setting is then
		// removed.
		assertEquals("MANUAL;h;3128", Helper.getLocalProperties().getProperty(Helper.PROP_PROXY));
		Helper.saveProp(Helper.PROP_PROXY, null);
	}

	@Test
	public void itemsChangeTheSettingsAndMoveTheCachesAside() throws Exception {
		// a home with no settings folder yet
		if (Files.exists(Helper.devicedriversFolder())) {
			// Reverse order deletes the deepest paths first, so each folder is already empty when
			// it is deleted.
			Files.walk(Helper.devicedriversFolder()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		CheckboxMenuItem share = (CheckboxMenuItem) item(popup, "Share instance");
		// Only the listener sees SELECTED; the checkbox's own state is left unchanged.
		share.getItemListeners()[0].itemStateChanged(new ItemEvent(share, ItemEvent.ITEM_STATE_CHANGED, share, ItemEvent.SELECTED));
		assertEquals("true", Helper.getLocalProperties().getProperty(Helper.PROP_SHARED));
		assertTrue(waitForStandIn("SilentCmd.exe restart-devicedrivers-agent-manager.bat"));

		click(item(popup, "Logs"));
		String logs = new File(System.getenv("PUBLIC"), "/mimerel/devicedrivers/logs").toString();
		assertTrue(waitForStandIn("explorer.exe " + logs));

		// Only the origin folder that the cleanup targets should move; https+++other.test must
		// stay behind.
		File storage = new File(MainApplication.mimerelUserFolder(), "profile\\storage\\default");
		new File(storage, "https+++shop.acme.example").mkdirs();
		new File(storage, "https+++other.test").mkdirs();
		new File(MainApplication.mimerelUserFolder(), "java").mkdirs();
		new File(MainApplication.mimerelUserFolder(), "javacache").mkdirs();
		Menu support = (Menu) item(popup, "Support");
		click(item(support, "Clean FF Acme db"));
		Thread.sleep(1100);
		click(item(support, "Clean Java caches"));

		List<String> moved = new ArrayList<>();
		// Collects the contents of every support-backups- folder, so both cleanups are found
		// whether they wrote to one folder or two.
		for (File backup : MainApplication.MIMEREL_HOME.listFiles(f -> f.getName().startsWith("support-backups-"))) {
			moved.addAll(java.util.Arrays.asList(backup.list()));
		}
		assertTrue(moved.toString(), moved.containsAll(java.util.Arrays.asList("https+++shop.acme.example", "java", "javacache")));
		assertTrue(new File(storage, "https+++other.test").exists());
		// javacache must be moved, not copied, so the original path is gone.
		assertTrue(!new File(MainApplication.mimerelUserFolder(), "javacache").exists());
	}
}
