package com.mimerel.hub;

import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * Raw request received from the hub.
 */
public class DynamicRequest
{

    /**
     * Action to correctly route the information.
     */
    private final String action;
    /**
     * {@link ServiceType} to instanciate the correct handler to work with
     */
    private final ServiceType serviceType;
    /**
     * Other parameters.
     */
    private final ArrayNode args;

    /**
     * Basic constructor.
     *
     * @param serviceType the service handling the request
     * @param action a {@link String} containing the action to call
     * @param args   an array node containing other parameters
     */
    public DynamicRequest( ServiceType serviceType, String action, ArrayNode args )
    {
        this.action = action;
        this.args = args;
        this.serviceType = serviceType;
    }

    /**
     * Obtain the DynamicRequest action.
     *
     * @return the action.
     */
    public String getAction()
    {
        return action;
    }

    /**
     * Obtain the DynamicRequest arguments.
     *
     * @return an array containing arguments
     */
    public ArrayNode getArgs()
    {
        return args;
    }

    /**
     * Used to pick the handler for this request.
     */
    public ServiceType getServiceType()
    {
        return serviceType;
    }

    @Override
    public String toString()
    {
        // Args are appended straight after the action with no separator.
        return serviceType + ": " + action + args;
    }
}
