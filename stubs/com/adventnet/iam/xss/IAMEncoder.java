// Stand-in for com.adventnet.iam.xss.IAMEncoder of the web security framework (not served by any
// registry): encodes text for HTML.
package com.adventnet.iam.xss;

public class IAMEncoder {

    /**
     * The text with the HTML-special characters as entities; null stays null.
     */
    public static String encodeHTML(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break; //NO I18N
                case '<': sb.append("&lt;"); break; //NO I18N
                case '>': sb.append("&gt;"); break; //NO I18N
                case '"': sb.append("&quot;"); break; //NO I18N
                case '\'': sb.append("&#x27;"); break; //NO I18N
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
