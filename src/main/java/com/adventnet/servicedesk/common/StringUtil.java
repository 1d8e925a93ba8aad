package com.adventnet.servicedesk.common;

import org.jsoup.safety.Safelist;

import org.jsoup.nodes.Document;

import org.jsoup.Jsoup;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * String helpers of the help desk.
 */
public class StringUtil {

    public StringUtil() {
    }

    /**
     * The tokens of the string between the delimiter characters, in order; empty tokens are
     * skipped, so "9,2,,4" gives [9, 2, 4]. A null string gives an empty vector.
     */
    public Vector makeVector(String str, String delim) {
        Vector tokens = new Vector();
        if (str != null) {
            StringTokenizer st = new StringTokenizer(str, delim);
            while (st.hasMoreTokens()) {
                tokens.add(st.nextToken());
            }
        }
        return tokens;
    }

    private static final StringUtil INSTANCE = new StringUtil();

    public static StringUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The text of HTML: tags dropped (a line break or the start of a paragraph, div or list item
     * becomes a newline), entities kept as they are, trimmed and cut to max characters.
     */
    public String getUnHTMLTrimmedString(String html, int max) {
        if (html == null) {
            return null;
        }
        Document doc = Jsoup.parseBodyFragment(html);
        doc.outputSettings().prettyPrint(false);
        doc.select("br").after("\\n"); //NO I18N
        doc.select("p,div,li,tr").before("\\n"); //NO I18N
        String text = Jsoup.clean(doc.body().html(), "", Safelist.none(), new Document.OutputSettings().prettyPrint(false)); //NO I18N
        text = text.replace("\\n", "\n").trim(); //NO I18N
        return text.length() > max ? text.substring(0, max) : text;
    }

    /**
     * The HTML without scripts, event handlers and other unsafe markup; relative links and the
     * images of the mail ("cid:") are kept.
     */
    public String getCleanHTML(String html) {
        Safelist safe = Safelist.relaxed().addAttributes(":all", "style").addProtocols("img", "src", "cid").preserveRelativeLinks(true); //NO I18N
        return html == null ? null : Jsoup.clean(html, "http://localhost/", safe, new Document.OutputSettings().prettyPrint(false)); //NO I18N
    }

    public boolean isNullOrEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    /** The HTML without its comments (such as the conditional comments of office mail). */
    public String removeMSHtmlComment(String html) {
        return html == null ? null : html.replaceAll("(?s)<!--.*?-->", ""); //NO I18N
    }
}
