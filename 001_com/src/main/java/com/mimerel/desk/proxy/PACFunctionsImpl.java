package com.mimerel.desk.proxy;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * The helper functions that a PAC script calls.
 */
public class PACFunctionsImpl
{

    public boolean dnsDomainIs( String host, String domain )
    {
        return host.toLowerCase().endsWith( domain.toLowerCase() );
    }

    /**
     * Shell expression: * matches any text, ? one character, the rest itself.
     */
    public boolean shExpMatch( String str, String shexp )
    {
        StringBuilder regex = new StringBuilder();
        // Splits before and after each * or ?, so "a*.b?" gives a, *, .b and ?. Literal parts are
        // quoted, so '.' stays a plain dot.
        for( String part : shexp.split( "(?=[*?])|(?<=[*?])" ) )
        {
            if( "*".equals( part ) )
                regex.append( ".*" );
            else if( "?".equals( part ) )
                regex.append( '.' );
            else if( !part.isEmpty() )
                regex.append( Pattern.quote( part ) );
        }
        // matches needs the whole string to match, as a shell expression does.
        return str.matches( regex.toString() );
    }

    public String myIpAddress()
    {
        try
        {
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch( UnknownHostException e )
        {
            // The script always gets an address, never null.
            return "127.0.0.1";
        }
    }

    /**
     * @return the IP address of the host, null when it cannot be resolved
     */
    public String dnsResolve( String host )
    {
        try
        {
            return InetAddress.getByName( host ).getHostAddress();
        }
        catch( UnknownHostException e )
        {
            return null;
        }
    }

    public boolean isPlainHostName( String host )
    {
        return host.indexOf( '.' ) < 0;
    }

    /**
     * True for the fully qualified name itself, or for a plain host name that starts it.
     */
    public boolean localHostOrDomainIs( String hostdom, String fqdom )
    {
        return hostdom.equalsIgnoreCase( fqdom )
               || ( isPlainHostName( hostdom ) && fqdom.toLowerCase().startsWith( hostdom.toLowerCase() + "." ) );
    }

    public boolean isResolvable( String host )
    {
        return dnsResolve( host ) != null;
    }

    public int dnsDomainLevels( String host )
    {
        return host.length() - host.replace( ".", "" ).length();
    }
}
