/*
 * Turns the stored proxy setting into a DDProxyConfig, or reads the profile through
 * FirefoxKitHelper when that setting is absent. It also writes such a config back as the same
 * setting text, and installs it for the whole JVM. installProxy first calls detectProxy. For
 * DIRECT and MANUAL it pushes a forced configuration into FirefoxKitHelper and sets
 * HostProxySelector, which asks FirefoxKitHelper host by host. For AUTOCONFIG_URL it sets a
 * SunAutoProxySelector loaded from the script URL, and for any other type it turns on the JVM's
 * system proxies. saveProxyProperty and detectProxy share the semicolon format, so a saved MANUAL
 * config reads back with its no-proxy hosts.
 */
package com.mimerel.desk.proxy;

import com.mimerel.hub.FirefoxKitHelper;
import com.mimerel.hub.Helper;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads, saves and installs the proxy used by the manager's own downloads.
 * <br>
 * The proxy setting has the form MANUAL;host;port[;noProxy,...], AUTOCONFIG_URL;url, DIRECT,
 * SYSTEM or AUTO. Without it the Firefox profile is used.
 */
public final class ProxyDetector
{

    private static final Logger LOGGER = LoggerFactory.getLogger( ProxyDetector.class );

    private ProxyDetector()
    {
    }

    public static DDProxyConfig detectProxy( Properties properties )
    {
        String proxyStr = properties.getProperty( Helper.PROP_PROXY );
        // A blank or whitespace-only setting counts as absent, just like a missing one.
        if( proxyStr == null || proxyStr.trim().isEmpty() )
        {
            return detectFFProxy();
        }
        String[] split = proxyStr.trim().split( ";" );
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name, so
        // "manual;p;3128" fails here.
        DDProxyConfig.ProxyType type = DDProxyConfig.ProxyType.valueOf( split[ 0 ] );
        DDProxyConfig config;
        switch( type )
        {
            case MANUAL:
                // MANUAL needs both host and port fields: "MANUAL;p" throws
                // ArrayIndexOutOfBoundsException and a non-numeric port throws
                // NumberFormatException. "MANUAL;p;3128" gives host p, port 3128 and a null
                // noProxy.
                config = new DDProxyConfig( type, split[ 1 ], Integer.parseInt( split[ 2 ] ) );
                // The optional fourth field is comma-separated, so
                // "MANUAL;q;8080;a.example,b.example" gives two no-proxy hosts.
                if( split.length > 3 )
                    config.noProxy = split[ 3 ].split( "," );
                break;
            case AUTOCONFIG_URL:
                config = new DDProxyConfig( type );
                config.setAutoConfigURL( split[ 1 ] );
                break;
            default:
                // DIRECT, SYSTEM, AUTO and UNK2 carry no host and have port 0.
                config = new DDProxyConfig( type );
        }
        return config;
    }

    private static DDProxyConfig detectFFProxy()
    {
        try
        {
            // A read failure is only logged, and whatever configuration FirefoxKitHelper already
            // holds is then used.
            FirefoxKitHelper.reloadFFConfiguration();
        }
        catch( IOException e )
        {
            LOGGER.info( "Unable to read the Firefox profile: {}", e.toString() );
        }
        FirefoxKitHelper.ProxyConfig ffConfig = FirefoxKitHelper.getFFProxyConfig();
        if( ffConfig == null )
        {
            // With no profile configuration, a freshly constructed FirefoxKitHelper.ProxyConfig
            // supplies the values.
            ffConfig = new FirefoxKitHelper.ProxyConfig();
        }
        // The mapping goes by ordinal, so it relies on ProxyType declaring its constants in the
        // same order as FFProxyType. Reordering either enum maps to the wrong type, and an
        // FFProxyType constant past SYSTEM would throw ArrayIndexOutOfBoundsException.
        DDProxyConfig config = new DDProxyConfig( DDProxyConfig.ProxyType.values()[ ffConfig.getType().ordinal() ],
                                                  ffConfig.getHost(), ffConfig.getPort() );
        config.setAutoConfigURL( ffConfig.getAutoconfig() );
        config.noProxy = ffConfig.getNoProxy();
        // Records where the values came from; installProxy's log line shows it.
        config.ffConfig = true;
        return config;
    }

    /**
     * Save the proxy setting; null removes it, so the Firefox profile is used.
     */
    public static void saveProxyProperty( DDProxyConfig config )
    {
        // Stays null for a null config, which removes the setting so the profile is read next
        // time.
        String value = null;
        if( config != null )
        {
            switch( config.getType() )
            {
                case MANUAL:
                    value = "MANUAL;" + config.getHost() + ";" + config.getPort();
                    if( config.noProxy != null )
                        value += ";" + String.join( ",", config.noProxy );
                    break;
                case AUTOCONFIG_URL:
                    value = "AUTOCONFIG_URL;" + config.getAutoConfigURL();
                    break;
                default:
                    // Other types are saved as their bare name, for example "SYSTEM", which
                    // detectProxy reads back through its default branch.
                    value = config.getType().name();
            }
        }
        Helper.saveProp( Helper.PROP_PROXY, value );
    }

    /**
     * Install the default proxy selector for the configuration that detectProxy finds.
     */
    public static void installProxy( Properties properties ) throws ProxyConfigException
    {
        DDProxyConfig config = detectProxy( properties );
        LOGGER.info( "Proxy: {} {}:{} {} (Firefox: {})", config.getType(), config.getHost(), config.getPort(),
                     config.getAutoConfigURL(), config.isFFConfig() );
        switch( config.getType() )
        {
            case DIRECT:
            case MANUAL:
                FirefoxKitHelper.ProxyConfig forced = new FirefoxKitHelper.ProxyConfig();
                // DIRECT and MANUAL exist under the same names in FFProxyType, so valueOf maps
                // them by name.
                forced.setType( FirefoxKitHelper.FFProxyType.valueOf( config.getType().name() ) );
                if( config.noProxy != null )
                {
                    // The configured hosts are appended after whatever getNoProxy of the fresh
                    // ProxyConfig returns. With [d] there and [a, b] configured, the result is [d,
                    // a, b].
                    List<String> noProxy = new ArrayList<>( Arrays.asList( forced.getNoProxy() ) );
                    noProxy.addAll( Arrays.asList( config.noProxy ) );
                    forced.setManual( config.getHost(), config.getPort(), noProxy.toArray( new String[ noProxy.size() ] ) );
                }
                else
                {
                    forced.setManual( config.getHost(), config.getPort(), forced.getNoProxy() );
                }
                FirefoxKitHelper.forceConfig( forced );
                // Cleared so that answers cached under the previous configuration are not reused.
                FirefoxKitHelper.noProxyCache.clear();
                ProxySelector.setDefault( new HostProxySelector() );
                break;
            case AUTOCONFIG_URL:
                SunAutoProxySelector selector = new SunAutoProxySelector();
                // init throws ProxyConfigException when the script cannot be read, before
                // setDefault runs, so the previous default selector stays in place.
                selector.init( config.getAutoConfigURL() );
                ProxySelector.setDefault( selector );
                break;
            default:
                // SYSTEM, AUTO and UNK2 only set this property; the default ProxySelector is not
                // replaced here.
                System.setProperty( "java.net.useSystemProxies", "true" );
        }
    }

    /**
     * Direct, or the manual proxy of FirefoxKitHelper for http and https.
     */
    private static final class HostProxySelector extends ProxySelector
    {

        /**
         * Only http and https URIs with a host consult FirefoxKitHelper; any other URI, or a null
         * answer, yields a single NO_PROXY.
         */
        @Override
        public List<Proxy> select( URI uri )
        {
            Proxy proxy = null;
            if( uri.getHost() != null && ( "http".equalsIgnoreCase( uri.getScheme() ) || "https".equalsIgnoreCase( uri.getScheme() ) ) )
                proxy = FirefoxKitHelper.getFFProxy( uri.getHost() );
            return Collections.singletonList( proxy == null ? Proxy.NO_PROXY : proxy );
        }

        /**
         * Failures are ignored, so the same proxy is chosen again on the next attempt.
         */
        @Override
        public void connectFailed( URI uri, SocketAddress sa, IOException ioe )
        {
        }
    }
}
