/*
 * Maps a slot name to the URL to use for it, remembering the choice in a properties file so that a
 * URL confirmed earlier can win over the one the caller offers. getCachedUrl reads the file
 * through getCachedUrls and asks verifySlot whether a stored URL still answers for the slot. It
 * then writes the chosen URL back. verifySlot treats a non-whitelisted URL or any runtime failure
 * as not confirmed. The file is the only shared state, and it is rewritten whole on each changed
 * lookup.
 */
package com.mimerel.desk;

import com.mimerel.hub.Helper;
import com.mimerel.hub.UrlContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class URLCacheHelper {
    
    private URLCacheHelper() {}
    
    private final static Logger LOGGER = LoggerFactory.getLogger(URLCacheHelper.class);

    /**
     * The child path starts with a slash but still resolves inside the DEVICEDRIVERS_HOME folder.
     */
    private static final File cacheFile = new File(MainApplication.DEVICEDRIVERS_HOME, "/ws-mapping-cache.properties");
    
    public static URL getCachedUrl(URL userUrl, String slot) throws IOException {
        // A null slot bypasses the cache entirely: nothing is read or written.
        if(slot == null) {
            return userUrl;
        }
        
        try {
        Properties cachedUrlProps = getCachedUrls();
        String cachedUrlString = cachedUrlProps.getProperty(slot);
        URL url;
        
        if(cachedUrlString != null) {
            URL cachedUrl = new URL(cachedUrlString);
            // Identical external forms mean nothing changes, so the file is not rewritten.
            if(userUrl.toExternalForm().equals(cachedUrl.toExternalForm())) {
                return cachedUrl;
            }
            
            // A stored URL that still reports this slot as its environment is kept even though the
            // caller asked for another; e.g. stored A, asked B, A confirmed, so A is returned and
            // stored again.
            url = verifySlot(slot, cachedUrl);
            if(url == null) {
                url = userUrl;
            }
        } else {
            url = userUrl;
        }
        
        // Only this slot's entry changes, but store replaces the whole file with all loaded
        // entries.
        cachedUrlProps.put(slot, url.toExternalForm());
        try (OutputStream out = new FileOutputStream(cacheFile)) {
            cachedUrlProps.store(out, "");
        }
        return url;
        } catch (IOException e) {
            LOGGER.info("Unable to check url cache", e);
            throw e;
        }
    }
    
    public static Properties getCachedUrls() throws IOException, FileNotFoundException {
        File parentFolder = cacheFile.getParentFile();
        // A failed mkdirs is only logged; the load below then finds no file, and the later store
        // in getCachedUrl fails with an IOException.
        if(! parentFolder.exists()) {
            boolean mkdirs = parentFolder.mkdirs();
            if(!mkdirs) {
                LOGGER.error("Cannot create folder " + parentFolder);
            }
        }
        Properties cachedUrlProps = new Properties();
        // A missing file yields empty Properties, so the first lookup for any slot falls back to
        // the caller's URL.
        if(cacheFile.exists()) {
            try (InputStream in = new FileInputStream(cacheFile)) {
                cachedUrlProps.load(in);
            }
        }
        return cachedUrlProps;
    }
    
    public static URL verifySlot(String slot, URL slotUrl) {
        try {
            if(!UrlContext.isWhiteListed(slotUrl)) {
                return null;
            }
            Properties props = Helper.loadRemoteAgentProperties(slotUrl);
            // Confirmation means the remote agent properties name this exact slot in
            // environmentName; a mismatch or a missing key returns null.
            if(slot.equals(props.get("environmentName"))) {
                return slotUrl;
            }
        }catch(RuntimeException e) {
            LOGGER.info("Unable to check url", e);
        }
        return null;
    }

}
