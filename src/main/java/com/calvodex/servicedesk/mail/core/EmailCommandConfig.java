package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The e-mail command settings (GlobalConfig category EmailCommand): whether commands are read,
 * the subject keyword that marks a command mail (PARSE_STRING) and the delimiter around each
 * command of the body (DELIMITER).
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
        return new EmailCommandConfig("true".equals(config.getGlobalConfigValue("ENABLED", CATEGORY)), //NO I18N
                config.getGlobalConfigValue("PARSE_STRING", CATEGORY), config.getGlobalConfigValue("DELIMITER", CATEGORY)); //NO I18N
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
