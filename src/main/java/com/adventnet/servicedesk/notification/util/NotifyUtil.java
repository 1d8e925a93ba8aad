/*
 * Sends template notifications for a module record described by a form bean. triggerNotification
 * either queues a one-time job holding the module, record id and types, or calls sendNotification
 * directly. sendNotification reads each type's template from NotificationFactory and skips
 * disabled ones. It fills the subject and content by reflection on the form, picks recipients by
 * the type's name and mails each recipient. After each mail it stores a notification row, a
 * recipient row and, when the form exposes the record id, a link row. The reflection helpers
 * getter and fill keep no state and treat a missing getter as null.
 */
package com.adventnet.servicedesk.notification.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;

/**
 * Notifications of a module's record from its form bean: the templates (NotificationContent) of
 * the types, their $Name variables filled from the form's getters (getDisp_Name, else getName),
 * mailed to the recipients and recorded (Notification, Notification_Recipients, and the link
 * Notify_&lt;module&gt; to the record).
 */
public class NotifyUtil {

    private static final Logger LOGGER = Logger.getLogger(NotifyUtil.class.getName());

    private static final NotifyUtil INSTANCE = new NotifyUtil();

    /**
     * Unlike the parser's pattern, names may contain underscores, so "$Due_By" asks the form for
     * getDisp_Due_By and then getDue_By.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z_]+)"); //NO I18N

    public static NotifyUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Sends the notifications of the types for the module's record as a queued job of the kind
     * (whose executor reloads the record's form) when the job scheduler runs, else at once.
     */
    public void triggerNotification(Object form, String module, ArrayList types, JobExecutorEnum job, Long entityId) throws Exception {
        // When the scheduler runs, only the module, record id and type list go into the job input;
        // the form argument is not used on this path.
        if (JobScheduler.isJobSchedulerRunning()) {
            JSONObject input = new JSONObject().put("MODULE", module).put("ENTITYID", entityId).put("TYPES", new JSONArray(types)); //NO I18N
            JobQueue.addOneTimeJobToQueue(new JobInput(input), new JobInputObjectStore(), job);
        } else {
            sendNotification(form, types);
        }
    }

    /**
     * Sends the enabled notification types of the record. An Acknowledge... type goes to the
     * record's author (getAcknowledgeUser), a ...Owner... type to its owners
     * (getDispSelectedSolutionOwnerId), any other to the template's recipients (EscalateToN).
     */
    public void sendNotification(Object form, ArrayList types) throws Exception {
        NotificationFactory factory = NotificationFactory.getInstance();
        for (Object t : types) {
            String type = (String) t;
            Row template = factory.getNotificationDetails(type).getRow("NotificationContent"); //NO I18N
            // A missing template, or an ISENABLED that is not exactly Boolean.TRUE (null
            // included), skips the type.
            if (template == null || !Boolean.TRUE.equals(template.get("ISENABLED"))) { //NO I18N
                continue;
            }
            // Subject and content are filled once per type and reused for every recipient, so they
            // hold no per-recipient values.
            String subject = fill((String) template.get("SUBJECT"), form); //NO I18N
            String content = fill((String) template.get("CONTENT"), form); //NO I18N
            // Each entry is one recipient. Its key is passed as the first argument of
            // populateNotificationTable, and its value is the address used for the mail and for
            // the recipient row.
            for (Map.Entry<Long, String> to : recipients(type, template, form).entrySet()) {
                String messageId = factory.sendMailNotification(to.getValue(), subject, content, null);
                // The notification row is stored only after the mail call returns its message id.
                // An exception from sending stops the loop, so nothing is recorded for that
                // recipient or for later ones.
                Long notificationId = factory.populateNotificationTable(to.getKey(), ServiceDeskUtil.getInstance().getUserId(), subject, content, type, messageId, to.getValue());
                record(form, (String) template.get("MODULE"), notificationId, to.getValue()); //NO I18N
            }
        }
    }

    /**
     * Tests the type name in order, so a name starting with Acknowledge wins even if it also
     * contains Owner. Users from the form are resolved one by one with getUsersAddress, while the
     * escalation branch adds the escalation target's users directly. Everything merges into one
     * HashMap, so a repeated key is mailed once.
     */
    private Map<Long, String> recipients(String type, Row template, Object form) throws Exception {
        NotificationFactory factory = NotificationFactory.getInstance();
        Map<Long, String> to = new HashMap<>();
        Collection users = null;
        if (type.startsWith("Acknowledge")) { //NO I18N
            users = new ArrayList();
            users.add(getter(form, "getAcknowledgeUser")); //NO I18N
        } else if (type.contains("Owner")) { //NO I18N
            // If the form has no such getter, users stays null and the loop below runs over an
            // empty list.
            users = (Collection) getter(form, "getDispSelectedSolutionOwnerId"); //NO I18N
        } else if (template.get("ESCALATETOID") != null) { //NO I18N
            to.putAll(factory.getUsersToNofity((Long) template.get("ESCALATETOID"), "E-Mail")); //NO I18N
        }
        // Null users from the form are skipped, so a getAcknowledgeUser that returns null yields
        // no recipient.
        for (Object user : users == null ? new ArrayList() : users) {
            if (user != null) {
                to.putAll(factory.getUsersAddress((Long) user, "E-Mail")); //NO I18N
            }
        }
        return to;
    }

    /** Links the notification to the record (Notify_&lt;module&gt;) and keeps its recipient. */
    private static void record(Object form, String module, Long notificationId, String address) throws Exception {
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        Row recipient = new Row("Notification_Recipients"); //NO I18N
        recipient.set("NOTIFICATIONID", notificationId); //NO I18N
        recipient.set("RECIPIENT_EMAIL", address); //NO I18N
        dobj.addRow(recipient);
        // The id getter is built from the module: module Solution calls getSolutionID and links
        // through table Notify_Solution with column SOLUTIONID. With no module or no value, only
        // the recipient row is stored.
        Object recordId = module == null ? null : getter(form, "get" + module + "ID"); //NO I18N
        if (recordId != null) {
            Row link = new Row("Notify_" + module); //NO I18N
            link.set(module.toUpperCase() + "ID", recordId); //NO I18N
            link.set("NOTIFICATIONID", notificationId); //NO I18N
            dobj.addRow(link);
        }
        // The recipient row and the link row are added together in one DataObject.
        ResourcesUtil.getInstance().add(dobj);
    }

    /** The text with each $Name replaced by the form's value of Name; unknown names stay. */
    private static String fill(String text, Object form) {
        if (text == null) {
            return null;
        }
        Matcher m = VARIABLE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // The display getter is tried first, so a form's display value wins over the raw one;
            // a name with neither getter stays as its original $Name text.
            Object value = getter(form, "getDisp_" + m.group(1)); //NO I18N
            if (value == null) {
                value = getter(form, "get" + m.group(1)); //NO I18N
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : String.valueOf(value)));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Calls a public no-argument method by name. A missing method gives null quietly; other
     * reflection failures, including exceptions thrown by the getter, are logged at FINE and also
     * give null, so a bad getter never stops template filling.
     */
    private static Object getter(Object form, String name) {
        try {
            return form.getClass().getMethod(name).invoke(form);
        } catch (NoSuchMethodException ex) {
            return null;
        } catch (ReflectiveOperationException ex) {
            LOGGER.log(Level.FINE, "No value of " + name, ex); //NO I18N
            return null;
        }
    }
}
