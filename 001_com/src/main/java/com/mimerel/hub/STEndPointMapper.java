/*
 * An endpoint mapper, found through its EndpointMapperService annotation, that keeps a request's
 * existing handler when the default mapping returns a wrapper. configure must run before map,
 * because map builds replacement wrappers from the stored config.
 */
package com.mimerel.hub;

import java.util.Map;

import org.atmosphere.config.service.EndpointMapperService;
import org.atmosphere.cpr.AtmosphereConfig;
import org.atmosphere.cpr.AtmosphereFramework;
import org.atmosphere.cpr.AtmosphereHandler;
import org.atmosphere.cpr.AtmosphereRequest;
import org.atmosphere.util.DefaultEndpointMapper;

/**
 * fix default endpoint mapper in atmosphere which replace all atmosphere
 * handlers by the wrapper
 */
@EndpointMapperService
public class STEndPointMapper<U> extends DefaultEndpointMapper<U>
{

    private AtmosphereConfig config;

    @Override
    public void configure( AtmosphereConfig config )
    {
        super.configure( config );
        this.config = config;
    }

    @Override
    public U map( AtmosphereRequest req, Map<String, U> map )
    {
        // The handler is captured before mapping so it can be compared with the resource's handler
        // afterwards.
        AtmosphereHandler orig = req.resource() == null? null : req.resource().getAtmosphereHandler();

        U mapping = super.map( req, map );
        if( mapping instanceof AtmosphereFramework.AtmosphereHandlerWrapper )
        {
            // The swap happens only when the resource's handler is still of the same class as the
            // one captured.
            if( orig != null && req.resource().getAtmosphereHandler().getClass().equals( orig.getClass() ) )
            {

                // critical, wrap the original handler instead of the mapped one
                AtmosphereFramework.AtmosphereHandlerWrapper newWrapper = ( AtmosphereFramework.AtmosphereHandlerWrapper ) mapping;
                // The replacement pairs the original handler with the mapped wrapper's
                // broadcaster.
                AtmosphereFramework.AtmosphereHandlerWrapper replacement = new AtmosphereFramework.AtmosphereHandlerWrapper( orig, newWrapper.broadcaster,
                                                                                                                             config );
                // The mapped wrapper's interceptors are copied so the replacement keeps its
                // interception chain.
                replacement.interceptors.addAll( newWrapper.interceptors );
                // Unchecked cast: the caller's U is assumed to accept a handler wrapper.
                return ( U ) replacement;
            }
        }

        return mapping;

    }
}
