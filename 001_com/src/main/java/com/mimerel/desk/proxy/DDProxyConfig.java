package com.mimerel.desk.proxy;

/**
 * Proxy configuration of the device drivers manager, from its proxy setting or from the Firefox
 * profile.
 */
public class DDProxyConfig
{

    /**
     * Same order as FirefoxKitHelper.FFProxyType.
     */
    public enum ProxyType
    {
        /**
         * detectFFProxy converts from FFProxyType by ordinal, so adding, removing or reordering
         * constants here breaks that mapping.
         */
        DIRECT, MANUAL, AUTOCONFIG_URL, UNK2, AUTO, SYSTEM;
    }

    private final ProxyType type;

    private final String host;

    /**
     * 0 when built with the type alone.
     */
    private final int port;

    /**
     * Not final: detectProxy and detectFFProxy set it after construction, and it is null until
     * then.
     */
    private String autoConfigURL;

    /**
     * hosts reached without proxy, null for the default ones
     */
    String[] noProxy;

    /**
     * true when read from the Firefox profile, because there is no proxy setting
     */
    boolean ffConfig;

    public DDProxyConfig( ProxyType type )
    {
        this( type, null, 0 );
    }

    /**
     * A host given without port uses the HTTP port 80.
     */
    public DDProxyConfig( ProxyType type, String host )
    {
        this( type, host, 80 );
    }

    public DDProxyConfig( ProxyType type, String host, int port )
    {
        this.type = type;
        this.host = host;
        this.port = port;
    }

    public ProxyType getType()
    {
        return type;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getAutoConfigURL()
    {
        return autoConfigURL;
    }

    public void setAutoConfigURL( String autoConfigURL )
    {
        this.autoConfigURL = autoConfigURL;
    }

    public boolean isFFConfig()
    {
        return ffConfig;
    }
}
