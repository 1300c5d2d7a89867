package com.mimerel.desk.proxy;

/**
 * The proxy configuration cannot be installed.
 */
@SuppressWarnings( "serial" )
public class ProxyConfigException extends Exception
{

    /**
     * Keeps the cause so the read error of a script stays in the stack trace.
     */
    public ProxyConfigException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
