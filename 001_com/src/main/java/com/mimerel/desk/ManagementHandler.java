/*
 * Serves browser connections on /devicedrivers/{context}. An init message registers the connection
 * with the shared UpdateManager, adds it to a static connection count, and starts the device
 * drivers on a separate thread. The starter resolves slot and agent port from remote agent
 * properties or the URL context and takes a per-port lock. It then launches the drivers as a plain
 * process or through RemoteApplication, depending on MainApplication.useJavawsReplacement.
 * Problems are broadcast back to the browser as management responses such as port_override,
 * security_error and startup_error.
 */
package com.mimerel.desk;

import com.mimerel.desk.downloader.RemoteApplication;
import com.mimerel.desk.manager.Bootstrap;
import com.mimerel.hub.DynamicRequest;
import com.mimerel.hub.DynamicResponse;
import com.mimerel.hub.Helper;
import com.mimerel.hub.ServiceType;
import com.mimerel.hub.UrlContext;
import com.mimerel.hub.dto.decoder.DynamicRequestDecoder;
import com.mimerel.hub.dto.encoder.DynamicResponseEncoder;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.atmosphere.config.service.Disconnect;
import org.atmosphere.config.service.ManagedService;
import org.atmosphere.config.service.Message;
import org.atmosphere.config.service.PathParam;
import org.atmosphere.config.service.Ready;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.atmosphere.interceptor.CorsInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ManagedService(path = "/devicedrivers/{context}", interceptors = { CorsInterceptor.class })
public class ManagementHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(ManagementHandler.class);

	// Static and set by MainApplication before the server starts; handlers dereference it without
	// a null check.
	private static UpdateManager updateManager;
	// Holds connection uuids shared by all handler instances. It is guarded by its own monitor
	// because onMessage is not synchronized.
	private static Set<String> connected = new HashSet<>();

	@PathParam
	private String context;

	// Without a tray nothing listens to the count.
	private static IConnectionCountListener connectionCountListener = count -> { };

	public static void setUpdateManager(UpdateManager updateManager) {
		ManagementHandler.updateManager = updateManager;
	}

	@Ready
	public synchronized void onReady(final AtmosphereResource r) {
		LOGGER.info("Browser {} connected.", r.uuid());
		UrlContext.checkWhiteListed(r);
		if (context == null) {
			LOGGER.info("Null context");
			Helper.closeConnection(r);
			return;
		}
		r.suspend();
	}

	@Disconnect
	public synchronized void onDisconnect(AtmosphereResourceEvent event) {
		AtmosphereResource resource = event.getResource();
		if (resource == null) {
			LOGGER.info("Browser disconnected: no resource");
			return;
		}
		// Called for every disconnect, even when the connection never sent an init message.
		updateManager.unregister(resource);

		Helper.closeConnection(resource);

		synchronized (connected) {
			connected.remove(resource.uuid());
			connectionCountListener.connectionCountChanged(connected.size());
		}
	}

	private void startDeviceDrivers(final AtmosphereResource rs) {
		new Thread(new DeviceDriverStarter(rs), "Device driver starter").start();
	}

	@Message(decoders = { DynamicRequestDecoder.class })
	public void onMessage(final AtmosphereResource rs, DynamicRequest request) {
		UrlContext.checkWhiteListed(rs);
		// Only init messages pass. With system property dummy set to "true", the handler stops
		// right after init, without registering, starting or counting.
		if (Helper.handleInit(rs, request)) {
			if (Boolean.getBoolean("dummy")) {
				return;
			}

			updateManager.register(rs);
			startDeviceDrivers(rs);

			synchronized (connected) {
				connected.add(rs.uuid());
				connectionCountListener.connectionCountChanged(connected.size());
			}
		}
	}

	// Returns the response unchanged; the declared encoder serializes it.
	@Message(encoders = { DynamicResponseEncoder.class })
	public DynamicResponse onMessage(AtmosphereResource r, DynamicResponse response) {
		return response;
	}

	public static void setConnectionListener(IConnectionCountListener connectionCountListener) {
		ManagementHandler.connectionCountListener = connectionCountListener;
	}

	/**
	 * Starts the device drivers application.
	 *
	 */
	private final class DeviceDriverStarter implements Runnable {
		private final AtmosphereResource rs;

		private DeviceDriverStarter(AtmosphereResource rs) {
			this.rs = rs;
		}

		@Override
		public void run() {
			long start = System.currentTimeMillis();
			try {
				// Reads the enclosing handler's context field, which is why the starter is an
				// inner class.
				UrlContext urlContext = UrlContext.parse(context);
				rs.suspend();

				URL backendUrl = new URL(urlContext.getBackendUrl());
				Thread.currentThread().setName("Start " + backendUrl);

				Properties remoteProperties = Helper.loadRemoteAgentProperties(backendUrl);

				String slot;
				String port;
				if (remoteProperties != null) {
					// The slot is null when the remote properties lack environmentName, and a null
					// slot skips the lock check below.
					slot = (String) remoteProperties.get(MainApplication.PROPERY_ENVIRONMENT_NAME);
					// A port in the URL context wins over the remote property; a missing property
					// gives null, which makes checkPort throw NumberFormatException.
					port = getAgentPort(urlContext, remoteProperties);
				} else {
					// No remote properties: fall back to an undefined slot and the requested or default port
					slot = "undefined-slot";
					if (urlContext.getAgentPort() != null) {
						port = urlContext.getAgentPort();
					} else {
						port = "15000";
					}
				}

				// For example, "70000" throws IllegalArgumentException and a non-numeric value
				// throws NumberFormatException; both end in handleStartupError.
				checkPort(port);

				// Also fires when the browser asked for no port, because null never equals the
				// resolved port.
				if (!port.equals(urlContext.getAgentPort())) {
					rs.getBroadcaster().broadcast(new DynamicResponse(ServiceType.MANAGEMENT, "port_override",
							Collections.singletonList(port)));
				}

				// A lock that was not only temporarily taken means an agent already serves this
				// port, so nothing is started.
				if ((slot != null) && !Helper.lock(MainApplication.DEVICEDRIVERS_HOME, port, true).wasTemporaryLocked()) {
					LOGGER.info("Device driver on port {} is already running", port);
					return;
				}
				Helper.waitLock(MainApplication.DEVICEDRIVERS_HOME, port);

				// The order is port then slot, and the slot may be null or "undefined-slot".
				String[] params = new String[] { port, slot };
				URL deviceDriverUrl = Helper.getDeviceDriverUrl(backendUrl);
				if (!MainApplication.useJavawsReplacement) {
					ProcessBuilder builder = Helper.buildProcess(start, deviceDriverUrl,
							MainApplication.loadDeviceDriversManagerProperties(), params);
					Helper.startProcess(start, builder);
				} else {
					RemoteApplication remoteApplication = new RemoteApplication(Bootstrap.getJar());
					remoteApplication.prepareApplication(
							(processBuilder, securityError) -> {
								// A security error is reported to the browser, but the process is
								// still started.
								if (securityError != null) {
									rs.getBroadcaster().broadcast(new DynamicResponse(ServiceType.MANAGEMENT,
											"security_error",
											Arrays.asList("Device Drivers", securityError)));
								}
								Helper.startProcess(start, processBuilder);
							},
							e -> handleStartupError(rs, start, e),
							deviceDriverUrl,
							MainApplication.loadDeviceDriversManagerProperties(),
							"com.mimerel.desk.MainApplicationNoJWS",
							params
							);
				}
			} catch (IOException | RuntimeException | URISyntaxException e) {
				handleStartupError(rs, start, e);
			}
		}

		/**
		 * Logs with the start timestamp for correlation and sends the localized message to every
		 * resource on the broadcaster.
		 */
		private void handleStartupError(final AtmosphereResource rs, long start, Exception e) {
			LOGGER.info("Unable to start device drivers at " + start, e);
			rs.getBroadcaster().broadcast(new DynamicResponse(ServiceType.MANAGEMENT, "startup_error",
					Arrays.asList("Device Drivers", e.getLocalizedMessage())));
		}
	}

	// Accepts 1 to 65535 inclusive, so 0 and 65536 are rejected.
	private static void checkPort(String port) {
		int value = Integer.parseInt(port);
		if (value < 1 || value > 65535) {
			throw new IllegalArgumentException("Invalid agent port: " + port);
		}
	}

	// Throws only when there is neither a URL port nor remote properties; DeviceDriverStarter
	// never calls it with null properties.
	public static String getAgentPort(UrlContext urlContext, Properties remoteProperties) {
		if (urlContext.getAgentPort() != null) {
			return urlContext.getAgentPort();
		} else if (remoteProperties != null) {
			return remoteProperties.getProperty(MainApplication.PROPERY_INSTIT_NETWORK_PORT);
		} else {
			throw new IllegalStateException("Cannot get agent's port");
		}
	}
}
