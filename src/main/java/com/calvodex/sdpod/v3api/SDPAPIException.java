/*
 * Carries an API error code and the field it concerns. Every constructor ends in the one taking a
 * key and arguments, which turns the key into bundle text or, without a key, takes the default
 * message of the code. The servlet passes it to EntityMessages.addFailure and reads error codes to
 * choose the HTTP status.
 */
package com.calvodex.sdpod.v3api;


import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

/**
 * A failed API call: its error code, the field it is about, and its message. The servlet writes it
 * into response_status.
 */
public class SDPAPIException extends Exception {

    /**
     * Default messages by error code for when no key is given; an unknown code falls back to the
     * 4000 text.
     */
    private static final Map<Integer, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put(4000, "Failed"); //NO I18N
        MESSAGES.put(4001, "Invalid value"); //NO I18N
        MESSAGES.put(4002, "Not authorized"); //NO I18N
        MESSAGES.put(4004, "Internal error"); //NO I18N
        MESSAGES.put(4007, "Not found"); //NO I18N
        MESSAGES.put(4012, "Mandatory field missing"); //NO I18N
        MESSAGES.put(4016, "Not allowed to change the field"); //NO I18N
    }

    private final int errorCode;
    private final String field;

    public SDPAPIException(int errorCode) {
        this(null, errorCode, null);
    }

    public SDPAPIException(int errorCode, String field) {
        this(null, errorCode, field);
    }

    public SDPAPIException(String message, int errorCode) {
        this(message, errorCode, null);
    }

    /**
     * A message that is a key of the resource bundle is replaced by its text.
     */
    public SDPAPIException(String message, int errorCode, String field) {
        this(message, null, errorCode, field);
    }

    /**
     * The message is the text of the key with the arguments ({0}, {1}, ...), or the key itself
     * when the bundle has no such key.
     */
    public SDPAPIException(String key, Object[] args, int errorCode, String field) {
        // The message must be worked out inside the super call: a key gives bundle text, no key
        // the default text of the code. Example: new SDPAPIException(4007) has the message Not
        // found and a null field.
        super(key != null ? getText(key, args) : MESSAGES.getOrDefault(errorCode, MESSAGES.get(4000)));
        this.errorCode = errorCode;
        this.field = field;
    }

    private static String getText(String key, Object[] args) {
        String text = SDResourceBundle.getI18nMsg(key);
        // Arguments are applied only when the bundle has text for the key; a key that comes back
        // unchanged is used as is.
        return args == null || text.equals(key) ? text : MessageFormat.format(text, args);
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The field the error is about, or null.
     */
    public String getField() {
        return field;
    }
}
