/*
 * Static entry points that hand out the one instance of each edition utility class; the private
 * constructor keeps the factory itself from being instantiated.
 */
package com.adventnet.servicedesk.utils;

/**
 * The utilities of the managed-service-provider edition: customer accounts (AccountDefinition
 * rows, one per organization) and their users.
 */
public class MSPFactory {

    private MSPFactory() {
    }

    public static MSPAccountUtil getAccountUtil() {
        return MSPAccountUtil.getInstance();
    }

    public static MSPDeskUtil getMSPDeskUtil() {
        return MSPDeskUtil.getInstance();
    }

    public static MSPBillingUtil getMSPBillingUtil() {
        return MSPBillingUtil.getInstance();
    }
}
