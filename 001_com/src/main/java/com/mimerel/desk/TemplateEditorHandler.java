/*
 * Serves an Atmosphere endpoint that browser pages call to launch a template editor process on
 * this machine, with the path segment becoming the request context. An initialising message starts
 * a background thread that probes for a free local port in 10050 to 10054. The thread then
 * launches the editor, either through a javaws JNLP URL built from the message arguments or
 * through RemoteApplication with base64-decoded arguments. Progress and failures go back to the
 * browser as DynamicResponse broadcasts ("starting", "securityError", "startup_error").
 */
package com.mimerel.desk;

import com.fasterxml.jackson.databind.node.ArrayNode;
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
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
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

@ManagedService(path = "/templateEditor/{context}", interceptors = CorsInterceptor.class)
public class TemplateEditorHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateEditorHandler.class);

    private static Set<String> connected = new HashSet<>();
    // injected from the request path
    @PathParam
    private String context;

    /**
     * Suspends the resource so it stays open to receive later broadcasts; a request with no
     * context is closed at once.
     */
    @Ready
    public synchronized void onReady(final AtmosphereResource r) {
        LOGGER.info("Browser {} connected.", r.uuid());
        if (context == null) {
            LOGGER.info("Null context");
            Helper.closeConnection(r);
            return;
        }
        r.suspend();
    }

    @Disconnect
    public synchronized void onDisconnect(AtmosphereResourceEvent event) {
        final AtmosphereResource resource = event.getResource();
        if (resource == null) {
            LOGGER.info("Browser disconnected: no resource");
            return;
        }
        Helper.closeConnection(resource);
        synchronized (connected) {
            connected.remove(resource.uuid());
        }
    }

    /**
     * Percent-encodes eight characters (& : / " # + % and space) and copies every other character
     * unchanged, so "a=b c" becomes "a=b%20c". Encoding '%' keeps existing escapes from being read
     * twice.
     */
    private static String escapeUrl(String s) {
        StringBuilder out = new StringBuilder(Math.max(16, s.length()));
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                out.append("%26");
            } else if (c == ':') {
                out.append("%3A");
            } else if (c == '/') {
                out.append("%2F");
            } else if (c == '"') {
                out.append("%22");
            } else if (c == '#') {
                out.append("%23");
            } else if (c == '+') {
                out.append("%2B");
            } else if (c == '%') {
                out.append("%25");
            } else if (c == ' ') {
                out.append("%20");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Shared by all handler instances and guarded by updateLast's class lock; it cycles 1, 2, 3,
     * 4, 0, so successive launches start probing at different ports.
     */
    private static int last = 0;

    private static synchronized int updateLast() {
        last = (1 + last) % 5;
        return last;
    }

    private void startTicketEditor(final AtmosphereResource rs, final ArrayNode args) {
        new Thread(new StartTicketEditorThread(args, rs)).start();
    }

    private final class StartTicketEditorThread implements Runnable {
        private final ArrayNode args;
        private final AtmosphereResource rs;

        private StartTicketEditorThread(ArrayNode args, AtmosphereResource rs) {
            this.args = args;
            this.rs = rs;
        }

        @Override
        public void run() {
            final long start = System.currentTimeMillis();
            try {
                final UrlContext urlContext = UrlContext.parse(context);
                rs.suspend();
                int port = -1;
                for (int i = 0; i < 5; i++) {
                    // Five tries cover ports 10050 to 10054 once each, whatever the starting
                    // offset.
                    int tryPort = 10050 + updateLast();
                    // probe the port; the socket is closed again before the editor binds it
                    try (ServerSocket sock = new ServerSocket(tryPort)) {
                        port = tryPort;
                        break;
                    } catch (IOException e) {
                        LOGGER.info("Port test failed ({})", i, e);
                    }
                }
                // Reaching here with no port means all five probes failed; the exception goes
                // through the catch below and is reported as a startup_error.
                if (port < 0) {
                    throw new IllegalStateException("No port available");
                }
                startRemoteApp(rs, args, start, urlContext, port);
            } catch (IOException | URISyntaxException | RuntimeException e) {
                handleStartupError(rs, start, e);
            }
        }

        /**
         * The "starting" message carrying the chosen port is sent on both launch paths, in the
         * RemoteApplication case once prepareApplication returns.
         */
        private void startRemoteApp(AtmosphereResource rs, ArrayNode args, long start, UrlContext urlContext, int port) throws MalformedURLException, IOException, URISyntaxException {
            final URL backendUrl = new URL(urlContext.getBackendUrl());
            if (!MainApplication.useJavawsReplacement) {
                StringBuilder qs = new StringBuilder();
                // Each argument is escaped and followed by '&', and the port comes last, e.g.
                // "a=b%20c&port=10051".
                for (int i = 0; i < args.size(); i++) {
                    qs.append(escapeUrl(args.get(i).asText())).append("&");
                }
                qs.append("port=").append(port);
                // The path begins with '/', so it replaces any path in the backend URL and keeps
                // its scheme, host and port.
                URL javawsUrl = new URL(backendUrl, "/tnpr/?ticketEditorJnlp&" + qs.toString());
                ProcessBuilder builder = Helper.buildProcess(start, javawsUrl, new Properties());
                Helper.startProcess(start, builder);
            } else {
                ArrayList<String> params = buildEditorParams(args, start, port);
                URL javawsUrl = new URL(backendUrl, "/tnpr/?ticketEditorJnlp");
                RemoteApplication remoteApplication = new RemoteApplication(Bootstrap.getJar());
                // The callback reports any security error to the browser before starting the
                // process and then lets RemoteApplication clean up; a failure in preparation goes
                // to handleStartupError instead.
                remoteApplication.prepareApplication((processBuilder, securityError) -> {
                    if (securityError != null)
                        rs.getBroadcaster().broadcast(new DynamicResponse(ServiceType.MANAGEMENT, "securityError", Arrays.asList("deviceDrivers", securityError)));
                    Helper.startProcess(start, processBuilder);
                    remoteApplication.cleanup();
                }, e -> handleStartupError(rs, start, e), javawsUrl, new Properties(), null, params.toArray(new String[params.size()]));
            }
            rs.getBroadcaster().broadcast(new DynamicResponse(ServiceType.MANAGEMENT, "starting", Arrays.asList(Integer.toString(port))));
        }

        /**
         * Each argument keeps only the text after its first '=', or the whole text if there is
         * none, is base64-decoded into a string with the platform charset and wrapped in single
         * quotes. The port and start time follow as the last two parameters. Invalid base64 throws
         * an IllegalArgumentException that run() catches.
         */
        private ArrayList<String> buildEditorParams(ArrayNode args, long start, int port) {
            ArrayList<String> params = new ArrayList<>();
            Base64.Decoder base64Decoder = Base64.getDecoder();
            for (int i = 0; i < args.size(); i++) {
                String arg = args.get(i).asText();
                String parameterValue = arg.substring(arg.indexOf('=') + 1);
                params.add('\'' + new String(base64Decoder.decode(parameterValue)) + '\'');
            }
            params.add('\'' + Integer.toString(port) + '\'');
            params.add('\'' + Long.toString(start) + '\'');
            return params;
        }

        private void handleStartupError(AtmosphereResource rs, long start, Exception e) {
            LOGGER.info("Unable to start template editor at " + start, e);
            rs.getBroadcaster().broadcast(new DynamicResponse(ServiceType.MANAGEMENT, "startup_error", Arrays.asList("templateEditor", e.getLocalizedMessage())));
        }
    }

    @Message(decoders = DynamicRequestDecoder.class)
    public void onMessage(AtmosphereResource rs, DynamicRequest request) {
        // Starts the editor only when handleInit accepts the request; setting the system property
        // "dummy" to true skips the launch.
        if (Helper.handleInit(rs, request)) {
            if (Boolean.getBoolean("dummy")) return;
            startTicketEditor(rs, request.getArgs());
        }
    }

    /**
     * Returns DynamicResponse objects unchanged so that DynamicResponseEncoder serialises the
     * broadcasts sent to the browser.
     */
    @Message(encoders = DynamicResponseEncoder.class)
    public DynamicResponse onMessage(AtmosphereResource r, DynamicResponse response) {
        return response;
    }

}
