/*
 * A singleton whose primary check always returns true, so code reserved for the primary server
 * always runs here.
 */
package com.calvodex.servicedesk.loadbalancer.util;

/**
 * The place of this server among the servers behind the load balancer. This program runs as one
 * server, which is the primary one.
 */
public class LoadbalancerUtil {

    private static final LoadbalancerUtil INSTANCE = new LoadbalancerUtil();

    private LoadbalancerUtil() {
    }

    public static LoadbalancerUtil getInstance() {
        return INSTANCE;
    }

    public boolean isPrimary() {
        return true;
    }
}
