/*
 * Rewrites HTML descriptions for inline images. appendImageToken tags each local img src with the
 * owning record, so that later requests for the image name the record. updateInlineMediaModule
 * replaces cid: references with API paths and moves the matching attachments, found through
 * AttachmentAPIUtil by Content-ID, to the request or notification module.
 */
package com.calvodex.servicedesk.v3api.utils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        // Pretty printing is off so that the rewritten HTML keeps its original whitespace.
        doc.outputSettings().prettyPrint(false);
        boolean changed = false;
        for (Element img : doc.select("img[src^=/]")) { //NO I18N
            String src = img.attr("src"); //NO I18N
            // Protocol-relative sources ("//host/...") are skipped, as are sources already tagged,
            // so running this twice does not append the parameters again. Example: "/img/a.png"
            // with request and 5 gives "/img/a.png?entity=request&entity_id=5", while "/a?x=1"
            // gives "/a?x=1&entity=request&entity_id=5".
            if (!src.startsWith("//") && !src.contains("entity_id=")) { //NO I18N
                img.attr("src", src + (src.contains("?") ? "&" : "?") + "entity=" + entityName + "&entity_id=" + entityId); //NO I18N
                changed = true;
            }
        }
        // When nothing changed, the input is returned untouched, so a parse and re-serialise never
        // alters HTML without local images.
        return changed ? doc.body().html() : html;
    }

    /** The same for the HTML as the user sees it. */
    public String appendImageToken(String html, String entityName, Long entityId, Long userId) {
        return appendImageToken(html, entityName, entityId);
    }

    /**
     * The reference runs from "cid:" up to the first quote, whitespace or ">".
     */
    private static final Pattern CID = Pattern.compile("cid:([^\"'\\s>]+)");

    /**
     * Moves the inline images the HTML refers to ("cid:...") to the record at the API path (such
     * as /requests or /requests/5/notifications): each image becomes an attachment of the path's
     * module ("request" or "notification") and its reference "url/inline_images/id". A reference
     * to no stored image is left as it is.
     *
     * @param userId the user moving them (not recorded)
     */
    public String updateInlineMediaModule(String html, String url, Long userId) throws Exception {
        // Any path not ending in /notifications is treated as a request, so the module is decided
        // by the path suffix alone.
        String module = url.endsWith("/notifications") ? "notification" : "request"; //NO I18N
        Matcher m = CID.matcher(html);
        StringBuffer out = new StringBuffer();
        ArrayList<Long> ids = new ArrayList<>();
        while (m.find()) {
            // Each reference costs one attachment lookup by Content-ID, which picks the newest
            // attachment with that id.
            Long id = AttachmentAPIUtil.getInstance().getAttachmentIdForContentId(m.group(1));
            if (id != null) {
                ids.add(id);
            }
            // quoteReplacement stops "$" or "\" in the URL from being read as group references.
            // Example: "cid:abc" with url "/requests/5" and attachment 12 becomes
            // "/requests/5/inline_images/12".
            m.appendReplacement(out, Matcher.quoteReplacement(id == null ? m.group() : url + "/inline_images/" + id)); //NO I18N
        }
        m.appendTail(out);
        // The module update runs after the whole text is scanned; with no stored images the id
        // list is empty and no update is made.
        AttachmentAPIUtil.getInstance().updateAttachmentModule(ids, module, userId);
        return out.toString();
    }
}
