package com.calvodex.servicedesk.v3api.utils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Inline images of descriptions (img tags of the help desk's own files).
 */
public class InlineImageUtil {

    private static final InlineImageUtil INSTANCE = new InlineImageUtil();

    public static InlineImageUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The HTML with each inline image of the help desk (src a path starting with /) marked with
     * the record it belongs to (entity and entity_id parameters), so that it is served to those
     * who may see that record.
     */
    public String appendImageToken(String html, String entityName, Long entityId) {
        Document doc = Jsoup.parseBodyFragment(html);
        doc.outputSettings().prettyPrint(false);
        boolean changed = false;
        for (Element img : doc.select("img[src^=/]")) { //NO I18N
            String src = img.attr("src"); //NO I18N
            if (!src.startsWith("//") && !src.contains("entity_id=")) { //NO I18N
                img.attr("src", src + (src.contains("?") ? "&" : "?") + "entity=" + entityName + "&entity_id=" + entityId); //NO I18N
                changed = true;
            }
        }
        return changed ? doc.body().html() : html;
    }

    /** The same for the HTML as the user sees it. */
    public String appendImageToken(String html, String entityName, Long entityId, Long userId) {
        return appendImageToken(html, entityName, entityId);
    }
}
