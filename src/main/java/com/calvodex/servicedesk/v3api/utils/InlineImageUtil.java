package com.calvodex.servicedesk.v3api.utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The inline images of HTML content (stored as attachments with the Content-ID of their mail
 * part).
 */
public class InlineImageUtil {

    private static final InlineImageUtil INSTANCE = new InlineImageUtil();

    private static final Pattern CID = Pattern.compile("cid:([^\"'\\s>]+)"); //NO I18N

    public static InlineImageUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Moves the inline images the HTML refers to ("cid:...") to the record at the API path (such
     * as /requests or /requests/5/notifications): each image becomes an attachment of the path's
     * module ("request" or "notification") and its reference "url/inline_images/id". A reference
     * to no stored image is left as it is.
     *
     * @param userId the user moving them (not recorded)
     */
    public String updateInlineMediaModule(String html, String url, Long userId) throws Exception {
        String module = url.endsWith("/notifications") ? "notification" : "request"; //NO I18N
        Matcher m = CID.matcher(html);
        StringBuffer out = new StringBuffer();
        ArrayList<Long> ids = new ArrayList<>();
        while (m.find()) {
            Long id = AttachmentAPIUtil.getInstance().getAttachmentIdForContentId(m.group(1));
            if (id != null) {
                ids.add(id);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(id == null ? m.group() : url + "/inline_images/" + id)); //NO I18N
        }
        m.appendTail(out);
        AttachmentAPIUtil.getInstance().updateAttachmentModule(ids, module, userId);
        return out.toString();
    }
}
