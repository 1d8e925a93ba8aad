package com.adventnet.servicedesk.utils;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The resource-bundle strings (ServiceDeskResources.properties) in the user's language.
 */
public class SDResourceBundle {

    private static final Logger LOGGER = Logger.getLogger(SDResourceBundle.class.getName());

    private final ResourceBundle bundle;

    /** The strings in the language of the request. */
    public SDResourceBundle(HttpServletRequest request) {
        this(ResourcesUtil.getInstance().getLocale(request));
    }

    /** The strings in the user's language. */
    public SDResourceBundle(Long userId) {
        this(ResourcesUtil.getInstance().getLocale(userId));
    }

    public SDResourceBundle(Locale locale) {
        bundle = ResourcesUtil.getInstance().getResourceBundle(locale);
    }

    /** The strings in the server's language. */
    public static SDResourceBundle getDefaultLocaleResourceBundle() {
        return new SDResourceBundle(Locale.getDefault());
    }

    /** The text of the key; the key itself when the bundle has no such key. */
    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException ex) {
            LOGGER.log(Level.WARNING, "No text for the key {0}", key); //NO I18N
            return key;
        }
    }
}
