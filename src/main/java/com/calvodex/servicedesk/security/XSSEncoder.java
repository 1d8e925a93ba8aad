package com.calvodex.servicedesk.security;

public class XSSEncoder {

    private static final XSSEncoder INSTANCE = new XSSEncoder();

    public static XSSEncoder getInstance() {
        return INSTANCE;
    }

    /** The text with the HTML special characters as entities, so it shows as text in a page; null stays null. */
    public String encodeHTML(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break; //NO I18N
                case '<': sb.append("&lt;"); break; //NO I18N
                case '>': sb.append("&gt;"); break; //NO I18N
                case '"': sb.append("&quot;"); break; //NO I18N
                case '\'': sb.append("&#39;"); break; //NO I18N
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
