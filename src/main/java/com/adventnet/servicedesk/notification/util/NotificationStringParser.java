/*
 * Fills notification templates. The subject or content of a NotificationContent row is looked up
 * by notification type, then getNotificationString scans the text for $Name tokens. Each name
 * listed in VARIABLES is replaced with the value of its table and column in the given DataObject,
 * and date entries are formatted with DATE_PATTERN. Template lookup and filling share no state.
 * VARIABLES is filled once in the static block and only read afterwards, and the single instance
 * is reached through getInstance.
 */
package com.adventnet.servicedesk.notification.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Notification templates (NotificationContent rows by type) and their variables: a template
 * names a variable as $Name, filled from the rows that NotificationFactory.getSelectQuery reads.
 */
public class NotificationStringParser {

    private static final NotificationStringParser INSTANCE = new NotificationStringParser();

    /**
     * Matches $ followed by letters only, so in "$Due_By" the token is $Due and "_By" stays as
     * text; a digit or underscore ends the name.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z]+)"); //NO I18N

    private static final String DATE_PATTERN = "dd-MMM-yyyy HH:mm"; //NO I18N

    /** Variable name to {table, column}; a third element marks a date. */
    private static final Map<String, String[]> VARIABLES = new HashMap<>();

    static {
        VARIABLES.put("RequestId", new String[]{"WorkOrder", "WORKORDERID"}); //NO I18N
        VARIABLES.put("Title", new String[]{"WorkOrder", "TITLE"}); //NO I18N
        VARIABLES.put("Description", new String[]{"WorkOrder", "DESCRIPTION"}); //NO I18N
        VARIABLES.put("CreatedById", new String[]{"WorkOrder", "CREATEDBYID"}); //NO I18N
        VARIABLES.put("OBOUserId", new String[]{"WorkOrder", "OBOID"}); //NO I18N
        VARIABLES.put("IsCatalogTemplate", new String[]{"WorkOrder", "IS_CATALOG_TEMPLATE"}); //NO I18N
        // DueByTime carries the third "date" element, so getParsedString formats its value as a
        // date instead of printing the raw value.
        VARIABLES.put("DueByTime", new String[]{"WorkOrder", "DUEBYTIME", "date"}); //NO I18N
        VARIABLES.put("Status", new String[]{"StatusDefinition", "STATUSNAME"}); //NO I18N
        VARIABLES.put("Category", new String[]{"CategoryDefinition", "CATEGORYNAME"}); //NO I18N
        VARIABLES.put("SubCategory", new String[]{"SubCategoryDefinition", "NAME"}); //NO I18N
        VARIABLES.put("Item", new String[]{"ItemDefinition", "NAME"}); //NO I18N
        // Requester and Technician read the same table and column, so within one DataObject both
        // take the first SDUser FIRSTNAME value.
        VARIABLES.put("Requester", new String[]{"SDUser", "FIRSTNAME"}); //NO I18N
        VARIABLES.put("Technician", new String[]{"SDUser", "FIRSTNAME"}); //NO I18N
        // The leave entries read TechUnavailability, so they are filled only when the caller's
        // rows include that table; otherwise they become empty text.
        VARIABLES.put("LeaveFrom", new String[]{"TechUnavailability", "FROMDATE", "date"}); //NO I18N
        VARIABLES.put("LeaveTo", new String[]{"TechUnavailability", "TODATE", "date"}); //NO I18N
        VARIABLES.put("LeaveComments", new String[]{"TechUnavailability", "COMMENTS"}); //NO I18N
    }

    public static NotificationStringParser getInstance() {
        return INSTANCE;
    }

    /** The subject of the template of this type, or null when there is none. */
    public String getSubjectConfiguration(String notificationType) throws Exception {
        return getTemplateValue(notificationType, "SUBJECT"); //NO I18N
    }

    /** The content of the template of this type, or null when there is none. */
    public String getContentConfiguration(String notificationType) throws Exception {
        return getTemplateValue(notificationType, "CONTENT"); //NO I18N
    }

    /**
     * Reads the NotificationContent rows whose NOTIFICATIONTYPE matches the type and returns the
     * named column of the first one; when no row is found the result is null, so callers must
     * handle a missing template.
     */
    private String getTemplateValue(String notificationType, String column) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().get("NotificationContent", //NO I18N
                new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0)); //NO I18N
        Row row = dobj.getRow("NotificationContent"); //NO I18N
        return row == null ? null : (String) row.get(column);
    }

    /** The text with each known $Name variable replaced by its value in the rows; null stays null. */
    public String getNotificationString(DataObject dataObject, String text) throws Exception {
        if (text == null) {
            return null;
        }
        Matcher m = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        // Matches are replaced in order. A $Name not in VARIABLES is put back unchanged (m.group()
        // is the whole token), so "$Foo $Title" becomes "$Foo " followed by the title.
        while (m.find()) {
            String value = VARIABLES.containsKey(m.group(1)) ? getParsedString(dataObject, m.group(1)) : m.group();
            // quoteReplacement stops a $ or backslash inside a value from being read as a group
            // reference by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        // Copies the text after the last match; without it, anything past the final variable would
        // be lost.
        m.appendTail(sb);
        return sb.toString();
    }

    /** The value of the variable in the rows as text; "" when the rows do not hold it. */
    public String getParsedString(DataObject dataObject, String variable) throws Exception {
        String[] col = VARIABLES.get(variable);
        // An unknown name, a null DataObject or rows lacking the variable's table all give empty
        // text rather than an exception.
        if (col == null || dataObject == null || !dataObject.containsTable(col[0])) {
            return "";
        }
        Object value = dataObject.getFirstValue(col[0], col[1]);
        // Only date entries have a third element; their value goes to
        // NotificationFactory.formateDate with DATE_PATTERN.
        if (col.length > 2) {
            return NotificationFactory.formateDate((Long) value, DATE_PATTERN);
        }
        // Other values go through String.valueOf, so a WORKORDERID of 42 becomes "42"; a null cell
        // becomes empty text.
        return value == null ? "" : String.valueOf(value);
    }
}
