/*
 * Serializes a DynamicResponse to JSON with a statically injected ObjectMapper and appends a
 * newline, so each encoded response ends with a line break.
 */
package com.mimerel.hub.dto.encoder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mimerel.hub.DynamicResponse;

import java.io.IOException;

import javax.inject.Inject;

import org.atmosphere.config.managed.Encoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicResponseEncoder implements Encoder<DynamicResponse, String> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicResponseEncoder.class);

    @Inject
    protected static ObjectMapper objectMapper;

    @Override
    public String encode(DynamicResponse response) {
        try {
            String encoded = objectMapper.writeValueAsString(response);
            return encoded + "\n";
        } catch (IOException e) {
            LOGGER.warn("Unable to encode message", e);
            throw new IllegalArgumentException(e);
        }
    }
}
