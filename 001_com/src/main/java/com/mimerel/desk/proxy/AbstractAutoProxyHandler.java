package com.mimerel.desk.proxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Proxy selector driven by a proxy auto-config (PAC) script.
 */
public abstract class AbstractAutoProxyHandler extends ProxySelector
{

    /**
     * the PAC script as read
     */
    protected String jsPacScript;

    /**
     * the script evaluated by the script engine
     */
    protected String autoProxyScript;

    /**
     * Read the PAC script.
     *
     * @param url script location, file or http
     * @throws ProxyConfigException when the script cannot be read
     */
    public void init( String url ) throws ProxyConfigException
    {
        // Both streams are closed even when reading fails.
        try( InputStream in = new URL( url ).openStream(); ByteArrayOutputStream out = new ByteArrayOutputStream() )
        {
            byte[] buffer = new byte[ 4096 ];
            int read;
            while( ( read = in.read( buffer ) ) >= 0 )
            {
                out.write( buffer, 0, read );
            }
            // Decoded as UTF-8 whatever encoding the source declares.
            jsPacScript = new String( out.toByteArray(), StandardCharsets.UTF_8 );
        }
        catch( IOException e )
        {
            throw new ProxyConfigException( "Unable to read proxy script " + url, e );
        }
        // Set only after a full read; on failure both fields keep their former values.
        autoProxyScript = jsPacScript;
    }

    /**
     * Turn a PAC answer, such as "PROXY p:8080; SOCKS s:1080; DIRECT", into proxies in the same
     * order. Null, empty or unknown entries give DIRECT.
     */
    protected Proxy[] extractAutoProxySetting( String setting )
    {
        List<Proxy> proxies = new ArrayList<>();
        if( setting != null )
        {
            for( String entry : setting.split( ";" ) )
            {
                // An empty entry, as after a trailing ';', gives words[0] "" and is skipped.
                String[] words = entry.trim().split( "\\s+" );
                // Keywords match case-sensitively, and entries with an unknown keyword are
                // skipped.
                if( "DIRECT".equals( words[ 0 ] ) )
                    proxies.add( Proxy.NO_PROXY );
                else if( "PROXY".equals( words[ 0 ] ) && words.length > 1 )
                    proxies.add( new Proxy( Proxy.Type.HTTP, address( words[ 1 ], 80 ) ) );
                else if( "SOCKS".equals( words[ 0 ] ) && words.length > 1 )
                    proxies.add( new Proxy( Proxy.Type.SOCKS, address( words[ 1 ], 1080 ) ) );
            }
        }
        if( proxies.isEmpty() )
            proxies.add( Proxy.NO_PROXY );
        return proxies.toArray( new Proxy[ proxies.size() ] );
    }

    private static InetSocketAddress address( String hostPort, int defaultPort )
    {
        // Only the last colon splits host and port: "p:8080" gives p and 8080, and "p" gets the
        // default port. A non-numeric port throws NumberFormatException. The address stays
        // unresolved, so parsing does no DNS lookup.
        int colon = hostPort.lastIndexOf( ':' );
        if( colon < 0 )
            return InetSocketAddress.createUnresolved( hostPort, defaultPort );
        return InetSocketAddress.createUnresolved( hostPort.substring( 0, colon ),
                                                   Integer.parseInt( hostPort.substring( colon + 1 ) ) );
    }
}
