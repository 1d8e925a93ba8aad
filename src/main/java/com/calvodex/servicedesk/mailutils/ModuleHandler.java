/*
 * Passes every incoming mail through one shared instance straight to RequestMailHandler's shared
 * instance; no other module is consulted, and a FetcherException reaches the caller unchanged.
 */
package com.calvodex.servicedesk.mailutils;

import com.calvodex.servicedesk.mail.core.IncomingMail;

/**
 * Hands a mail to the handler of its module; requests are the one module that takes mail.
 */
public class ModuleHandler {

    private static final ModuleHandler INSTANCE = new ModuleHandler();

    public static ModuleHandler getInstance() {
        return INSTANCE;
    }

    public void handleMailObject(IncomingMail incomingMail) throws FetcherException {
        RequestMailHandler.getInstance().handleMailObject(incomingMail);
    }
}
