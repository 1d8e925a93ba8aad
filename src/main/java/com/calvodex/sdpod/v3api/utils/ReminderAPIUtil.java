/*
 * Builds the web link of the record a reminder belongs to, from the entity's plural name and the
 * ENTITYID stored on the reminder's TaskTable row.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Reminders (TaskTable rows: the text, when, and the module record they are set on).
 */
public class ReminderAPIUtil {

    private static final ReminderAPIUtil INSTANCE = new ReminderAPIUtil();

    public static ReminderAPIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The web link of the record the reminder is set on (of the module's records when the
     * reminder is null or on no record); "" for an entity that is not a module.
     */
    public String getParentLink(String entityName, Long reminderId) throws DataAccessException {
        Entity entity = entityName == null ? null : Entity.getByName(entityName);
        // An unknown entity name, or an entity with no plural name, gives an empty string instead
        // of a link.
        if (entity == null || entity.getPluralName() == null) {
            return ""; //NO I18N
        }
        String link = ServiceDeskUtil.getWebURL() + "/ui/" + entity.getPluralName(); //NO I18N
        Object recordId = reminderId == null ? null
                : DBUtilities.getInstance().getResultObject("TaskTable", new Criteria(Column.getColumn("TaskTable", "TASKID"), reminderId, 0), "ENTITYID"); //NO I18N
        // Example: plural requests and record 42 give the web URL plus
        // /ui/requests?mode=detail&entity_id=42; with no reminder id or no row, the link to the
        // list alone.
        return recordId == null ? link : link + "?mode=detail&entity_id=" + recordId; //NO I18N
    }
}
