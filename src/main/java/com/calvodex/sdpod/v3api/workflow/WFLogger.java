package com.calvodex.sdpod.v3api.workflow;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of the workflows, by the name of the class that logs.
 */
public class WFLogger {

    private final Logger logger;

    private WFLogger(String name) {
        logger = Logger.getLogger("workflow." + name); //NO I18N
    }

    public static WFLogger getLogger(String name) {
        return new WFLogger(name);
    }

    /**
     * Logs a failure with its exception; with printStackTrace the exception's stack is logged too.
     */
    public void logSevere(String message, Exception ex, boolean printStackTrace) {
        if (printStackTrace) {
            logger.log(Level.SEVERE, message, ex);
        } else {
            logger.log(Level.SEVERE, "{0}: {1}", new Object[] {message, ex}); //NO I18N
        }
    }
}
