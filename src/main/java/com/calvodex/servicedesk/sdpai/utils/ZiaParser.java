package com.calvodex.servicedesk.sdpai.utils;

import java.util.HashMap;

import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.mail.core.IncomingMail;

/**
 * Runs the operations an AI service read from a mail of a module. No AI service reads mail here,
 * so a mail never carries such operations.
 */
public class ZiaParser {

    private static final ZiaParser INSTANCE = new ZiaParser();

    /** The parser of the module's mail (one for all modules). */
    public static ZiaParser getInstance(String module) {
        return INSTANCE;
    }

    /**
     * Runs the mail's AI-read operations; true when they were done. False here, as no mail carries
     * such operations; the mail is then processed as a plain mail.
     */
    public boolean handleZiaParserCommandsForMail(IncomingMail mail, HashMap transientValues, WorkOrder bean) {
        return false;
    }
}
