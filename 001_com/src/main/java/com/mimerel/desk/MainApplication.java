/*
 * Starts the desktop agent. It sets a default cookie handler and configures logback, then takes
 * proxy settings either from the merged configuration properties or from browser-derived settings.
 * It then builds an HTTPS Nettosphere server on a host and port that Helper resolves, with three
 * handler classes registered. The `started` flag is shared with the startup timeout that Helper
 * schedules, and it is set only after `server.start()` returns. An UpdateManager built from the
 * server's broadcaster factory is handed to ManagementHandler and to the tray menu before the
 * server starts. Any throwable during startup removes the tray icon and exits with status 1.
 */
package com.mimerel.desk;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.mimerel.desk.proxy.ProxyConfigException;
import com.mimerel.desk.proxy.ProxyDetector;
import com.mimerel.hub.FirefoxKitHelper;
import com.mimerel.hub.Helper;
import com.mimerel.hub.STAtmosphereFramework;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.atmosphere.nettosphere.Config;
import org.atmosphere.nettosphere.Nettosphere;
import org.jboss.netty.handler.ssl.SslContext;
import org.jboss.netty.handler.ssl.SslProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainApplication {

	public static final File MIMEREL_HOME = new File(System.getProperty("user.home") + "/mimerel");
	public static final File DEVICEDRIVERS_HOME = new File(MainApplication.MIMEREL_HOME, "devicedrivers");

	public static final String PROPERY_ENVIRONMENT_NAME = "environmentName";
	public static final String PROPERY_STX_NETWORK_PORT = "devicedrivers-agent.stxNetwork-port";
	public static final String PROPERY_INSTIT_NETWORK_PORT = "devicedrivers-agent.port";

	/**
	 * Set once in main from Helper; it selects both the server IP and the certificate/key pair.
	 */
	static boolean instanceShared;

	/**
	 * Assigned in main only after logback is configured, so every method that logs through it
	 * assumes main has already run.
	 */
	private static Logger LOGGER;
	/**
	 * True when Helper asks for it or when running on OpenJDK. It decides the proxy source,
	 * whether the early update runs, which tray items appear, and how ManagementHandler launches
	 * device drivers.
	 */
	static boolean useJavawsReplacement;
	
	/**
	 * Compares day-of-year and year in the default time zone. Two instants on the same calendar
	 * day match whatever their hours, while day 365 of one year and day 1 of the next do not.
	 */
	private static boolean sameDay(long ms1, long ms2) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(ms1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(ms2);
		return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) && //
				cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
	}
	
	public static void main(String[] args) {
		TrayIcon trayIcon = null;
		try {
			// Installed before any other step so that every later URL connection in the process
			// shares one cookie store.
			CookieManager cookieManager = new CookieManager();
			CookieHandler.setDefault(cookieManager);

			// Must run before getLogger so that LOGGER binds to the reset, configured context; its
			// IllegalStateException reaches the outer catch and exits.
			initLogback();

			LOGGER = LoggerFactory.getLogger(MainApplication.class);

			LOGGER.info("java version:" + Helper.getJavaInfo() + " / openJdk=" + Helper.isOpenJdk());

			instanceShared = Helper.isInstanceShared();
			useJavawsReplacement = Helper.useJavawsReplacement() || Helper.isOpenJdk();
			if (useJavawsReplacement) {
				try {
					// Proxy failures are only logged, and startup continues without a proxy.
					ProxyDetector.installProxy(MainApplication.loadConfigurationProperties());
				} catch (ProxyConfigException | RuntimeException e) {
					LOGGER.warn("Proxy configuration failed", e);
				}
			} else {
				try {
					FirefoxKitHelper.reloadFFConfiguration();
					LOGGER.info("Proxy configuration from Firefox: {}", FirefoxKitHelper.ffConfigToString());
					JavaDeploymentHelper.updateJavaDeployment(FirefoxKitHelper.getFFProxyConfig());
				} catch (IOException | RuntimeException e) {
					LOGGER.warn("Reading of Firefox configuration failed, proxy/... are not used", e);
				}
				// Runs even when reading the browser configuration failed above.
				Helper.configureProxyFromProperties();
			}

			if (!useJavawsReplacement) {
				// Runs on its own thread so that slot updates never delay the server start.
				startEarlyUpdate();
			}

			Timer timer = new Timer();
			AtomicBoolean started = new AtomicBoolean(false);
			Helper.scheduleStartUpTimeout(timer, started, true);
			// The arguments, index 0 and the default 8555 are passed to Helper to resolve the
			// listening port.
			int port = Helper.initPort(args, 0, 8555);

			String host = Helper.getServerIp(instanceShared);
			LOGGER.info("Starting on host:port {}:{}", host, port);

			File[] certAndKey = Helper.getCertAndKey(instanceShared);
			// Per Netty's signature, element 0 is the certificate chain file and element 1 is the
			// private key file.
			SslContext sslNettyContext = SslContext.newServerContext(SslProvider.JDK, certAndKey[0], certAndKey[1], Helper.getKeyPass(false));

			// Must be set before the builder below creates the framework, so that the named
			// framework class is picked up.
			System.setProperty("atmosphereMainClass", STAtmosphereFramework.class.getName());

			// Filled before the server is built so that the scanned classes match the three
			// resources registered below.
			STAtmosphereFramework.classesToScan.addAll(
					Arrays.asList(ManagementHandler.class, TemplateEditorHandler.class, UtilsHandler.class));

			Nettosphere server = new Nettosphere.Builder().config(//
					setupAtmosphere(new Config.Builder()
					.host(host)//
					.port(port)//
					.sslContext(sslNettyContext))
					.resource(ManagementHandler.class)//
					.resource(TemplateEditorHandler.class)//
					.resource(UtilsHandler.class)//
					.build())//
					.build();

			// Needs the built server's broadcaster factory. It is set on ManagementHandler before
			// start so that the first connections can register and unregister.
			UpdateManager updateManager = new UpdateManager(server.framework().getBroadcasterFactory(), "manager_outdated");
			ManagementHandler.setUpdateManager(updateManager);
			try {
				// Tray problems are not fatal; addToTray also returns null when no tray is
				// supported or AWT refuses the icon.
				trayIcon = addToTray(updateManager);
			} catch (IOException e) {
				LoggerFactory.getLogger(MainApplication.class).info("Tray icon failed to load", e);
				trayIcon = null;
			}

			server.start();
			// Set only after a successful start, so the scheduled timeout sees false for as long
			// as startup is still in progress.
			started.set(true);

			updateManager.scheduleVersionCheck();
		} catch (Throwable e) {
			if (trayIcon != null) {
				SystemTray.getSystemTray().remove(trayIcon);
			}
			LoggerFactory.getLogger(MainApplication.class).error("Startup failed", e);
			System.exit(1);
		}
	}


	/**
	 * Load the device driver manager properties from the device drivers properties file located next to the application
	 */
	public static Properties loadDeviceDriversManagerProperties() {
		Properties props = new Properties();

		File deviceDriversFolder;
		try {
			// This is the path of the code source itself, a jar or a class folder, and the
			// properties file is looked for next to it.
			deviceDriversFolder = new File(MainApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
		} catch (URISyntaxException e) {
			LOGGER.info("Unable to load manager's property file", e);
			return props;
		}
		// Holds the folder that contains the jar; for a class folder, it is that folder's parent.
		props.put("TnPD.exeFolder", deviceDriversFolder.getParent());

		File ddManagerPropertyFile = new File(deviceDriversFolder.getParentFile(), "devicedrivers.properties");
		// If the file is missing or unreadable, the result still carries TnPD.exeFolder and
		// whatever loaded.
		if (ddManagerPropertyFile.exists()) {
			try (InputStream inStream = new FileInputStream(ddManagerPropertyFile)) {
				props.load(inStream);
			} catch (IOException e) {
				LOGGER.info("Unable to load manager's property file", e);
			}
		}

		return props;
	}

	public static Properties loadConfigurationProperties() {
		Properties properties = new Properties();
		// Later putAll calls overwrite earlier keys, so local properties win over kit properties,
		// which win over devicedrivers.properties.
		properties.putAll(MainApplication.loadDeviceDriversManagerProperties());
		properties.putAll(Helper.getKitProperties());
		properties.putAll(Helper.getLocalProperties());
		return properties;
	}

	private static void startEarlyUpdate() {
		new Thread(MainApplication::earlyUpdate).start();
	}

	private static void earlyUpdate() {
		try {
			File file = new File(DEVICEDRIVERS_HOME, ".lastEarlyUpdate");
			// The marker file limits early updates to one per calendar day.
			if (file.exists() && sameDay(file.lastModified(), System.currentTimeMillis())) {
				LOGGER.info("Last update ignored because same day");
				return;
			} else {
				// Recreating the file sets its modification time to now, which the next run's
				// sameDay check reads. If either call fails, the update still proceeds.
				if (!file.delete()) {
					LOGGER.info("Unable to delete .lastEarlyUpdate");
				}
				if (!file.createNewFile()) {
					LOGGER.info("Unable to create .lastEarlyUpdate");
				}
			}
		} catch (IOException e1) {
			LOGGER.info("Unable to create .lastEarlyUpdate", e1);
		}

		// Declared outside the try so that the finally block can release every lock taken before
		// an exception.
		Map<String, Helper.Lock> locks = new HashMap<>();
		try {
			Properties cachedUrls = URLCacheHelper.getCachedUrls();

			Map<String, Process> processes = new HashMap<>();
			for (String slot : cachedUrls.stringPropertyNames()) {
				if (Helper.isSlot0(slot)) {
					continue;
				}
				Helper.Lock lock = Helper.lockUpdate(DEVICEDRIVERS_HOME, slot, false);
				// If any slot is already locked for update, no further slot is started; the
				// processes already started are still awaited before their locks are released.
				if (!lock.locked()) {
					Helper.unlock(lock);
					break;
				} else {
					locks.put(slot, lock);
				}
				// Each remaining slot's cached URL is launched as its own process with empty
				// properties.
				Process process = Helper
						.buildProcess(System.currentTimeMillis(), new URL(cachedUrls.getProperty(slot)), new Properties(), true)
						.start();
				processes.put(slot, process);
			}
			waitProcessesFinished(locks, processes);
			LOGGER.info("all done");
		} catch (RuntimeException | InterruptedException | IOException e) {
			LOGGER.warn("Unable to early update release", e);
		} finally {
			for (Helper.Lock lock : locks.values()) {
				Helper.unlock(lock);
			}
		}
	}

	/**
	 * Polls until no process is alive or 120000 ms have passed. Each exited process has its lock
	 * released and is dropped from the map. Each round sleeps 100 ms per process, so three
	 * processes take at least 300 ms per round. Processes still running at the timeout keep their
	 * locks until earlyUpdate's finally block.
	 */
	private static void waitProcessesFinished(Map<String, Helper.Lock> locks, Map<String, Process> processes) throws InterruptedException {
		long start = System.currentTimeMillis();
		boolean someRunning;
		do {
			someRunning = false;

			Set<String> finished = new HashSet<>();
			for (Map.Entry<String, Process> process : processes.entrySet()) {
				boolean alive = process.getValue().isAlive();
				if (!alive) {
					finished.add(process.getKey());
					LOGGER.info("Process exited (pid): " + process.getKey());
					Helper.unlock(locks.get(process.getKey()));
				}
				someRunning |= alive;
				Thread.sleep(100);
			}

			// Removal happens after the loop, because changing the map while iterating its entry
			// set would throw ConcurrentModificationException.
			processes.keySet().removeAll(finished);
		} while (someRunning && (System.currentTimeMillis() - start) < 120_000);
	}

	public static TrayIcon addToTray(UpdateManager updateManager) throws IOException {
		TrayManagerFactory trayManagerFactory = new TrayManagerFactory();

		// Checked before init, so an unsupported tray builds no menu at all.
		if (!SystemTray.isSupported()) {
			LOGGER.info("SystemTray is not supported");
			return null;
		}

		trayManagerFactory.init();

		trayManagerFactory.addAboutItem(updateManager);

		// Separator
		trayManagerFactory.addSeparator();

		trayManagerFactory.addConnectionCount();
		trayManagerFactory.addShared();

		if (!Helper.isOpenJdk()) {
			trayManagerFactory.addJavaWsReplacement();
		}
		trayManagerFactory.addLogs();
		// OpenJDK gets a proxy item instead of the control panel and gets no javaws-replacement
		// item.
		if (Helper.isOpenJdk()) {
			trayManagerFactory.proxyConfig();
		} else {
			trayManagerFactory.controlPanel();
		}

		trayManagerFactory.cleanMimeRelDB();
		trayManagerFactory.cleanJavaDB();
		if (useJavawsReplacement) {
			trayManagerFactory.bypassSecurity();
		}
		trayManagerFactory.addConfig();

		trayManagerFactory.addSupport();
		// Separator
		trayManagerFactory.addSeparator();

		MenuItem exitItem = new MenuItem("Restart");
		trayManagerFactory.addExit(exitItem);

		try {
			TrayIcon trayIcon = trayManagerFactory.build();
			SystemTray tray = SystemTray.getSystemTray();
			tray.add(trayIcon);

			return trayIcon;
		} catch (AWTException e) {
			LoggerFactory.getLogger(MainApplication.class).warn("Unable to create tray icon", e);

			return null;
		}
	}

	static File mimerelUserFolder() {
		// This uses a backslash separator, unlike MIMEREL_HOME, which uses a slash.
		return new File(System.getProperty("user.home") + "\\secutix");
	}

	static File createBackupFolder() {
		// The timestamp has one-second resolution, so a second call within the same second finds
		// the folder present; mkdirs then returns false and this throws.
		String dateStr = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
		File backupFile = new File(MainApplication.MIMEREL_HOME, "support-backups-" + dateStr);
		if (!backupFile.mkdirs()) {
			throw new IllegalStateException("Cannot create backup folder");
		}
		return backupFile;
	}

	private static Config.Builder setupAtmosphere(Config.Builder builder) {
		// Each key and value is cast to String, so a non-String entry throws ClassCastException.
		for (Map.Entry<Object, Object> prop : Helper.atmosphereProperties().entrySet()) {
			builder.initParam((String) prop.getKey(), (String) prop.getValue());
		}
		return builder;
	}

	private static void initLogback() {
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		// The reset drops any prior configuration; logs.root comes from the PUBLIC environment
		// variable, which the XML can reference.
		loggerContext.reset();
		loggerContext.putProperty("logs.root", System.getenv("PUBLIC"));
		JoranConfigurator configurator = new JoranConfigurator();
		try (InputStream configStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("logback-app.xml")) {
			configurator.setContext(loggerContext);
			configurator.doConfigure(configStream);
		} catch (JoranException | IOException e) {
			// Wrapped so that main's catch logs the failure and exits.
			throw new IllegalStateException("Unable to configure logback", e);
		}
	}

	static void restartDeviceDrivers() {
		try {
			// Resolves the code source folder the same way loadDeviceDriversManagerProperties
			// does.
			File file = new File(MainApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
			ProcessBuilder builder = new ProcessBuilder(new File(file.getParentFile(), "SilentCmd.exe").getAbsolutePath(),
					"restart-devicedrivers-agent-manager.bat");
			builder.directory(file.getParentFile());
			// The process is started and not awaited; failures are only logged.
			builder.start();
		} catch (IOException | URISyntaxException e1) {
			LoggerFactory.getLogger(MainApplication.class).info("Failed to restart the application", e1);
		}
	}
}
