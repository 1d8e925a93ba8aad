/*
 * Escapes text for HTML bodies and attributes, reverses that escaping, and encodes URL query
 * values. The attribute encoder builds on encodeHTML, and all of them are reached through one
 * shared instance.
 */
package com.calvodex.servicedesk.security;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jsoup.parser.Parser;

/**
 * Encodes text for safe output in HTML.
 */
public class XSSEncoder {

    private static final XSSEncoder INSTANCE = new XSSEncoder();

    public static XSSEncoder getInstance() {
        return INSTANCE;
    }

    /**
     * The text with the HTML special characters (&amp; &lt; &gt; " ') as character references;
     * null stays null.
     */
    public String encodeHTML(String text) {
        if (text == null) {
            return null;
        }
        // Sized to the input, the builder grows as references lengthen the text, so "a<b" (3
        // characters) becomes "a&lt;b" (6).
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&':
                    sb.append("&amp;"); //NO I18N
                    break;
                case '<':
                    sb.append("&lt;"); //NO I18N
                    break;
                case '>':
                    sb.append("&gt;"); //NO I18N
                    break;
                case '"':
                    sb.append("&quot;"); //NO I18N
                    break;
                case '\'':
                    sb.append("&#x27;"); //NO I18N
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The text with its character references resolved ("&amp;lt;b&amp;gt;" gives "&lt;b&gt;"); null stays null. */
    public String decodeHTML(String text) {
        // The false argument has jsoup read the text as element content rather than as an
        // attribute value.
        return text == null ? null : Parser.unescapeEntities(text, false);
    }

    /** The text encoded for an HTML attribute value: as encodeHTML, and the backtick too. */
    public String encodeHTMLAttribute(String text) {
        String encoded = encodeHTML(text);
        // encodeHTML handles null first, so only a non-null result gets the backtick step.
        return encoded == null ? null : encoded.replace("`", "&#x60;"); //NO I18N
    }

    /** The value encoded for a URL query; null stays null. */
    public String encodeURL(String value) {
        // Form encoding in UTF-8 turns a space into "+", so "a b&c" gives "a+b%26c".
        return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
