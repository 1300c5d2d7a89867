package com.mimerel.hub;

import java.util.List;

/**
 * Raw response send to the hub.
 */
public class DynamicResponse
{

    /**
     * action to call.
     */
    private final String callbackAction;
    /**
     * service handling the current response
     */
    private final ServiceType serviceType;
    /**
     * arguments of the response.
     */
    private final List<String> args;

    /**
     * Basic constructor.
     *
     * @param serviceType    the service handling the response
     * @param callbackAction a {@link String} containing the name of the callback action
     * @param args           a list of {@link String} containing the arguments
     */
    public DynamicResponse( ServiceType serviceType, String callbackAction, List<String> args )
    {
        this.serviceType = serviceType;
        this.callbackAction = callbackAction;
        this.args = args;
    }

    /**
     * Obtain the callback action.
     *
     * @return the callback action
     */
    public String getCallbackAction()
    {
        return callbackAction;
    }

    /**
     * Obtain the response arguments.
     *
     * @return the response arguments
     */
    public List<String> getArgs()
    {
        return args;
    }

    /**
     * Identifies the service the response belongs to.
     */
    public ServiceType getServiceType()
    {
        return serviceType;
    }


    @Override
    public String toString()
    {
        // Args are appended straight after the callback action with no separator.
        return serviceType + ": " + callbackAction + args;
    }
}
