/*
 * Looks up message texts by key in the resource bundle and fills in arguments with MessageFormat.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The texts of the API's messages (ServiceDeskResources.properties), in the server's language.
 */
public class SDResourceBundle {

    private SDResourceBundle() {
    }

    /**
     * The text of the key; the key itself when the bundle has no such key.
     */
    public static String getI18nMsg(String key) {
        ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle((Locale) null);
        // A missing key returns the key itself, so the caller still gets readable text instead of
        // an exception.
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }

    /**
     * The text of the key with the arguments put in for {0}, {1}, ...
     */
    public static String getI18nMsg(String key, String[] args) {
        // MessageFormat treats a single quote as a quote mark, so a text needs '' to show one;
        // example: a text "Field {0} is empty" with ["name"] gives "Field name is empty".
        return MessageFormat.format(getI18nMsg(key), (Object[]) args);
    }
}
