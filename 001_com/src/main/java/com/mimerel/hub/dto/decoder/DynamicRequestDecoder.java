/*
 * Turns an incoming text message into a DynamicRequest by reading it as JSON with a statically
 * injected ObjectMapper and taking its serviceType, action and args fields.
 */
package com.mimerel.hub.dto.decoder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.mimerel.hub.DynamicRequest;
import com.mimerel.hub.ServiceType;

import java.io.IOException;

import javax.inject.Inject;

import org.atmosphere.config.managed.Decoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicRequestDecoder implements Decoder<String, DynamicRequest> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicRequestDecoder.class);

    @Inject
    protected static ObjectMapper objectMapper;

    @Override
    public DynamicRequest decode(String message) {
        try {
            JsonNode inputTree = objectMapper.readTree(message);

            // serviceType must equal an enum constant name exactly. A missing field, an unknown
            // name or a non-array args raises a runtime exception, which is logged and rethrown as
            // IllegalArgumentException.
            return new DynamicRequest(
                    ServiceType.valueOf(inputTree.get("serviceType").asText()),
                    inputTree.get("action").asText(),
                    (ArrayNode)inputTree.get("args")
            );
        } catch (RuntimeException | IOException e) {
            LOGGER.warn("Unable to decode message", e);
            throw new IllegalArgumentException(e);
        }
    }
}
