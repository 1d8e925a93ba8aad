/*
 * Stateless text helpers for the help desk: joining and splitting lists, turning HTML into plain
 * text or into HTML with active content removed, filling $variables in notification text, and
 * shortening strings. Each method works only on its arguments, so the shared INSTANCE and any new
 * instance behave alike.
 */
package com.adventnet.servicedesk.common;

import java.util.StringTokenizer;
import java.util.Vector;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Safelist;

/**
 * String helpers of the help desk.
 */
public class StringUtil {

    private static final StringUtil INSTANCE = new StringUtil();

    public StringUtil() {
    }

    public static StringUtil getInstance() {
        return INSTANCE;
    }

    /** The values joined with commas: [5, 9] gives "5,9". */
    public String makeString(Vector values) {
        return makeSeparatedString(values, ","); //NO I18N
    }

    /** The values joined with the separator. */
    public String makeSeparatedString(Vector values, String separator) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            // The separator goes before every value except the first, so an empty vector gives ""
            // and [5, 9] with "; " gives "5; 9". A null value is appended as "null".
            joined.append(i > 0 ? separator : "").append(values.get(i));
        }
        return joined.toString();
    }

    /**
     * The text of the HTML, trimmed; when longer than maxLength (0: no limit) it is cut at the
     * first blank from maxLength on, so no word is split. The line breaks of the text and its br
     * tags are kept as line breaks, and a non-breaking space reads "&amp;nbsp;". Null gives "".
     */
    public String getUnHTMLTrimmedString(String html, int maxLength) {
        if (html == null) {
            return "";
        }
        Document.OutputSettings settings = new Document.OutputSettings().prettyPrint(false);
        // br tags become newlines first because the empty safelist drops every tag. Clean escapes
        // its output, so unescaping turns &amp; back into &, and the non-breaking spaces this
        // brings back are then written as the entity text.
        String text = Parser.unescapeEntities(Jsoup.clean(html.replaceAll("(?i)<br\\s*/?>", "\n"), "", Safelist.none(), settings), false).replace("\u00a0", "&nbsp;").trim(); //NO I18N
        if (maxLength > 0 && text.length() > maxLength) {
            // The search starts at maxLength and only a plain space counts. For "alpha beta gamma"
            // with 7, the blank at 10 gives "alpha beta". With no later space the whole text
            // stays, longer than maxLength. Lengths count "&nbsp;" as six characters.
            int end = text.indexOf(' ', maxLength);
            text = end < 0 ? text : text.substring(0, end);
        }
        return text;
    }

    /**
     * The HTML with what may run or load in a browser removed (scripts, event handlers, frames,
     * forms); text, formatting, links and images stay. Null gives "".
     */
    public String getCleanHTML(String html) {
        if (html == null) {
            return "";
        }
        // Without pretty printing, the output keeps the input's own spacing and line breaks.
        Document.OutputSettings settings = new Document.OutputSettings().prettyPrint(false);
        // Relative links (such as the paths of inline images) are checked against a base address and
        // kept as they are; images may also name a part of their mail ("cid:").
        Safelist safe = Safelist.relaxed().preserveRelativeLinks(true).addAttributes(":all", "style", "class").addProtocols("img", "src", "cid"); //NO I18N
        return Jsoup.clean(html, "http://localhost/", safe, settings); //NO I18N
    }

    /** The text with every $variable replaced by the value (null gives ""). */
    public String replaceNotificationVariable(String text, Object value, String variable) {
        if (text == null) {
            // A null text stays null here, unlike the "" the HTML methods return.
            return null;
        }
        // The replace is literal, not a regular expression, and changes every occurrence,
        // including the start of a longer name: variable "due" also changes "$dueTime".
        return text.replace("$" + variable, value == null ? "" : String.valueOf(value)); //NO I18N
    }

    /**
     * The tokens of the string between the delimiter characters, in order; empty tokens are
     * skipped, so "9,2,,4" gives [9, 2, 4]. A null string gives an empty vector.
     */
    public Vector makeVector(String str, String delim) {
        Vector tokens = new Vector();
        if (str != null) {
            // Each character of delim is a delimiter on its own, so ",;" splits on either one.
            StringTokenizer st = new StringTokenizer(str, delim);
            while (st.hasMoreTokens()) {
                tokens.add(st.nextToken());
            }
        }
        return tokens;
    }

    /** The text cut to maxLength characters with "..." when it is longer; null stays null. */
    public String getTrimmedString(String text, int maxLength) {
        // The result can be three characters longer than maxLength: "abcdef" with 4 gives
        // "abcd...".
        return text == null || text.length() <= maxLength ? text : text.substring(0, maxLength) + "..."; //NO I18N
    }

    /** The HTML without the conditional comments and other comments that office programs paste. */
    public String removeMSHtmlComment(String html) {
        // (?s) lets one comment span lines, and the lazy match ends at the first "-->", so text
        // between two comments stays.
        return html == null ? null : html.replaceAll("(?s)<!--.*?-->", ""); //NO I18N
    }

    public boolean isNullOrEmpty(String str) {
        // Text made only of whitespace counts as empty.
        return str == null || str.trim().isEmpty();
    }
}
