/*
 * Checks a connection context before building it. parse splits a star-separated string,
 * Base64-decodes the backend URL and calls the constructor. The constructor rejects any backend
 * host that does not match the host pattern list, and it does this before any field is set. The
 * optional sales channel type and agent port are then set on the new object. checkWhiteListed
 * applies the same pattern list to a request's Origin header.
 */
package com.mimerel.hub;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.atmosphere.cpr.AtmosphereResource;
import org.slf4j.LoggerFactory;

public class UrlContext {

    private static final String ORIGIN = "Origin";

    public static final String SC_NEW_TVM = "NEW_TVM";

    /**
     * Each entry is a regular expression that must match the whole host, because String.matches is
     * anchored, so each bare name accepts only that exact host.
     */
    private static final List<String> WHITE_LIST = Arrays.asList(
            ".*\\.vendor\\.example", ".*\\.tnpr-vendor\\.example",
            ".*\\.internal\\.example", ".*\\.internal-vn\\.example",
            ".*\\.sgn\\.vendor\\.example", "billetterie", "billetterie-test",
            "billetterie-pp", ".*\\.pitch\\.sports-customer\\.example", ".*\\.gov-customer\\.example",
            ".*\\.park-customer\\.example"
            );

    private final String institutionCode;

    private final String userName;

    private final Locale locale;

    private final Long pointOfSalesId;

    private final String backendUrl;

    private String salesChannelType;

    private String agentPort;

    /**
     * Returns true at the first pattern that matches the URL's host.
     */
    public static boolean isWhiteListed(URL backendUrl) {
        boolean found = false;
        for (String wl : WHITE_LIST) {
            if (backendUrl.getHost().matches(wl)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * An unparsable URL throws MalformedURLException and an unlisted host throws
     * IllegalStateException, so no instance exists with a host outside the list.
     */
    public UrlContext(String institutionCode, String userName, Locale locale, Long pointOfSalesId, String backendUrl) throws MalformedURLException {
        URL url = new URL(backendUrl);
        if (!isWhiteListed(url)) {
            throw new IllegalStateException("Illegal hostname "+url.getHost());
        }
        this.institutionCode = institutionCode;
        this.userName = userName;
        this.locale = locale;
        this.pointOfSalesId = pointOfSalesId;
        this.backendUrl = backendUrl;
    }

    public String getBackendUrl() {
        return backendUrl;
    }

    public String getInstitutionCode() {
        return institutionCode;
    }

    public Locale getLocale() {
        return locale;
    }

    public Long getPointOfSalesId() {
        return pointOfSalesId;
    }

    public String getUserName() {
        return userName;
    }

    public String getSalesChannelType() {
        return salesChannelType;
    }

    private void setSalesChannelType(String salesChannelType) {
        this.salesChannelType = salesChannelType;
    }

    public String getAgentPort() {
        return agentPort;
    }

    public void setAgentPort(String agentPort) {
        this.agentPort = agentPort;
    }

    /**
     * Parts are 0 institution, 1 user, 2 language tag, 4 point of sale id, 5 Base64 URL, then
     * optional 6 channel type and 7 agent port. split drops trailing empty parts, so
     * "A*u*fr-FR*x**B64*" gives six parts and a null point of sale id.
     */
    public static UrlContext parse(String context) throws MalformedURLException {
        String[] contextParts = context.split("\\*");
        if (contextParts.length < 6) {
            throw new IllegalStateException("Context is too small");
        }
        String institutionCode = contextParts[0];
        String userName = contextParts[1];
        Locale locale = Locale.forLanguageTag(contextParts[2]);
        // A non-numeric part throws NumberFormatException.
        Long pointOfSalesId = !contextParts[4].isEmpty() ? Long.valueOf(contextParts[4]) : null;
        String backendUrl = decodeUrl(contextParts[5]);
        UrlContext urlContext = new UrlContext(institutionCode, userName, locale, pointOfSalesId, backendUrl);

        if (contextParts.length > 6) {
            urlContext.setSalesChannelType(contextParts[6]);
        }

        if (contextParts.length > 7) {
            urlContext.setAgentPort(contextParts[7]);
        }

        return  urlContext;
    }

    private static String decodeUrl(String strBase64) {
        try {
            String url = new String(Base64.getDecoder().decode(strBase64), "UTF-8");
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            return url;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Unable to decode url", e);
        }
    }

    /**
     * Returns normally only for an Origin with a listed host; otherwise it logs, closes the
     * resource and always throws IllegalStateException.
     */
    public static void checkWhiteListed(AtmosphereResource resource) {
        String origin = resource.getRequest().getHeader(ORIGIN);
        try {
            if (isWhiteListed(new URL(origin))) {
                return;
            }
        } catch (MalformedURLException e) {
            // a missing or malformed origin is treated as not whitelisted
        }

        LoggerFactory.getLogger(UrlContext.class).warn("Unexpected connection from "+origin+". Closing connection");
        try {
            resource.close();
        } catch (IOException e1) {
            throw new IllegalStateException("Unexpected connection from "+origin, e1);
        }
        throw new IllegalStateException("Unexpected connection from "+origin);
    }
}
