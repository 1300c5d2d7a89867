/*
 * Registers an Injectable as each factory is built. It answers only for the exact ObjectMapper
 * type and always returns one static mapper, so every Atmosphere decoder or encoder that gets its
 * ObjectMapper through this factory shares that one instance.
 */
package com.mimerel.hub;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Type;

import org.atmosphere.cpr.AtmosphereConfig;
import org.atmosphere.inject.Injectable;
import org.atmosphere.inject.InjectableObjectFactory;

/**
 * Atmosphere object factory that injects one shared Jackson ObjectMapper into the decoders and
 * encoders.
 */
public class STInjectableObjectFactory extends InjectableObjectFactory
{

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public STInjectableObjectFactory()
    {
        allowInjectionOf( new Injectable<ObjectMapper>()
        {
            @Override
            public boolean supportedType( final Type t )
            {
                // Exact class equality, so a request for a subclass of ObjectMapper is not served
                // by this Injectable.
                return ObjectMapper.class.equals( t );
            }

            @Override
            public ObjectMapper injectable( final AtmosphereConfig config )
            {
                return OBJECT_MAPPER;
            }
        } );
    }
}
