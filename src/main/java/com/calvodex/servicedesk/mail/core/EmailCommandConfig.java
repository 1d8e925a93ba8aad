/*
 * Reads the three e-mail command settings through GlobalConfigUtil and holds them in an object
 * that cannot change. Each call of getEmailCommandConfig therefore gives one consistent snapshot,
 * and ProcessMessageHandler and MailAPI each ask for a fresh one when they need the keyword.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The e-mail command settings: whether commands are read (GlobalConfig EmailCommand / ENABLED),
 * the subject keyword that marks a command mail (EMAIL_PARSER / EMAIL_PARSER_SUBJECT_ID) and the
 * delimiter around each command of the body (EmailCommand / DELIMITER).
 */
public class EmailCommandConfig {

    private static final String CATEGORY = "EmailCommand"; //NO I18N

    private final boolean enabled;
    private final String parseString;
    private final String delimiter;

    private EmailCommandConfig(boolean enabled, String parseString, String delimiter) {
        this.enabled = enabled;
        this.parseString = parseString;
        this.delimiter = delimiter;
    }

    /** The settings as they are now. */
    public static EmailCommandConfig getEmailCommandConfig() throws Exception {
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        // Only the exact lower-case text "true" turns commands on; null, "TRUE" or any other value
        // leaves them off. The keyword is read from the EMAIL_PARSER category, not from
        // EmailCommand.
        return new EmailCommandConfig("true".equals(config.getGlobalConfigValue("ENABLED", CATEGORY)), //NO I18N
                config.getGlobalConfigValue("EMAIL_PARSER_SUBJECT_ID", "EMAIL_PARSER"), config.getGlobalConfigValue("DELIMITER", CATEGORY)); //NO I18N
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The subject keyword of a command mail, or null. */
    public String getParseString() {
        return parseString;
    }

    /** The delimiter around each command, or null when none is set. */
    public String getEmailCommandDelimiter() {
        return delimiter;
    }
}
