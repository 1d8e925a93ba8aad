/*
 * Mails task notifications: sendNotification resolves the owner's mail address once, then for each
 * requested type fills the configured subject and body with the task's values through fill, sends
 * the mail and records it when a message id comes back. fill is plain text substitution over the
 * bean's keys and shares no state with the sending loop.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The notifications of tasks: mails to a task's owner.
 */
public class NotificationUtil {

    private static final NotificationUtil INSTANCE = new NotificationUtil();

    private NotificationUtil() {
    }

    public static NotificationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Mails the task's owner each enabled notification of the types (its NotificationContent
     * template, where $name stands for the task's field of that name) and records it. A task
     * without an owner is skipped.
     *
     * @param extra not used
     */
    public void sendNotification(EntityBeanObject task, Object extra, ArrayList<String> types) throws Exception {
        // optJSONObject is null both for a missing owner and for an owner that is not an object,
        // so either case sends nothing.
        if (task.optJSONObject("owner") == null) { //NO I18N
            return;
        }
        NotificationFactory factory = NotificationFactory.getInstance();
        Long owner = task.getJSONObject("owner").getLong("id"); //NO I18N
        // The address is looked up once; when it is null, every type is skipped and nothing is
        // sent or recorded.
        String to = factory.getNotifyToAddress(owner, "E-Mail"); //NO I18N
        for (String type : types) {
            if (to == null || !factory.isNotificationEnabled(type)) {
                continue;
            }
            String title = fill(NotificationStringParser.getInstance().getSubjectConfiguration(type), task);
            String content = fill(NotificationStringParser.getInstance().getContentConfiguration(type), task);
            String messageId = factory.sendMailNotification(to, title, content, null);
            // Only a mail that returned a message id is recorded, with the current user id from
            // ServiceDeskUtil passed next to the owner.
            if (messageId != null) {
                factory.populateNotificationTable(owner, ServiceDeskUtil.getInstance().getUserId(), title, content, type, messageId, to);
            }
        }
    }

    private static String fill(String text, EntityBeanObject task) {
        // A type with no configured text yields an empty subject or body rather than failing.
        String filled = text == null ? "" : text;
        // Placeholders are swapped by plain text replacement in the bean's key order, so with keys
        // id and id_x, $id also matches the start of $id_x; a null value becomes the text null.
        for (String key : task.keySet()) {
            Object value = task.get(key);
            if (value instanceof JSONObject) {
                // An object value shows its name, else its value; when it has neither, the
                // placeholder becomes the text null.
                value = ((JSONObject) value).opt("name") != null ? ((JSONObject) value).opt("name") : ((JSONObject) value).opt("value"); //NO I18N
            }
            filled = filled.replace("$" + key, String.valueOf(value));
        }
        return filled;
    }
}
