/*
 * Wraps java.util.logging so that workflow code logs under names that start with "workflow.".
 * getLogger builds a wrapper for a name, and logSevere writes failures at SEVERE level.
 */
package com.calvodex.sdpod.v3api.workflow;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of the workflows, one per workflow class.
 */
public class WFLogger {

    private final Logger logger;

    private WFLogger(String name) {
        // Logger.getLogger returns the same Logger for the same name, so two wrappers of one name
        // share its level and handlers.
        this.logger = Logger.getLogger("workflow." + name); //NO I18N
    }

    public static WFLogger getLogger(String name) {
        return new WFLogger(name);
    }

    /**
     * Logs a failure, with its stack trace when withTrace.
     */
    public void logSevere(String message, Exception ex, boolean withTrace) {
        if (withTrace) {
            logger.log(Level.SEVERE, message, ex);
        } else {
            // Without the trace, only the exception's toString is appended, which keeps the entry
            // on one line.
            logger.log(Level.SEVERE, message + ": " + ex); //NO I18N
        }
    }
}
