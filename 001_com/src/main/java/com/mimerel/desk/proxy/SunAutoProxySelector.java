/*
 * Picks the proxies for a URI by running a PAC JavaScript script in the javax.script "js" engine,
 * with the helper functions the script needs exposed as Java functional objects that delegate to a
 * PACFunctionsImpl. init must run first: it passes the script URL to the parent, then builds the
 * engine. Until then, or when no engine exists, select skips the script and uses a text scan of
 * jsPacScript. Both paths hand a directive string, or null, to the parent's
 * extractAutoProxySetting.
 */
package com.mimerel.desk.proxy;

import java.io.IOException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.LoggerFactory;

/**
 * object used for proxy configuration, using JavaScript PAC file and Java 8 scripting engine
 *
 */
public class SunAutoProxySelector extends AbstractAutoProxyHandler
{

    /**
     * Engine manager
     */
    private ScriptEngineManager manager = null;

    /**
     * Javascript engine.
     */
    private ScriptEngine engine = null;

    /**
     * the actual bindings for the javascript function
     */
    private final PACFunctionsImpl functionsImpl;

    /**
     * Create a new proxy configuration.
     */
    public SunAutoProxySelector()
    {
        functionsImpl = new PACFunctionsImpl();
    }

    /**
     * Create a new proxy configuration.
     */
    public SunAutoProxySelector( PACFunctionsImpl pacFunctions )
    {
        functionsImpl = pacFunctions;
    }

    @Override
    public final void init( String url ) throws ProxyConfigException
    {
        super.init( url );
        initEngine();
    }

    /**
     * Initialize the proxy engine.
     */
    private void initEngine()
    {
        // A null class loader limits discovery to engines bundled with the platform;
        // getEngineByName returns null when no "js" engine exists, which leaves select on the
        // fallback path for good.
        manager = new ScriptEngineManager( null );
        engine = manager.getEngineByName( "js" );
    }

    @Override
    public List<Proxy> select( URI uri )
    {
        // A null result means the engine was missing, threw, or was not Invocable, and only then
        // is the raw script text scanned.
        Proxy[] proxies = jsGetProxyConfig( uri );
        if( proxies == null )
        {
            proxies = fallbackGetProxyConfig( uri );
        }
        // The list is a fixed-size view backed by the array, so callers cannot add to or remove
        // from it.
        return Arrays.asList( proxies );
    }

    /**
     * Failures are not recorded, so the next select for the same URI returns the same proxies.
     */
    @Override
    public void connectFailed( URI uri, SocketAddress sa, IOException ioe )
    {
        
    }

    /**
     * Read proxy configuration thanks to JavaScript engine.
     *
     * @param uri
     *            connection URI
     * @return proxy configuration result
     */
    private Proxy[] jsGetProxyConfig( URI uri )
    {
        Proxy[] proxies = null;

        // The engine stays null if init was never called or no JavaScript engine was found.
        if( engine != null )
        {
            // The helpers are rebound and the whole script is evaluated again on every call, so
            // each select pays the full script cost.
            try
            {
                // bind JavaScript functions
                bindPACFunctions18( engine );

                // compile JavaScript file
                engine.eval( autoProxyScript );

                // get FindProxyForURL method
                if( engine instanceof Invocable )
                {
                    Invocable inv = ( Invocable ) engine;

                    // call FindProxyForURL with URI and host given
                    Object result = inv.invokeFunction( "FindProxyForURL", uri.toString(), uri.getHost() );

                    // A non-String result throws ClassCastException, which the RuntimeException
                    // catch below absorbs, leaving proxies null.
                    proxies = extractAutoProxySetting( ( String ) result );
                }
            }
            catch( RuntimeException | ScriptException | NoSuchMethodException e )
            {
                // Logging is the only trace of the failure; the null return sends select to the
                // fallback.
                LoggerFactory.getLogger( SunAutoProxySelector.class ).warn( "Unable to get proxy", e );
            }
        }

        return proxies;
    }

    /**
     * Bind PAC function implementation into the JavaScript engine.
     *
     */
    private void bindPACFunctions18( ScriptEngine scriptEngine )
    {
        // The script calls each helper by the name given here; every wrapper converts its
        // CharSequence arguments to String before delegating to functionsImpl.
        scriptEngine.put( "dnsDomainIs", new BiFunction<CharSequence, CharSequence, Boolean>()
        {
            @Override
            public Boolean apply( CharSequence host, CharSequence domain )
            {
                return functionsImpl.dnsDomainIs( host.toString(), domain.toString() );
            }
        } );

        scriptEngine.put( "shExpMatch", new BiFunction<CharSequence, CharSequence, Boolean>()
        {
            @Override
            public Boolean apply( CharSequence str, CharSequence shexp )
            {
                return functionsImpl.shExpMatch( str.toString(), shexp.toString() );
            }
        } );

        scriptEngine.put( "myIpAddress", new Supplier<String>()
        {
            @Override
            public String get()
            {
                return functionsImpl.myIpAddress();
            }
        } );

        scriptEngine.put( "dnsResolve", new Function<CharSequence, String>()
        {
            @Override
            public String apply( CharSequence host )
            {
                return functionsImpl.dnsResolve( host.toString() );
            }
        } );

        scriptEngine.put( "isPlainHostName", new Function<CharSequence, Boolean>()
        {
            @Override
            public Boolean apply( CharSequence host )
            {
                return functionsImpl.isPlainHostName( host.toString() );
            }
        } );

        scriptEngine.put( "localHostOrDomainIs", new BiFunction<CharSequence, CharSequence, Boolean>()
        {

            @Override
            public Boolean apply( CharSequence hostdom, CharSequence fqdom )
            {
                return functionsImpl.localHostOrDomainIs( hostdom.toString(), fqdom.toString() );
            }
        } );

        scriptEngine.put( "isResolvable", new Function<CharSequence, Boolean>()
        {
            @Override
            public Boolean apply( CharSequence host )
            {
                return functionsImpl.isResolvable( host.toString() );
            }
        } );

        scriptEngine.put( "dnsDomainLevels", new Function<CharSequence, Integer>()
        {
            @Override
            public Integer apply( CharSequence host )
            {
                return functionsImpl.dnsDomainLevels( host.toString() );
            }
        } );
    }

    /**
     * Process configuration with common parser.
     *
     * @param uri
     *            connection URI
     * @return proxy to use
     */
    Proxy[] fallbackGetProxyConfig( URI uri )
    {
        // jsPacScript is a separate field from the autoProxyScript evaluated above.
        if( jsPacScript == null ) return extractAutoProxySetting( null );

        String resultConfig = null;
        // Splitting on ';' separates return statements and the directives inside one returned
        // string. For example, `return "PROXY p:80; DIRECT";` gives `return "PROXY p:80` and `
        // DIRECT"`.
        StringTokenizer st = new StringTokenizer( jsPacScript, ";", false );
        while( st.hasMoreTokens() )
        {
            int direct, proxy, socks;
            String entry = st.nextToken();
            direct = entry.indexOf( "DIRECT" );
            proxy = entry.indexOf( "PROXY" );
            socks = entry.indexOf( "SOCKS" );
            // min is the earliest DIRECT, PROXY or SOCKS in the token, or -1 if none appears, so
            // tokens without a keyword leave resultConfig unchanged.
            int min = positiveMin( direct, positiveMin( proxy, socks ) );
            int quoteChar = entry.lastIndexOf( '"' );
            if( min != -1 )
            {
                // In `return "PROXY p:80` the last quote is the opening one, before PROXY, so the
                // text runs to the token's end and gives `PROXY p:80`. In ` DIRECT"` the quote
                // follows the keyword and is cut off, giving `DIRECT`.
                if( quoteChar <= min )
                {
                    resultConfig = entry.substring( min );
                }
                else
                {
                    resultConfig = entry.substring( min, quoteChar );
                }
            }
        }
        // Each match overwrites the earlier ones, so the last directive in the script wins. In the
        // example that is `DIRECT`.
        return extractAutoProxySetting( resultConfig );
    }

    /**
     * Returns the smaller index while treating negatives as "not found": positiveMin(-1, 7) is 7,
     * positiveMin(3, 7) is 3, and two negatives return b.
     */
    private int positiveMin( int a, int b )
    {
        if( a < 0 )
        {
            return b;
        }
        if( b < 0 )
        {
            return a;
        }
        if( a > b )
        {
            return b;
        }
        return a;
    }
}
