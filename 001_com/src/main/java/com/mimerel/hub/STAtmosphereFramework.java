/*
 * Narrows Atmosphere startup: async support is limited to two class names, other-framework
 * detection is off, and handler auto-detection is disabled before configuration loads. When
 * classesToScan has entries, services are registered from that list instead of the parent's
 * classpath scan. The object factory is a preset custom one, else the first loadable configured
 * type, else STInjectableObjectFactory when javax.inject can be loaded, else
 * DefaultAtmosphereObjectFactory.
 */
package com.mimerel.hub;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.atmosphere.annotation.AnnotationUtil;
import org.atmosphere.annotation.EndpointMapperServiceProcessor;
import org.atmosphere.annotation.ManagedServiceProcessor;
import org.atmosphere.client.TrackMessageSizeInterceptor;
import org.atmosphere.config.managed.ManagedServiceInterceptor;
import org.atmosphere.config.service.EndpointMapperService;
import org.atmosphere.config.service.ManagedService;
import org.atmosphere.cpr.AnnotationHandler;
import org.atmosphere.cpr.AsyncSupportResolver;
import org.atmosphere.cpr.AtmosphereFramework;
import org.atmosphere.cpr.AtmosphereObjectFactory;
import org.atmosphere.cpr.DefaultAsyncSupportResolver;
import org.atmosphere.interceptor.AtmosphereResourceLifecycleInterceptor;
import org.atmosphere.interceptor.SuspendTrackerInterceptor;
import org.atmosphere.util.IOUtils;

/**
 * atmosphere filter configured to remove all the annotaion scanning process
 */
public class STAtmosphereFramework extends AtmosphereFramework
{

    /**
     * A static, shared list that must be filled before autoConfigureService runs; while it is
     * empty the parent's normal scan is used.
     */
    public static final List<Class<?>> classesToScan = new ArrayList<>();

    private final static String ST_ATMOSPHERE_PREFIX = "STatmosphere.";
    /**
     * property key of the port used by the hub
     */
    public final static String ST_ATMOSPHERE_PORT = ST_ATMOSPHERE_PREFIX + "port";

    @Override
    protected AsyncSupportResolver createAsyncSupportResolver()
    {
        // The resolver picks async implementations by asking whether class names exist; answering
        // true only for these two names hides every other container implementation from it.
        return new DefaultAsyncSupportResolver( config )
        {

            @Override
            protected boolean testClassExists( final String s )
            {
                // only these async implementations are considered available
                return "javax.servlet.AsyncListener".equals( s )
                       || "org.jboss.netty.channel.Channel".equals( s );
            }
        };
    }

    @Override
    protected AtmosphereObjectFactory lookupDefaultObjectFactoryType()
    {
        // If an ObjectFactory has been set (like for Guice or Pico) we are not scanning the classpath
        if( objectFactory != null && !DefaultAtmosphereObjectFactory.class.getName().equals( objectFactory.getClass().getName() ) ) return objectFactory;

        // The configured types are tried in order; the first that loads and instantiates wins
        // through the break, and failures are only logged at trace level.
        for( String t : objectFactoryType )
        {
            try
            {
                Class<?> clazz = Class.forName( t );
                // newInstance needs an accessible no-arg constructor. A class that is not an
                // AtmosphereObjectFactory throws ClassCastException, which the RuntimeException
                // catch absorbs.
                objectFactory = ( AtmosphereObjectFactory ) clazz.newInstance();
                break;
            }
            catch( RuntimeException | ClassNotFoundException | InstantiationException | IllegalAccessException ex )
            {
                logger.trace( "Unable to load class", ex );
            }
        }

        // A missing factory and the plain default one are both replaced, so a successful
        // javax.inject probe always upgrades the default.
        if( objectFactory == null || DefaultAtmosphereObjectFactory.class.getName().equals( objectFactory.getClass().getName() ) )
        {
            try
            {
                // This probes for javax.inject; any exception, not only a missing class, falls
                // back to the default factory.
                IOUtils.loadClass( getClass(), "javax.inject.Inject" );
                objectFactory = new STInjectableObjectFactory();
            }
            catch( Exception e )
            {
                logger.trace( "javax.inject.Inject nor installed. Using DefaultAtmosphereObjectFactory" );
                objectFactory = new DefaultAtmosphereObjectFactory();
            }
        }

        // The early return for a preset custom factory skips this, so such a factory is not
        // configured here.
        objectFactory.configure( config );
        return objectFactory;
    }

    @Override
    protected boolean detectSupportedFramework( ServletConfig sc ) throws Exception
    {
        // don't scan other frameworks. They are not used in this case.
        return false;
    }

    @Override
    protected void autoConfigureService( final ServletContext sc ) throws IOException
    {
        if( classesToScan.isEmpty() )
        {
            super.autoConfigureService( sc );
            return;
        }
        // The mapper is appended to the shared list so that its EndpointMapperService annotation
        // is processed together with the listed classes.
        classesToScan.add( STEndPointMapper.class );

        Class[] annotations = {EndpointMapperService.class, ManagedService.class};
        Class[] annotationProcessors = {EndpointMapperServiceProcessor.class, ManagedServiceProcessor.class};
        // The check only runs when assertions are enabled. The loops below do not pair the two
        // arrays by index.
        assert annotations.length == annotationProcessors.length;
        AnnotationHandler handler = new AnnotationHandler();
        // Processors are registered before any annotation is handled, because handleAnnotation
        // below relies on them.
        for( Class<?> processor : annotationProcessors )
        {
            handler.handleProcessor( processor );
        }

        // then add interceptors to expand ManagedServices
        AnnotationUtil.interceptors( new Class[]
        {
            AtmosphereResourceLifecycleInterceptor.class,
            TrackMessageSizeInterceptor.class,
            SuspendTrackerInterceptor.class,
            ManagedServiceInterceptor.class
        }, this );

        // The outer loop runs over annotations, so every EndpointMapperService class, including
        // STEndPointMapper, is handled before any ManagedService class.
        for( Class<? extends Annotation> annotation : annotations )
        {
            for( Class<?> clazz : classesToScan )
            {
                if( clazz.getAnnotation( annotation ) != null )
                {
                    handler.handleAnnotation( this, annotation, clazz );
                }
            }
        }
    }

    @Override
    public void loadConfiguration( final ServletConfig sc ) throws ServletException
    {
        // This must be set before the parent loads the configuration, or handlers would be
        // auto-detected.
        autoDetectHandlers = false;
        super.loadConfiguration( sc );
    }

}
