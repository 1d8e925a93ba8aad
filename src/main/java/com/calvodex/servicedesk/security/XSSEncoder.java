package com.calvodex.servicedesk.security;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Encodes values for the place they are written to in a page.
 */
public class XSSEncoder {

    private static final XSSEncoder INSTANCE = new XSSEncoder();

    public static XSSEncoder getInstance() {
        return INSTANCE;
    }

    /** The value with the HTML special characters as entities; null stays null. */
    public String encodeHTML(String value) {
        return value == null ? null : StringEscapeUtils.escapeHtml4(value);
    }

    /** The value encoded for a URL query; null stays null. */
    public String encodeURL(String value) {
        return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
