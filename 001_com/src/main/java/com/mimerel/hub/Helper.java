/*
 * Utility functions for a local hub server built on Atmosphere, which also launches a Java Web
 * Start application. The pieces are: process-level file locks under a base folder; Atmosphere
 * setup and per-connection broadcasters; loading configuration from remote and local properties
 * files; and building and starting the launcher process, with a one-shot startup watchdog.
 * Configuration reads merge three sources on every call: TnPD.* system properties, the kit
 * folder's devicedrivers.properties, and the user-home devicedrivers.properties. Locks kept open
 * are recorded in a shared static map until unlock() closes all of them.
 */
package com.mimerel.hub;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JLabel;

import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.Broadcaster;
import org.atmosphere.cpr.BroadcasterFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods.
 */
public final class Helper {
	public static final String DEVICEDRIVERS_PROPERTIES = "devicedrivers.properties";
	public static final String PROP_SHARED = "shared";
	public static final String PROP_SHARED_CERTIFPWS = "certificatePassword";
	public static final String PROP_NOJAVAWS = "noJavaws";
	public static final String PROP_PROXY = "proxy";
	public static final String PROP_CHILD_JRE_PARAMS = "jreParameters";
	/**
	 * Holds every FileLock that lock() kept without closeAfterLock, keyed by lock file, so that
	 * the no-argument unlock() can release them in one pass.
	 */
	private static final Map<File, FileLock> locks = new HashMap<>();
	/**
	 * Matches lowercase letters followed by a single 0, so "dev0" matches but "dev10" does not.
	 */
	private static final Pattern REGEXP_SLOT0 = Pattern.compile("[a-z]+0");
	/**
	 * With the pattern below, it classifies slots: "p12" is prod, "pp3" is preprod, and "pp" or
	 * "p12a" match neither.
	 */
	private static final Pattern REGEXP_PROD = Pattern.compile("p[0-9]+");
	private static final Pattern REGEXP_PREPROD = Pattern.compile("pp[0-9]+");
	private static final Logger LOGGER = LoggerFactory.getLogger(Helper.class);

	/**
	 * Runs once, from scheduleStartUpTimeout, and reads the shared started flag that the launching
	 * code sets when startup has succeeded.
	 */
	private static final class StartupTimeoutDetectionTask extends TimerTask {
		private final AtomicBoolean started;
		private final boolean isProdOrPP;

		private StartupTimeoutDetectionTask(final AtomicBoolean started, final boolean isProdOrPP) {
			this.started = started;
			this.isProdOrPP = isProdOrPP;
		}

		@Override
		public void run() {
			if (!started.get()) {
				LOGGER.warn("Startup timeout");

				// The argument is only the starting value of the result, so passing false means
				// only a LaunchErrorDialog frame in some thread's stack can make this true.
				boolean kill = findLaunchError(false);
				if (kill && !isProdOrPP) {
					LOGGER.warn("Found LaunchErrorDialog, killing app");
					logLaunchError();

					// Ends the JVM at once with status 1, without running shutdown hooks; prod and
					// preprod slots never reach this.
					Runtime.getRuntime().halt(1);
				}
			}
		}

		/**
		 * Walks every window's component tree with a work set and logs the text of each JLabel
		 * found, so the error dialog's message appears in the log.
		 */
		private void logLaunchError() {
			Set<Component> scanned = new HashSet<>();
			Set<Component> toScan = new HashSet<>();

			for (Window w : Window.getOwnerlessWindows()) {
				toScan.addAll(Arrays.asList(w.getComponents()));
			}

			for (Window w : Window.getWindows()) {
				toScan.addAll(Arrays.asList(w.getComponents()));
			}

			while (!toScan.isEmpty()) {
				Component c = toScan.stream().findFirst().get();
				toScan.remove(c);

				// The same component can be queued from both window lists; the scanned set makes
				// each one processed only once.
				if (!scanned.add(c)) {
					continue;
				}

				// JLabel is itself a Container, so testing it first treats labels as leaves and
				// does not descend into them.
				if (c instanceof JLabel) {
					String text = ((JLabel) c).getText();
					if (text != null) {
						LOGGER.warn("Found label: " + text);
					}
				} else if (c instanceof Container) {
					toScan.addAll(Arrays.asList(((Container) c).getComponents()));
				}
			}
		}

		/**
		 * Logs the stack of every live thread and returns true if any frame's method name contains
		 * LaunchErrorDialog, otherwise the passed value.
		 */
		private boolean findLaunchError(boolean kill) {
			Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
			for (Map.Entry<Thread, StackTraceElement[]> stack : allStackTraces.entrySet()) {
				// The Exception is never thrown; it only carries the thread's stack so the logger
				// prints it as a trace.
				Exception e = new Exception();
				e.setStackTrace(stack.getValue());
				LOGGER.warn("Thread " + stack.getKey(), e);

				for (StackTraceElement el : stack.getValue()) {
					if (el.getMethodName().contains("LaunchErrorDialog")) {
						kill = true;
					}
				}
			}
			return kill;
		}
	}

	/**
	 * Class keeping a lock
	 */
	public static class Lock {
		private final FileLock lock;
		/**
		 * Only meaningful for Locks built in closeAfterLock mode, where it records whether the
		 * lock could be taken before being released.
		 */
		private final boolean temporaryLocked;
		private final FileOutputStream fileOutputStream;

		public Lock(final FileLock lock, final FileOutputStream fileOutputStream, final boolean temporaryLocked) {
			this.lock = lock;
			this.fileOutputStream = fileOutputStream;
			this.temporaryLocked = temporaryLocked;
		}

		/**
		 * False when the wait timed out, in closeAfterLock mode (lock is null), or once the lock
		 * or its channel has been closed.
		 */
		public boolean locked() {
			return lock != null && lock.isValid();
		}

		public boolean wasTemporaryLocked() {
			return temporaryLocked;
		}
	}

	private Helper() {
		//no-op
	}

	/**
	 * closes an atmosphere resource
	 *
	 * @param r the resource
	 */
	public static void closeConnection(final AtmosphereResource r) {
		// The per-connection broadcaster is cleaned first; the resource is then detached from
		// whatever broadcaster it currently reports.
		cleanBroadcasters(r);
		try {
			r.getBroadcaster().removeAtmosphereResource(r);
			// A response or broadcaster that is already closed throws IllegalStateException, which
			// is ignored so closing stays idempotent for callers.
			r.getResponse().closeStreamOrWriter();
		} catch (IllegalStateException ignored) {}
	}

	/**
	 * get the port of the server
	 *
	 * @param args        the args in main
	 * @param pos         the position of the port in the arguments
	 * @param defaultPort the port used when the arguments have none
	 * @return the port
	 */
	public static int initPort(final String[] args, final int pos, final int defaultPort) {
		final int port;
		// When the argument is present it must parse as an int, or NumberFormatException
		// propagates; for example, args {"x","9000"} with pos 1 gives 9000.
		if (args.length > pos) {
			port = Integer.parseInt(args[pos]);
		} else {
			port = defaultPort;
		}

		// Publishes the chosen port as a system property under the key from STAtmosphereFramework,
		// so code reading that property sees the same value.
		System.setProperty(STAtmosphereFramework.ST_ATMOSPHERE_PORT, Integer.toString(port));
		return port;
	}

	/**
	 * Get cert and key for https, extracted from jar.
	 *
	 * @param instanceShared unused
	 * @return cert and key
	 */
	public static File[] getCertAndKey(final boolean instanceShared) {
		final File[] certAndKey = new File[2];
		try {
			// Index 0 is the certificate and index 1 the PKCS#8 key, each copied from the
			// classpath to its own temporary file.
			certAndKey[0] = extractFile("ssl/agent.cert.pem");
			certAndKey[1] = extractFile("ssl/agent.pk8.pem");
		} catch (IOException e) {
			throw new IllegalStateException("Cannot extract resources in files", e);
		}
		return certAndKey;
	}

	/**
	 * Get key pass
	 *
	 * @param instanceShared unused
	 * @return keyPass, always null
	 */
	public static String getKeyPass(final boolean instanceShared) {
		return null;
	}

	private static File extractFile(final String resource) throws IOException {
		// createTempFile already creates an empty file, so the copy below needs REPLACE_EXISTING
		// or Files.copy would fail on the existing target.
		final File tempFile = File.createTempFile("stx", "");
		tempFile.deleteOnExit();

		// The context class loader is used, so the resource must be visible to the calling
		// thread's loader; a missing resource becomes IllegalStateException.
		try (final InputStream from = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
			if (from == null) {
				throw new IllegalStateException("Unable to find resource " + resource);
			}
			Files.copy(from, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		return tempFile;
	}


	/**
	 * Lock process
	 *
	 * @param baseFolder base folder for lock
	 * @param slot       slot
	 * @param closeAfterLock close after acquiring the lock
	 * @return the lock object that contains the lock information + eventually the file stream.
	 */
	public static Lock lockUpdate(final File baseFolder, final String slot, final boolean closeAfterLock) {
		// Update locks live beside slot locks under their own name, for example slot "p1" locks
		// the file lock/p1-update.
		return lock(baseFolder, slot + "-update", closeAfterLock);
	}

	/**
	 * Releases a valid lock and closes the file stream that a Lock keeps, including one whose
	 * lock was not obtained. Does nothing for the ones returned with closeAfterLock.
	 */
	public static void unlock(final Lock lock) {
		if (lock.locked()) {
			try {
				lock.lock.close();
			} catch (IOException ignored) {
			}
		}
		if (lock.fileOutputStream != null) {
			try {
				lock.fileOutputStream.close();
			} catch (IOException ignored) {

			}
		}
	}

	/**
	 * Lock process
	 *
	 * @param baseFolder base folder for lock
	 * @param slot       slot
	 * @param closeAfterLock close after acquiring the lock
	 * @return the lock object that contains the lock information + eventually the file stream.
	 */
	public static Lock lock(final File baseFolder, final String slot, boolean closeAfterLock) {
		// File resolves the child against baseFolder, so the leading slash still yields
		// baseFolder/lock/slot.
		final File lockFile = new File(baseFolder, "/lock/" + slot);
		mkdirs(lockFile.getParentFile());
		FileChannel channel = null;
		try {
			final long start = System.currentTimeMillis();
			// Opening the stream creates the lock file, or truncates it, before any lock attempt.
			final FileOutputStream fileOutputStream = new FileOutputStream(lockFile);
			channel = fileOutputStream.getChannel();
			FileLock lock = waitLock(channel, null, start);

			// In this mode the lock only proves that no other holder was present within the wait;
			// it is released at once and a Lock with no FileLock is returned, temporaryLocked
			// telling whether it was obtained.
			if (closeAfterLock) {
				if (lock != null) {
					lock.release();
				}
				fileOutputStream.close();
				return new Lock(null, null, lock != null);
			} else {
				if (lock != null) {
					locks.put(lockFile, lock);
				}
				return new Lock(lock, fileOutputStream, false);
			}
		} catch (IOException e) {
			// Clears the thread's interrupt status before reporting the failure as an unchecked
			// exception.
			Thread.interrupted();
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException ignored) {
				}
			}
			throw new IllegalStateException("Locking attempt failed", e);
		}
	}

	private static FileLock waitLock(FileChannel channel, FileLock lock, long start) throws IOException {
		// Polls tryLock about once per second for up to 10000 ms. For example, if another process
		// holds the file for the whole window, about ten attempts are made and null is returned.
		while (lock == null && System.currentTimeMillis() - start < 10000) {
			// tryLock returns null when another process holds the lock. An overlap within this
			// same JVM throws OverlappingFileLockException instead.
			lock = channel.tryLock();
			if (lock == null) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Interruption closes the channel and ends the wait with
					// IllegalStateException; the interrupt status is cleared rather than kept.
					Thread.interrupted();
					channel.close();
					throw new IllegalStateException("Locking interrupted");
				}
			}
		}
		return lock;
	}

	public static void unlock() {
		// Errors on close are ignored so that one bad lock does not stop the others from being
		// released; the map is emptied afterwards in any case.
		for (FileLock lock : locks.values()) {
			try {
				lock.close();
			} catch (RuntimeException | IOException ignored) {
			}
		}
		locks.clear();
	}

	/**
	 * Properties for Atmosphere
	 *
	 * @return properties
	 */
	public static Properties atmosphereProperties() {
		// Configures Atmosphere: Spring's DispatcherServlet as the servlet, annotation scanning in
		// this package, objects created by STInjectableObjectFactory, the heartbeat interceptor,
		// and each broadcaster using its own pool with one processing thread and one async-write
		// thread.
		final Properties props = new Properties();
		props.put("org.atmosphere.cpr.AtmosphereFramework.analytics", "false");
		props.put("org.atmosphere.servlet", "org.springframework.web.servlet.DispatcherServlet");
		props.put("org.atmosphere.cpr.packages", "com.mimerel.hub");
		props.put("org.atmosphere.cpr.objectFactory", STInjectableObjectFactory.class.getName());
		props.put("org.atmosphere.websocket.maxIdleTime", "0");
		props.put("org.atmosphere.cpr.AtmosphereInterceptor", "org.atmosphere.interceptor.HeartbeatInterceptor");
		props.put("org.atmosphere.interceptor.HeartbeatInterceptor.heartbeatFrequencyInSeconds", "0");
		props.put("org.atmosphere.cpr.AsynchronousProcessor.closeOnCancel", "true");
		props.put("org.atmosphere.interceptor.JavaScriptProtocol.delayProtocolInMilliseconds", "1");
		props.put("org.atmosphere.cpr.broadcaster.shareableThreadPool", "false");
		props.put("org.atmosphere.cpr.broadcaster.maxProcessingThreads", "1");
		props.put("org.atmosphere.cpr.broadcaster.maxAsyncWriteThreads", "1");
		return props;
	}

	/**
	 * check is slot is prod or pp
	 *
	 * @param slot the slot
	 * @return true if slot is prod or pp
	 */
	public static boolean isProdOrPP(final String slot) {
		return REGEXP_PROD.matcher(slot).matches() || REGEXP_PREPROD.matcher(slot).matches();
	}

	/**
	 * check is slot is 0
	 *
	 * @param slot the slot
	 * @return true if slot is 0
	 */
	public static boolean isSlot0(final String slot) {
		return REGEXP_SLOT0.matcher(slot).matches();
	}

	/**
	 * init connection
	 *
	 * @param rs      the atmosphere resource
	 * @param request the dynamic request
	 * @return true if the connect init has been called
	 */
	public static boolean handleInit(final AtmosphereResource rs, final DynamicRequest request) {
		// Suspends on every call so the connection stays open for later broadcasts, whether or not
		// the action is connect.
		if (!rs.isSuspended()) {
			rs.suspend();
		}
		final boolean isInit = "connect".equals(request.getAction());
		if (isInit) {
			// The connect action registers the resource on its own per-connection broadcaster and
			// confirms with a "connected" response carrying no data.
			final Broadcaster broadcaster = getCallbackBroadcaster(rs, true);
			broadcaster.addAtmosphereResource(rs);
			broadcaster.broadcast(new DynamicResponse(request.getServiceType(), "connected", Collections.<String>emptyList()));
		}
		return isInit;
	}

	/**
	 * get the broadcaster
	 *
	 * @param resource the resource
	 * @param create   or not if not found
	 * @return the broadcaster, maybe null
	 */
	public static Broadcaster getCallbackBroadcaster(final AtmosphereResource resource, final boolean create) {
		BroadcasterFactory broadcasterFactory = resource.getAtmosphereConfig().getBroadcasterFactory();
		// One broadcaster per connection, named "ws-" plus the resource uuid, so cleanBroadcasters
		// can find it again from the resource alone.
		String broadcasterName = "ws-" + resource.uuid();
		Broadcaster bc = broadcasterFactory.lookup(broadcasterName);

		if (bc != null) {
			return bc;
		}

		if (!create) return null;

		// With create false, a missing broadcaster yields null instead of creating one through the
		// factory.
		return broadcasterFactory.get(broadcasterName);
	}

	/**
	 * clean broadcasters for the resource
	 *
	 * @param r the resource
	 */
	public static void cleanBroadcasters(final AtmosphereResource r) {
		Broadcaster callbackBroadcaster = getCallbackBroadcaster(r, false);
		if (callbackBroadcaster == null) return;
		callbackBroadcaster.removeAtmosphereResource(r);
		// Destroyed only when no other resources remain, but the broadcaster is removed from the
		// factory in either case.
		if (callbackBroadcaster.getAtmosphereResources().isEmpty()) {
			callbackBroadcaster.destroy();
		}
		r.getAtmosphereConfig().getBroadcasterFactory().remove(callbackBroadcaster.getID());
	}

	/**
	 * Loading of the remote properties
	 *
	 * @param userUrl the remote url
	 * @return the properties
	 */
	public static Properties loadRemoteAgentProperties(final URL userUrl) {
		try {
			return Helper.loadRemoteProperties(new URL(userUrl, "/tnapplets/applet-properties/devicedrivers-agent.properties"));
		} catch (IOException e) {
			LOGGER.info("Unable to get remote properties", e);
			// Network or read failures give null here, while a non-200 status in
			// loadRemoteProperties gives an empty Properties; callers must handle both.
			return null;
		}
	}

	public static Properties loadRemoteProperties(final URL propertiesUrl) throws IOException {
		Properties props = new Properties();
		final HttpURLConnection openConnection = (HttpURLConnection) propertiesUrl.openConnection();
		// Any status other than 200 is logged and returns empty properties without reading the
		// body.
		if (openConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			LOGGER.info("Unable to get remote properties: " + openConnection.getResponseCode());
			return props;
		}

		try (InputStream in = openConnection.getInputStream()) {
			props.load(in);
		}
		return props;
	}

	/**
	 * get the devicedrivers url
	 *
	 * @param backendUrl the backend url
	 * @return the devicedrivers url
	 */
	public static URL getDeviceDriverUrl(final URL backendUrl) throws MalformedURLException {
		// Resolved like the remote properties URL: only scheme, host and port of backendUrl are
		// kept.
		return new URL(backendUrl, "/tnapplets/devicedrivers-agent/devicedrivers-agent.jnlp");
	}

	/**
	 * build process
	 *
	 * @param start            the start time
	 * @param javawsUrl        the javaws url
	 * @param systemProperties system properties to set
	 * @param params           the params
	 * @return the process builder
	 * @see #startProcess(long, java.lang.ProcessBuilder)
	 */
	public static ProcessBuilder buildProcess(final long start, final URL javawsUrl, final Properties systemProperties, final String... params) {
		return buildProcess(start, javawsUrl, systemProperties, false, params);
	}

	public static void waitLock(final File baseFolder, final String port) {
		try {
			// Each attempt takes and at once releases the update lock, waiting up to about ten
			// seconds inside lock(); between failed attempts it pauses 500 ms. It returns once no
			// other holder is found, or silently on interrupt.
			while (!lockUpdate(baseFolder, port, true).wasTemporaryLocked()) {
				Thread.sleep(500);
			}
		} catch (InterruptedException ignored) {

		}
	}

	/**
	 * build process
	 *
	 * @param start            the start time
	 * @param javawsUrl        the javaws url
	 * @param systemProperties system properties to set
	 * @param onlyUpdate       only import the application, without opening it
	 * @param params           the params
	 * @return the process builder
	 * @see #startProcess(long, java.lang.ProcessBuilder)
	 */
	public static ProcessBuilder buildProcess(final long start, final URL javawsUrl, final Properties systemProperties, final boolean onlyUpdate, final String... params) {
		final List<String> extraParams = new ArrayList<>();

		// Import mode ignores params; otherwise params are joined into one -open argument, so
		// ("a","b") becomes "-open", "a,b". No params and no import adds neither flag.
		if (onlyUpdate) {
			extraParams.add("-import");
			extraParams.add("-wait");
		} else if (params.length > 0) {
			extraParams.add("-open");
			extraParams.add(Arrays.stream(params).collect(Collectors.joining(",")));
		}

		// Each system property becomes a -Dkey=value argument placed before the launch URL.
		systemProperties.forEach((k, v) -> extraParams.add("-D" + k + "=" + v));

		final File javaBin = javaBin();
		final ProcessBuilder builder;

		// The launcher differs by environment: a kit JRE is started directly with the Web Start
		// main class, otherwise the javaws executable is called.
		if (isKitProcess()) {
			builder = kitProcess(javaBin, extraParams, javawsUrl);
		} else {
			builder = nonKitProcess(javaBin, extraParams, javawsUrl);
		}

		LOGGER.info("Starting: " + start + ":" + builder.command() + " / ENV:" + builder.environment());
		return builder;
	}

	private static File javaBin() {
		return new File(System.getProperty("java.home") + "/bin");
	}

	public static boolean isKitProcess() {
		// kitFolder is three levels above java.home/bin: for java.home K/a/jre, bin is K/a/jre/bin
		// and kitFolder is K. It counts as a kit only if K/CommonFiles exists.
		return Files.exists(kitFolder().resolve("CommonFiles"));
	}

	public static Path kitFolder() {
		return new File(javaBin(), "../../../").getAbsoluteFile().toPath();
	}

	private static ProcessBuilder nonKitProcess(File javaBin, List<String> extraParams, URL javawsUrl) {
		// Runs javaws from the JRE bin directory; the URL is always the last argument, after the
		// extra parameters.
		List<String> wsParams = new ArrayList<>(Arrays.asList("javaws", "-silent", "-Xnosplash"));
		wsParams.addAll(extraParams);
		wsParams.add(javawsUrl.toExternalForm());

		ProcessBuilder builder = new ProcessBuilder(wsParams);
		builder.directory(javaBin);
		// Merges the child's stderr into stdout, so startProcess's stderr reader sees no output
		// for these builders.
		builder.redirectErrorStream(true);
		return builder;
	}

	private static ProcessBuilder kitProcess(File javaBin, List<String> extraParams, URL javawsUrl) {
		// The profile directory is created first because the child is pointed at it through
		// javaplugin.user.profile.
		File javaProfile = javaProfile();
		mkdirs(javaProfile);
		String javaHome = System.getProperty("java.home");

		// The ';' classpath separator and the javaw/javaw.exe names assume a Windows JRE layout.
		List<String> wsParams = new ArrayList<>(Arrays.asList(
				"javaw", "-Xmx256m", "-Xincgc",
				"-Xbootclasspath/a:" + javaHome + "/lib/javaws.jar;" + javaHome + "/lib/deploy.jar",
				"-classpath", javaHome + "/lib/deploy.jar",
				"-Djavaplugin.user.profile=" + javaProfile.toString(),
				"-Djnlpx.home=" + javaHome,
				"-Djnlpx.jvm=javaw.exe",
				"-Djnlpx.remove=false",
				"-Djnlpx.splashport=-1",
				"-Djnlpx.relaunch=true",
				"-Djavax.net.ssl.keyStore=" + javaHome + "/lib/security/cacerts",
				"com.sun.javaws.Main"
		));

		wsParams.addAll(extraParams);
		wsParams.add(javawsUrl.toExternalForm());

		ProcessBuilder builder = new ProcessBuilder(wsParams);
		builder.directory(javaBin);
		builder.redirectErrorStream(true);
		// Both variables point at the running JRE's home, so the child uses the same JRE for
		// deployment files and for runtime.
		builder.environment().put("FORCED_DEPLOY_ROOT", javaHome);
		builder.environment().put("FORCED_JRE_ROOT", javaHome);

		LOGGER.info("Running from firefox kit. Using profile " + javaProfile);

		return builder;
	}

	/**
	 * start process
	 *
	 * @param start   the start time
	 * @param builder the process builder
	 */
	public static void startProcess(final long start, final ProcessBuilder builder) throws IOException {
		LOGGER.info("Running {} into {}", builder.command(), builder.directory());
		final Process process = builder.start();

		// Both child streams are drained on separate threads, each line logged with the start
		// value as tag, so the child does not block on a full pipe buffer.
		final Thread t = new Thread() {
			@Override
			public void run() {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					String line;
					while ((line = reader.readLine()) != null) {
						LOGGER.info("Stdout " + start + ":" + line);
					}
				} catch (IOException ignored) {
				}
			}
		};

		t.start();

		final Thread t2 = new Thread() {
			@Override
			public void run() {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
					String line;
					while ((line = reader.readLine()) != null) {
						LOGGER.info("Stderr " + start + ":" + line);
					}
				} catch (IOException ignored) {
				}
			}
		};

		t2.start();
	}

	/**
	 * schedule timeout, stop if started is true
	 *
	 * @param timer   the timer
	 * @param started started or not
	 */
	public static void scheduleStartUpTimeout(final Timer timer, final AtomicBoolean started, final boolean isProdOrPP) {
		// 300000 ms is five minutes; the task runs once, and does nothing if started is already
		// true by then.
		timer.schedule(new StartupTimeoutDetectionTask(started, isProdOrPP), 300000);
	}

	public static Path devicedriversFolder() {
		// Resolves to the user's home directory followed by mimerel/devicedrivers;
		// localPropertiesPath is devicedrivers.properties inside it.
		return Paths.get(System.getProperty("user.home"), "mimerel", "devicedrivers");
	}

	public static Path localPropertiesPath() {
		return devicedriversFolder().resolve(DEVICEDRIVERS_PROPERTIES);
	}

	public static String getCertificatePassword() {
		try {
			for (String line : Files.readAllLines(localPropertiesPath())) {
				// Scans raw lines instead of using Properties, matching the key prefix
				// case-insensitively, so "CertificatePassword = s3" returns "s3".
				if (line.toLowerCase().startsWith("certificatepassword")) {
					// A matching line with no '=' gives indexOf -1, so the whole trimmed line is
					// returned.
					return line.substring(line.indexOf('=') + 1).trim();
				}
			}
		} catch (IOException e) {
			LOGGER.info("Cannot read password", e);
		}
		return null;
	}

	public static Properties getLocalProperties() {
		return getProperties(devicedriversFolder());
	}

	public static Properties getKitProperties() {
		// Outside a kit layout this returns empty properties without touching the file system.
		if (!isKitProcess()) return new Properties();

		return getProperties(kitFolder());
	}

	private static Properties getProperties(Path folder) {
		Path propsFile = folder.resolve(DEVICEDRIVERS_PROPERTIES);
		// A missing file is normal and gives empty properties; a read error also gives empty
		// properties, logged only at debug level.
		if (!Files.exists(propsFile)) {
			LOGGER.info("Optional property file not present: " + propsFile);
			return new Properties();
		}
		try (InputStream in = new FileInputStream(propsFile.toFile())) {
			final Properties props = new Properties();
			props.load(in);
			return props;
		} catch (IOException e) {
			LOGGER.debug("Cannot read properties", e);
			return new Properties();
		}
	}

	private static boolean isTrue(Properties props, String key) {
		// A missing key counts as false, and parseBoolean accepts "true" in any letter case only.
		return Boolean.parseBoolean(props.getProperty(key, "false"));
	}

	public static boolean isInstanceShared() {
		return isTrue(getConfigurationProperties(), PROP_SHARED);
	}

	public static boolean useJavawsReplacement() {
		return isTrue(getConfigurationProperties(), PROP_NOJAVAWS);
	}

	public static Properties getConfigurationProperties() {
		// Later sources override earlier ones: the local user file beats the kit file, which beats
		// system properties. System keys keep their "TnPD." prefix, so they only collide with file
		// keys of the same prefixed name.
		Properties properties = new Properties();
		properties.putAll(getTnPDSystemProperties());
		properties.putAll(getKitProperties());
		properties.putAll(getLocalProperties());
		return properties;
	}

	public static void configureProxyFromProperties() {
		String proxyStr = (String) getConfigurationProperties().get(PROP_PROXY);

		if (proxyStr == null || proxyStr.trim().isEmpty()) {
			return;
		}

		// Expected form is TYPE;host;port;noProxyList with ';' between parts, for example
		// "MANUAL;h;8080;a,b"; more than four parts only logs the help text.
		String[] split = proxyStr.split(";");
		if (split.length > 4) {
			proxyHelp();
			return;
		}
		try {
			FirefoxKitHelper.ProxyConfig proxyConfig = new FirefoxKitHelper.ProxyConfig();

			// valueOf needs the exact enum constant name; an unknown name, a missing part or a
			// non-numeric port throws RuntimeException, which the catch turns into the help
			// message.
			proxyConfig.setType(FirefoxKitHelper.FFProxyType.valueOf(split[0]));

			switch (proxyConfig.getType()) {
				case MANUAL:
					// Without a fourth part the config's current no-proxy list is passed back
					// unchanged.
					proxyConfig.setManual(split[1], Integer.parseInt(split[2]),
							split.length > 3 ? split[3].split(",") : proxyConfig.getNoProxy());
					break;
				case AUTOCONFIG_URL:
					proxyConfig.setAutoconfig(split[1]);
					break;
			}

			FirefoxKitHelper.forceConfig(proxyConfig);
		} catch (RuntimeException e) {
			proxyHelp();
		}
	}

	public static String[] getChildJreParameters() {
		// Collects jreParameters, then jreParameters.1, .2 and so on, stopping at the first
		// missing index; with .1 and .3 set, .3 is never read.
		final List<String> params = new ArrayList<>();
		final String mainProp = (String) getConfigurationProperties().get(PROP_CHILD_JRE_PARAMS);
		if (mainProp != null) {
			params.add(mainProp);
		}
		String subProp;
		int i = 1;
		do {
			subProp = (String) getConfigurationProperties().get(PROP_CHILD_JRE_PARAMS + "." + i++);
			if (subProp != null) {
				params.add(subProp);
			}
		} while (subProp != null);
		return params.toArray(new String[params.size()]);
	}

	private static void proxyHelp() {
		LOGGER.info("Proxy configuration format: proxy=[DIRECT|AUTO|SYSTEM]:<hostname>:<port>");
	}

	public static void saveProp(String key, String value) {
		// The existing file is loaded before the output stream opens, because opening it truncates
		// the file; the reversed order would lose every other key. A null value removes the key.
		Properties props = getLocalProperties();

		mkdirs(devicedriversFolder().toFile());
		try (FileOutputStream out = new FileOutputStream(localPropertiesPath().toFile())) {
			if (value == null) {
				props.remove(key);
			} else {
				props.setProperty(key, value);
			}
			props.store(out, "File created " + new Date());
		} catch (IOException e) {
			throw new IllegalStateException("Cannot save properties", e);
		}
	}

	public static void saveProps(boolean instanceShared, boolean javaWsReplacement) {
		// Rewrites the local file keeping other keys; each flag is stored as "true" or removed
		// entirely, so false is written as absence.
		Properties props = getLocalProperties();

		mkdirs(devicedriversFolder().toFile());
		try (FileOutputStream out = new FileOutputStream(localPropertiesPath().toFile())) {
			if (instanceShared) {
				props.put(PROP_SHARED, "true");
			} else {
				props.remove(PROP_SHARED);
			}

			if (javaWsReplacement) {
				props.put(PROP_NOJAVAWS, "true");
			} else {
				props.remove(PROP_NOJAVAWS);
			}

			props.store(out, "File created " + new Date());
		} catch (IOException e) {
			throw new IllegalStateException("Cannot save properties", e);
		}
	}

	public static String getServerIp(final boolean instanceShared) {
		final String host;
		// A shared instance listens on every interface; otherwise the server binds to loopback
		// only.
		if (instanceShared) {
			host = "0.0.0.0";
		} else {
			host = "127.0.0.1";
		}
		return host;
	}

	public static File javaProfile() {
		// Built with backslash separators under user.home, matching the Windows layout the kit
		// launcher uses.
		return new File(System.getProperty("user.home") + "\\secutix\\java");
	}

	public static File ffProfile() {
		return new File(System.getProperty("user.home") + "\\secutix\\profile");
	}

	public static boolean isStxNetwork() {
		// True only when the USERDOMAIN environment variable equals one of the two listed names;
		// an unset variable gives false.
		String domain = System.getenv("USERDOMAIN");
		return "ELCANET".equals(domain) || "MIMEREL".equals(domain);
	}

	public static void mkdirs(File folder) {
		// Failure to create a directory is only logged, so callers continue and fail later when
		// writing into it.
		if (!folder.exists() && !folder.mkdirs()) {
			LOGGER.info("Unable to create " + folder);
		}
	}

	public static boolean delete(File file) {
		// Returns true when the file did not exist, so false means only that an existing file
		// could not be removed.
		if (file.exists() && !file.delete()) {
			LOGGER.info("Unable to delete " + file);
			return false;
		}
		return true;
	}

	public static boolean isOpenJdk() {
		String vendor = Runtime.class.getPackage().getImplementationVendor();
		// Java 9 and later give no implementation vendor; such runtimes have no javaws.
		if (vendor == null || vendor.contains("Amazon.com") || vendor.equals("AdoptOpenJDK")) {
			return true;
		}

		// Otherwise only early-access and -redhat version suffixes count.
		String version = Runtime.class.getPackage().getImplementationVersion();
		return version.endsWith("-ea") || version.endsWith("-redhat");
	}

	/**
	 * get java vendor and version
	 *
	 * @return the java vendor and version
	 */
	public static String getJavaInfo() {
		// Either part may be the text null when the runtime does not report it.
		return Runtime.class.getPackage().getImplementationVendor() + " / "
				+ Runtime.class.getPackage().getImplementationVersion();
	}

	/**
	 * get only the TnPD.* system properties defined via "-D"
	 *
	 * @return the TnPD system properties
	 */
	public static Properties getTnPDSystemProperties() {
		final Properties tnPDProperties = new Properties();
		// Copies only entries whose key starts with "TnPD.", keeping the prefix in the copied key.
		System.getProperties().forEach((k, v) -> {
			if (k.toString().startsWith("TnPD.")) {
				tnPDProperties.put(k, v);
			}
		});
		return tnPDProperties;
	}
}
