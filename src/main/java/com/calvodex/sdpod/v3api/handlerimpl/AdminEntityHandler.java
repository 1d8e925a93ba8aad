/*
 * Adds a system-log entry to each write of a cached setup entity. The history step of
 * DefaultEntityHandler runs first and yields the changed fields. Their names, the operation, and
 * the record's id and name are then gathered by getSysLogInfo and written with populateSystemLog.
 * Subclasses can reshape the logged details by overriding getSysLogInfo.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The handler of an entity of the help desk's setup (such as categories, subcategories and items),
 * whose table is cached. Each add, edit and delete of a setup record is written to the system log.
 */
public class AdminEntityHandler extends CachedEntityHandler {

    public AdminEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // The entity history is written first, and its changed fields, present only for an edit,
        // feed the log.
        List<FieldDiff> diffs = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        // Only "add" and "edit" are told apart; every other operation name maps to DELETE.
        EntityOperation op = "add".equals(operation) ? EntityOperation.ADD : "edit".equals(operation) ? EntityOperation.UPDATE : EntityOperation.DELETE; //NO I18N
        // The map is keyed by field name in diff order; a repeated name keeps the later diff in
        // the first one's place.
        Map<String, FieldDiff> diffMap = new LinkedHashMap<>();
        for (FieldDiff diff : diffs) {
            diffMap.put(diff.getFieldOrColName(), diff);
        }
        // The new record describes an add or edit, and the old one describes a delete, where
        // newBean is null.
        HashMap<String, String> sysLogInfo = getSysLogInfo(newBean != null ? newBean : oldBean, op, diffMap);
        // Module and sub module are read from the same map that becomes the JSON text.
        // getSysLogInfo puts no "sub_module", so that argument is null unless a subclass adds one.
        // The last argument is 1, 2 or 3 for add, update and delete.
        ServiceDeskUtil.getInstance().populateSystemLog(sysLogInfo.get("module"), sysLogInfo.get("sub_module"), new JSONObject(sysLogInfo).toString(), null, 2, //NO I18N
                op == EntityOperation.ADD ? 1 : op == EntityOperation.UPDATE ? 2 : 3);
        return diffs;
    }

    /**
     * What the system log records of a write: the module (the entity), the operation, the
     * record's id and name and, for an edit, the changed fields.
     */
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation op, Map<String, FieldDiff> fieldDiff) {
        HashMap<String, String> info = new LinkedHashMap<>();
        info.put("module", entity.getName()); //NO I18N
        // UPDATE, for example, gives "update".
        info.put("operation", op.name().toLowerCase()); //NO I18N
        if (resultJSON != null) {
            info.put("id", String.valueOf(resultJSON.getId())); //NO I18N
            // A record without a name gives a null name.
            info.put("name", resultJSON.optString("name", null)); //NO I18N
        }
        if (fieldDiff != null && !fieldDiff.isEmpty()) {
            // The names are comma-joined in diff order, such as "status,priority".
            info.put("changed_fields", String.join(",", fieldDiff.keySet())); //NO I18N
        }
        return info;
    }
}
