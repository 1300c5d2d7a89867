package com.mimerel.hub;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * reads the firefox proxy configuration
 *
 */
public class FirefoxKitHelper
{

    /**
     * type of proxy used by firefox
     * 
     * <ul>
     *  <li>DIRECT : does not need a configuration</li>
     *  <li>MANUAL : host, port and ignore-proxy</li>
     *  <li>AUTOCONFIG_URL : autoconfig url</li>
     *  <li>UNK2 : unknown, normally not used by our application</li>
     *  <li>AUTO : automatic here</li>
     *  <li>SYSTEM : use the system proxy settings</li>
     * </ul>
     *
     */
    public static enum FFProxyType
    {

        /**
         * The declaration order matters: the network.proxy.type integer preference is used as an
         * index into this order, so entries must not be reordered.
         */
        DIRECT, MANUAL, AUTOCONFIG_URL, UNK2, AUTO, SYSTEM;
    }

    /**
     * Firefox proxy configuration
     *
     */
    public static class ProxyConfig
    {

        /**
         * configuration host.
         */
        private String host;
        /**
         * configuration port.
         */
        private int port;
        /**
         * address where the proxy is not applied
         */
        private String[] noProxy;
        /**
         * address of the pac file
         */
        private String autoconfig;
        /**
         * type configuration
         */
        private FFProxyType type = FFProxyType.SYSTEM;

        /**
         * The default no-proxy list covers only the local loopback names.
         */
        public ProxyConfig()
        {
            noProxy = new String[]{"localhost", "127.0.0.1"};
        }

        public FFProxyType getType()
        {
            return type;
        }

        public void setType( FFProxyType type )
        {
            this.type = type;
        }

        public String getHost()
        {
            return host;
        }

        public int getPort()
        {
            return port;
        }

        public String[] getNoProxy()
        {
            return noProxy;
        }

        public void setManual( String host, int port, String[] noProxy )
        {
            this.host = host;
            this.port = port;
            this.noProxy = noProxy;
        }

        public String getAutoconfig()
        {
            return autoconfig;
        }

        public void setAutoconfig( String autoconfig )
        {
            this.autoconfig = autoconfig;
        }

        @Override
        public String toString()
        {
            // Throws NullPointerException if a parsed line set noProxy to null; split never does
            // that, but setManual may.
            return type + "/" + host + " / " + port + " / (" + noProxy.length + ")" + Arrays.toString( noProxy );
        }
    }
    /**
     * cache used to store the no-proxy value
     */
    public final static Map<String, Boolean> noProxyCache = new ConcurrentHashMap<>();
    /**
     * regex used to match user_pref
     */
    private static final Pattern PREFS_JS_USER_PREF = Pattern.compile( ".*user_pref\\(\"([^\"]*)\", ([^)]*)\\).*" );

    /**
     * config used to set up the proxy configuration
     */
    private static ProxyConfig proxyConfig;

    private static ProxyConfig readProfile( File prefs ) throws IOException
    {
        ProxyConfig proxyConfig = new ProxyConfig();
        List<String> prefsFile = Files.readAllLines( prefs.toPath() );

        for( String pref : prefsFile )
        {
            handlePref( proxyConfig, pref );
        }
        return proxyConfig;
    }

    /**
     * allow to use a predefined config instead of trying to load a firefox
     * profile. Used by test cases
     *
     * @param mockConfig mocked object used for unitary tests
     */
    public static void forceConfig( ProxyConfig mockConfig )
    {
        proxyConfig = mockConfig;
    }

    /**
     * analyse a preference line and determine format, If the value matches one
     * of the used preference, save it.
     *
     * @param pc         current best parameters found
     * @param pref       current preference line
     */
    public static void handlePref( ProxyConfig pc, String pref )
    {
        Matcher m = PREFS_JS_USER_PREF.matcher( pref );
        if( !m.matches() ) return;
        // Keys are compared in lower case, while values keep their case once the quotes are
        // removed.
        String key = m.group( 1 ).toLowerCase();
        String value = m.group( 2 ).replace( "\"", "" );
        switch( key )
        {
            case "network.proxy.http":
                pc.host = value;
                break;
            case "network.proxy.http_port":
                // A non-numeric port throws NumberFormatException and stops reading of the whole
                // profile.
                pc.port = Integer.parseInt( value );
                break;
            case "network.proxy.no_proxies_on":
                // Commas and spaces both separate entries; a leading separator produces an empty
                // first entry, which isInIgnoreList skips.
                pc.noProxy = value.split( "[, ]+" );
                break;
            case "network.proxy.type":
                // declare all types
                pc.type = FFProxyType.values()[ Integer.parseInt( value ) ];
                break;
            case "network.proxy.autoconfig_url":
                pc.autoconfig = value;
                break;
            default:
                // not important

        }
    }

    /**
     * parse the profile used in local desk and try to retrive the proxy
     * configuration
     *
     * @throws IOException if the profile cannot be read
     */
    public static void reloadFFConfiguration() throws IOException
    {
        proxyConfig = readProfile( new File( Helper.ffProfile(), "prefs.js" ) );
        noProxyCache.clear();
    }

    public static String ffConfigToString()
    {
        if( proxyConfig == null ) return "";
        return proxyConfig.toString();
    }

    /**
     * Determine if a host is listed in a `no-proxy` line.
     *
     * @param host the current host
     * @param ignoreList list of ignored proxy
     * @return true if the server is in the ignored list
     */
    private static boolean isInIgnoreList( String host, String[] ignoreList )
    {

        for( String ignore : ignoreList )
        {
            if( !ignore.isEmpty() )
            {
                String testIgnore;
                if( ignore.charAt( 0 ) == '.' )
                    // remove leading point, as in urls the dot is required,
                // but not in the no-proxy list
                    testIgnore = ignore.substring( 1 );
                else
                    testIgnore = ignore;
                // This is a plain suffix test, so "example.com" also matches "myexample.com".
                if( host.endsWith( testIgnore ) ) return true;
            }
        }
        return false;
    }

    /**
     * @return the current firefox proxy configuration
     */
    public static ProxyConfig getFFProxyConfig()
    {
        return proxyConfig;
    }

    /**
     * a firefox proxy to use with this host
     * @param host the target host
     * @return the proxy to use, or null if it cannot be determined
     */
    public static Proxy getFFProxy( String host )
    {
        if( proxyConfig == null ) return null;
        Proxy proxy;

        // Only DIRECT and MANUAL give an answer; AUTOCONFIG_URL, AUTO, SYSTEM and UNK2 return
        // null.
        switch( proxyConfig.type )
        {
            case DIRECT:
                proxy = Proxy.NO_PROXY;
                break;
            case MANUAL:
                Boolean noProxy = noProxyCache.get( host );
                if( noProxy == null )
                {
                    noProxy = isInIgnoreList( host, proxyConfig.noProxy );
                    // Two threads may compute the same host at once; both store the same value, so
                    // the race does not matter.
                    noProxyCache.put( host, noProxy );
                }
                if( noProxy )
                    proxy = Proxy.NO_PROXY;
                else
                    proxy = new Proxy( Proxy.Type.HTTP, InetSocketAddress.createUnresolved( proxyConfig.host,
                                                                                            proxyConfig.port ) );
                break;
            default:
                proxy = null;
        }
        return proxy;
    }
}
