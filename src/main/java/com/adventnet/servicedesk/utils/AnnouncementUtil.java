/*
 * Decides which announcement ids a requester may view right now, builds JSON summaries of
 * announcements, writes system-log entries for announcement changes, and mails an announcement to
 * a list of addresses. The viewability check queries the Announcement table, joining user-group
 * mappings when the user belongs to groups, and keeps only rows whose date window covers the
 * current time. When the thread-local flag for a search across all portals is set, it then adds
 * back ids that belong to portals where the current user is a technician. Mailing joins the
 * addresses into one comma-separated string, loads the announcement notification template and
 * fills its variables from a JSON object before sending. All callers share one lazily created
 * instance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnouncementUtil {

    private final Logger logger = Logger.getLogger(AnnouncementUtil.class.getName());

    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static AnnouncementUtil announceutil = null;

    public static AnnouncementUtil getInstance() {
        if (announceutil == null) {
            announceutil = new AnnouncementUtil();
        }
        return announceutil;

    }

    /**
     * Mutates the caller's list and also returns it, or returns null if any step throws. The list
     * is deduplicated, then narrowed to public announcements visible to userId whose date window
     * contains now, accepting at most count of them.
     */
    public ArrayList getViewableAnnounceIdsForRequester(ArrayList<Long> announceIds, int count, Long userId) {
        Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            // The LinkedHashSet keeps each id's first position, and the list is refilled in place
            // so the caller's reference sees the result; for example [5,3,5] becomes [5,3].
            LinkedHashSet<Long> announceSet = new LinkedHashSet<Long>(announceIds);
            announceIds.removeAll(announceIds);
            announceIds.addAll(announceSet);
            logger.log(Level.INFO, "Getting viewableAnnounceIds from {0}", announceIds);
            // c1 limits rows to the requested ids, c2 requires a public announcement, and c3
            // requires one with no user-group restriction.
            SelectQuery squery1 = new SelectQueryImpl(Table.getTable("Announcement"));
            // comparator codes: 8 = IN, 0 = EQUAL
            Criteria c1 = new Criteria(new Column("Announcement", "ANNOUNCEID"), announceIds.toArray(), 8);
            squery1.addSelectColumn(Column.getColumn("Announcement", "ANNOUNCEID"));
            squery1.addSelectColumn(Column.getColumn("Announcement", "DATE_FROM"));
            squery1.addSelectColumn(Column.getColumn("Announcement", "DATE_TO"));
            squery1.addSelectColumn(Column.getColumn("Announcement", "ISPUBLIC"));
            squery1.addSelectColumn(Column.getColumn("Announcement", "HAS_USER_GROUP"));
            Criteria c2 = new Criteria(new Column("Announcement", "ISPUBLIC"), true, 0);
            Criteria c3 = new Criteria(new Column("Announcement", "HAS_USER_GROUP"), false, 0);
            ArrayList<Long> validUserGroups = new ArrayList<Long>();
            // Group membership is looked up only when the SCP license check is false; otherwise
            // the list stays empty and only announcements without user groups can qualify.
            if (!ServiceDeskUtil.getInstance().isSCPLicense()) {
                validUserGroups = UserGroupUtil.getInstance().getUserGroupsForUser(userId);
            }
            if (!validUserGroups.isEmpty()) {
                Object[] validUG = validUserGroups.toArray();
                if (validUG.length != 0) {
                    Criteria c4 = new Criteria(new Column("Announcement", "ANNOUNCEID"), new Column("AnnouncementUGMapping", "ANNOUNCEID"), 0);
                    // join type 1 = left join
                    squery1.addJoin(new Join("Announcement", "AnnouncementUGMapping", c4, 1));
                    squery1.addSelectColumn(Column.getColumn("AnnouncementUGMapping", "MAPPINGID"));
                    squery1.addSelectColumn(Column.getColumn("AnnouncementUGMapping", "ANNOUNCEID"));
                    squery1.addSelectColumn(Column.getColumn("AnnouncementUGMapping", "USERGROUPID"));
                    Criteria c5 = new Criteria(new Column("AnnouncementUGMapping", "USERGROUPID"), validUG, 8);
                    // For non-MSP licenses an announcement qualifies if it has no user groups or
                    // is mapped to one of the user's groups; for MSP licenses it must be mapped to
                    // one of the user's groups.
                    if (!ServiceDeskUtil.getInstance().isMSPLicense()) {
                        squery1.setCriteria(c1.and(c2.and(c3.or(c5))));
                    } else {
                        squery1.setCriteria(c1.and(c2.and(c5)));
                    }
                }
            } else {
                squery1.setCriteria(c1.and(c2.and(c3)));
            }
            ArrayList validList = new ArrayList();
            DataObject d1 = DataAccessUtil.getInstance().get(squery1);
            long currTime = System.currentTimeMillis();
            Date today = new Date(currTime);
            int returncount = 0;
            if (d1.containsTable("Announcement")) {
                Iterator it = d1.getRows("Announcement");
                // Scanning stops once count ids have been accepted, so a count of 0 accepts
                // nothing and later empties the list.
                while (it.hasNext() && returncount < count) {
                    Row r = (Row) it.next();
                    Long from = (Long) r.get("DATE_FROM");
                    Long to = (Long) r.get("DATE_TO");
                    // A result of 0 or less means the start is at or before now; a DATE_TO of 0 or
                    // less means there is no end date, so lesser_than_to is computed only for
                    // positive values. Example with now=5000 and from=1000: to=0 is accepted,
                    // to=8000 is accepted, and to=3000 compares as -1 and is rejected.
                    int greater_than_from = new Date(from).compareTo(today);
                    int lesser_than_to = -1;
                    if (to > 0) {
                        lesser_than_to = new Date(to).compareTo(today);
                    }
                    if (greater_than_from <= 0 && (to <= 0 || lesser_than_to >= 0)) {
                        validList.add(r.get("ANNOUNCEID"));
                        returncount++;
                    }
                }
            }
            // retainAll keeps the deduplicated input order among the accepted ids, not the order
            // in which the query returned the rows.
            announceIds.retainAll(validList);
            // For a search across all portals, the thread's helpdesk id is switched to each
            // accessible portal to test whether the current user from HdServiceDeskUtil (not
            // userId) is a technician there. The original helpdesk id is then restored, and any
            // input id not yet kept is appended if its owning portal is in that set; these ids
            // skip the date and group checks.
            if (MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal") != null) {
                ArrayList<Long> accessibleTechPortals = new ArrayList();
                for (Long portalId : MDHSettings.getInstance().getAccessiblePortals().keySet()) {
                    MDHThreadLocal.setHelpdeskId(portalId);
                    if (MDHUsers.getInstance().isPortalTechnician(HdServiceDeskUtil.getInstance().getUserId())) {
                        accessibleTechPortals.add(portalId);
                    }
                }
                MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
                for (Long announceId : announceSet) {
                    Long portalId = MDHSettings.getInstance().getHelpdeskId(announceId);
                    if (!announceIds.contains(announceId) && portalId != null && accessibleTechPortals.contains(portalId)){
                        announceIds.add(announceId);
                    }
                }
            }
            return announceIds;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while getting Viewable Announcement Ids", e);
        }
        finally{
            // Restores the caller's helpdesk id even when an exception leaves the portal loop
            // early, so later code on this thread does not run under another portal.
            MDHThreadLocal.setHelpdeskId(oldHelpdeskId); 
        }
        return null;
    }

    /**
     * Returns a JSONObject with an entry keyed "key" plus the id for each requested id that
     * exists; missing ids are skipped, and null is returned when no row matches or on error. When
     * trimmed is true the description is shortened and the dates are left out; otherwise the full
     * message and both dates are included, formatted for the current user with "N/A" as the
     * fallback.
     */
    public JSONObject getAnnouncementDetails(ArrayList announceIds, boolean trimmed) {
        logger.log(Level.INFO, "Getting announcement details..");
        try {
            JSONObject returnobj = new JSONObject();
            SelectQuery squery = new SelectQueryImpl(Table.getTable("Announcement"));
            squery.addSelectColumn(Column.getColumn("Announcement", "ANNOUNCEID"));
            squery.addSelectColumn(Column.getColumn("Announcement", "TITLE"));
            squery.addSelectColumn(Column.getColumn("Announcement", "MESSAGE"));
            squery.addSelectColumn(Column.getColumn("Announcement", "HELPDESKID"));
            if (!trimmed) {
                squery.addSelectColumn(Column.getColumn("Announcement", "DATE_FROM"));
                squery.addSelectColumn(Column.getColumn("Announcement", "DATE_TO"));
            }
            Criteria c = new Criteria(new Column("Announcement", "ANNOUNCEID"), announceIds.toArray(), 8);
            squery.setCriteria(c);
            DataObject annDob = DataAccessUtil.getInstance().get(squery);
            if (!annDob.containsTable("Announcement")) {
                return null;
            }
            for (int i = 0; i < announceIds.size(); i++) {
                // Each requested id is looked up in the fetched rows, so ids that match no row
                // produce no entry.
                Row announcementDetailsRow = annDob.getRow("Announcement", new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), announceIds.get(i), 0));
                if (announcementDetailsRow != null) {
                    JSONObject obj = new JSONObject();
                    Long current_id = (Long) announcementDetailsRow.get("ANNOUNCEID");
                    obj.put("id", current_id);
                    obj.put("title", announcementDetailsRow.get("TITLE"));
                    Long helpdeskid = (Long) announcementDetailsRow.get("HELPDESKID");
                    obj.put("helpdeskid", helpdeskid);
                    // In a search across all portals the id is stored as a string, and a portal
                    // object holding the helpdesk id and its name is added.
                    if (MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal") != null) {
                        obj.put("id", String.valueOf(current_id));
                        JSONObject portalDetails = new JSONObject();
                        portalDetails.put("id", announcementDetailsRow.get("HELPDESKID"));
                        portalDetails.put("name", MDHSettings.getInstance().getAllHelpdeskNames().get((Long) announcementDetailsRow.get("HELPDESKID")));
                        obj.put("portal", portalDetails);
                    }
                    if (trimmed) {
                        String trimmsg = StringUtil.getInstance().getUnHTMLTrimmedString((String) announcementDetailsRow.get("MESSAGE"), 200);
                        // Caps the text from getUnHTMLTrimmedString: a 250-character result
                        // becomes its first 200 characters followed by "...".
                        if (trimmsg.length() > 200) {
                            trimmsg = trimmsg.substring(0, 200) + "...";
                        }
                        obj.put("description", trimmsg);
                    } else {
                        obj.put("description", announcementDetailsRow.get("MESSAGE"));
                        Long from = (Long) announcementDetailsRow.get("DATE_FROM");
                        String formattedfrom = SDUtil.getDateAsString(HdServiceDeskUtil.getInstance().getUserId(), from, "N/A");
                        obj.put("from", formattedfrom);
                        Long to = (Long) announcementDetailsRow.get("DATE_TO");
                        String formattedto = SDUtil.getDateAsString(HdServiceDeskUtil.getInstance().getUserId(), to, "N/A");
                        obj.put("to", formattedto);
                    }
                    returnobj.put("key" + current_id.toString(), obj);
                }
            }
            return returnobj;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occured while getting annpuncement details as json", e);
        }
        return null;
    }

    /**
     * Builds one message covering every Announcement row in annDO and writes it under
     * "Home"/"Announcements"; nothing is logged when annDO is null or has no Announcement table.
     * "bulkDelete" writes one header and separates entries with blank lines, while the other
     * operations add a line per row. An operation other than "add", "edit", "delete" or
     * "bulkDelete" leaves actionId null.
     */
    public void addSystemLogMsg(DataObject annDO, String operation) throws Exception {
        StringBuffer sysLogMsg = new StringBuffer();
        String showRequester = null;
        Integer actionId = null;
        // action ids: 1 = add, 2 = update, 3 = delete
        if (annDO != null && annDO.containsTable("Announcement")) {
            Iterator annItr = annDO.getRows("Announcement");
            if (operation.equals("bulkDelete") && annItr.hasNext()) {
                sysLogMsg.append("Announcements Deleted successfully\n\n");
                actionId = 3;
            }
            while (annItr.hasNext()) {
                Row annRow = (Row) annItr.next();
                Long announceid = (Long) annRow.get("ANNOUNCEID");
                String title = (String) annRow.get("TITLE");
                Long dateFrom = (Long) annRow.get("DATE_FROM");
                Long dateTo = (Long) annRow.get("DATE_TO");
                Boolean show_to_requester = (Boolean) annRow.get("ISPUBLIC");
                String date_from = ServiceDeskUtil.getDateAsString(dateFrom, "N/A");
                String date_to = ServiceDeskUtil.getDateAsString(dateTo, "N/A");
                if (operation.equals("add")) {
                    sysLogMsg.append("New Announcement '" + title + "' added successfully \n");
                    actionId = 1;
                } else if (operation.equals("edit")) {
                    sysLogMsg.append("Announcement '" + title + "' updated successfully \n");
                    actionId = 2;
                } else if (operation.equals("delete")) {
                    sysLogMsg.append("Announcement '" + title + "' deleted successfully \n");
                    actionId = 3;
                }
                // ISPUBLIC is shown in the log as "Yes" or "No".
                showRequester = show_to_requester ? "Yes" : "No";
                sysLogMsg.append("Announcement Id: " + announceid + "\nTitle: " + title + "\n");
                sysLogMsg.append("From: " + date_from + "\nTo: " + date_to + "\nShow to Requester: " + showRequester);
                if (operation.equals("bulkDelete")) {
                    sysLogMsg.append("\n\n");
                }
            }
            ServiceDeskUtil.getInstance().populateSystemLog("Home", "Announcements", sysLogMsg.toString(), null, 2, actionId);

        }
    }

    /**
     * Joins the given e-mail ids with commas and sends the announcement to them.
     */
    public void mailUser(JSONArray emailID, JSONObject resp) throws Exception {
        if (emailID != null) {
            String emailArr = emailID.toString();
            // Nothing is sent for a null or empty array.
            if (emailArr != null && !"".equals(emailArr) && emailID.length() > 0) {
                // Joins the addresses in order with commas, so ["p","q"] becomes "p,q".
                emailArr = emailID.getString(0);
                int size = emailID.length();
                for (int i = 1; i < size; i++) {
                    emailArr = emailArr + ",";
                    emailArr = emailArr + emailID.getString(i);
                }
                // A failure while sending is logged and not rethrown, so the caller is not told
                // that the mail failed.
                try {
                    sendAnnouncementAsMail(resp, emailArr);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception during sending mail to user");
                }
            }
        }

    }

    /**
     * Uses the SUBJECT column of the "Announcement_Notify" template as the mail title and its
     * CONTENT column as the body, held in the variable named subject. Both are filled from
     * annResult, and the mail goes out as HTML with relative URLs made absolute when HTML
     * notifications are enabled, otherwise as plain text.
     */
    private void sendAnnouncementAsMail(JSONObject annResult, String toAddress) throws Exception {
        NotificationUtil nUtil = NotificationUtil.getInstance();

        String notType = "Announcement_Notify";
        DataObject notDO = nUtil.getNotificationDetails(notType);
        Row notRow = notDO.getRow("NotificationContent");
        String type = "E-Mail";
        String titleM = (String) notRow.get("SUBJECT");
        String subject = (String) notRow.get("CONTENT");
        // replace the notification variables with values from the json object
        titleM = getReplacedString(titleM, annResult, NotificationUtil.getReplaceListForAnnouncement());
        subject = getReplacedString(subject, annResult, NotificationUtil.getReplaceListForAnnouncement());

        if(HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
            subject = nUtil.relativeToAbsoluteURL(subject);
            NotificationFactory.getInstance().sendMailNotification(toAddress, titleM, subject, null, "text/html");
        }else{
            NotificationFactory.getInstance().sendMailNotification(toAddress, titleM, subject, null);
        }


    }

    /**
     * Each list entry is a String array of JSON key, value type and placeholder. The value depends
     * on the type: a JSON null becomes "-", "datetime" takes the object's display_value, "String"
     * is used as is, "JSONObject" takes its "name", and "JSONArray" becomes its names joined by
     * commas. A key missing from annResult makes get throw.
     */
    private String getReplacedString(String msg, JSONObject annResult, ArrayList list) throws Exception {
        int size = list.size();
        String value = null;
        for (int i = 0; i < size; i++) {
            String[] curItem = (String[]) list.get(i);
            String keyName = curItem[0];
            String type = curItem[1];
            String toBeReplaced = curItem[2];
            Object jsonVal = annResult.get(keyName);
            if (jsonVal == JSONObject.NULL) {
                value = "-";
            } else if (type.equals("datetime")) {
                value = (((JSONObject) jsonVal).get("display_value")).toString();
            } else if (type.equals("String")) {
                value = (String) jsonVal;
            } else if (type.equals("JSONObject")) {
                value = ((JSONObject) jsonVal).getString("name");
            } else if (type.equals("JSONArray")) {
                value = convertJsonArrtoStr((JSONArray) jsonVal);
            }
            msg = StringUtil.getInstance().replaceNotificationVariable(msg, value, toBeReplaced);
        }
        return msg;
    }

    /**
     * Joins the "name" values of the array's objects with commas; returns "-" when there are none.
     */
    public String convertJsonArrtoStr(JSONArray list) throws Exception {
        String result = "";
        int length = list.length();
        for (int i = 0; i < length; i++) {
            JSONObject temp = list.getJSONObject(i);
            String name = temp.getString("name");
            result = result + name;
            // The comma goes only between elements, so [{"name":"A"},{"name":"B"}] gives "A,B";
            // names that are all blank give "-".
            if (i + 1 != length) {
                result = result + ",";
            }
        }
        if (result.trim().length() == 0) {
            result = "-";
        }
        return result;
    }
}
