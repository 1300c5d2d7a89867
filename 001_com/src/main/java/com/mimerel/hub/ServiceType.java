package com.mimerel.hub;

/**
 * Flag all available services
 *
 */
public enum ServiceType
{

    
    PRINTING,
    PAYMENT_CONFIG,
    PAYMENT_DEVICE,
    PAYMENT,
    CASHDRAWER,
    /**
     * MANAGEMENT is used for the outdated-version warning.
     */
    MANAGEMENT;
}
