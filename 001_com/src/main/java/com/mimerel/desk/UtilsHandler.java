/*
 * Serves Atmosphere connections on /utils/{context} with CORS handling, keeping a connection open
 * only when the path supplies a context. Each decoded request runs the whitelist check before
 * Helper.handleInit. When handleInit accepts a request, the application version is broadcast to
 * the connection's broadcaster as a management response. Outgoing responses pass through the
 * encoder method unchanged.
 */
package com.mimerel.desk;

import com.mimerel.hub.DynamicRequest;
import com.mimerel.hub.DynamicResponse;
import com.mimerel.hub.Helper;
import com.mimerel.hub.ServiceType;
import com.mimerel.hub.UrlContext;
import com.mimerel.hub.dto.decoder.DynamicRequestDecoder;
import com.mimerel.hub.dto.encoder.DynamicResponseEncoder;

import java.util.Collections;

import org.atmosphere.config.service.ManagedService;
import org.atmosphere.config.service.Message;
import org.atmosphere.config.service.PathParam;
import org.atmosphere.config.service.Ready;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.interceptor.CorsInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ManagedService(
		path = "/utils/{context}",
		interceptors = {CorsInterceptor.class}
)
public class UtilsHandler {

	private final static Logger LOGGER = LoggerFactory.getLogger(UtilsHandler.class);

	@PathParam
	private String context;

	@Ready
	public synchronized void onReady(AtmosphereResource r) {		
		LOGGER.info("Browser {} connected.", r.uuid());
		// The whitelist check runs on every connect and again on every message.
		UrlContext.checkWhiteListed(r);
		if(context == null){
			LOGGER.info("Null context");
			// Without a context segment the connection is closed instead of suspended.
			Helper.closeConnection(r);	
		} else {
			r.suspend();
		}						
	}

	@Message(decoders = {DynamicRequestDecoder.class})
	public void onMessage(AtmosphereResource rs, DynamicRequest request) {
		UrlContext.checkWhiteListed(rs);
		if(Helper.handleInit(rs, request)) {
			// Uses getVersion, so clients see "DEV" when no package version is set.
			rs.getBroadcaster().broadcast(new DynamicResponse(ServiceType.MANAGEMENT, "version", Collections.singletonList(UpdateManager.getVersion())));
		}
	}

	@Message(encoders = {DynamicResponseEncoder.class})
	public DynamicResponse onMessage(AtmosphereResource r, DynamicResponse response) {
		return response;

	}



}
