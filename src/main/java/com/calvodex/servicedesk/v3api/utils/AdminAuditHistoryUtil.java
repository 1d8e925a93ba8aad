package com.calvodex.servicedesk.v3api.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;

/**
 * The audit of administrative settings: one EntityHistory row per change of a setting record,
 * with the changed fields as its DIFF.
 */
public class AdminAuditHistoryUtil {

    private static final AdminAuditHistoryUtil INSTANCE = new AdminAuditHistoryUtil();

    private AdminAuditHistoryUtil() {
    }

    public static AdminAuditHistoryUtil getInstance() {
        return INSTANCE;
    }

    /**
     * What an audit row is about: the operation (add, edit, delete), the setting entity, the
     * record id and a description (may be null).
     */
    public static Map getParamMapForAdminAudit(String operation, String entity, Long recordId, String description) {
        Map params = new HashMap();
        params.put("operation", operation); //NO I18N
        params.put("entity", entity); //NO I18N
        params.put("id", recordId); //NO I18N
        params.put("description", description); //NO I18N
        return params;
    }

    /**
     * The changes between the rows of two data objects of settings that are not API entities. The
     * mapping names, per table, the rows to compare ({"identifiers": {column: value}}) and their
     * columns with the field name each is audited under ({"targets": {column: field}}).
     */
    public static List<FieldDiff> getFieldDiffForNonEntities(DataObject oldDO, DataObject newDO, JSONObject mapping) throws DataAccessException {
        List<FieldDiff> diffs = new ArrayList<>();
        for (String table : mapping.keySet()) {
            JSONArray entries = mapping.getJSONArray(table);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject identifiers = entries.getJSONObject(i).getJSONObject("identifiers"); //NO I18N
                JSONObject targets = entries.getJSONObject(i).getJSONObject("targets"); //NO I18N
                Row oldRow = findRow(oldDO, table, identifiers);
                Row newRow = findRow(newDO, table, identifiers);
                for (String column : targets.keySet()) {
                    Object oldValue = oldRow == null ? null : oldRow.get(column);
                    Object newValue = newRow == null ? null : newRow.get(column);
                    if (!String.valueOf(oldValue).equals(String.valueOf(newValue))) {
                        diffs.add(new FieldDiff(targets.getString(column), oldValue, newValue));
                    }
                }
            }
        }
        return diffs;
    }

    private static Row findRow(DataObject dobj, String table, JSONObject identifiers) throws DataAccessException {
        if (dobj == null || !dobj.containsTable(table)) {
            return null;
        }
        Iterator it = dobj.getRows(table);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            boolean matches = true;
            for (String column : identifiers.keySet()) {
                matches &= identifiers.get(column).toString().equals(String.valueOf(row.get(column)));
            }
            if (matches) {
                return row;
            }
        }
        return null;
    }

    /**
     * Writes the audit row of the changed fields, done by the operator (null: the current user).
     */
    public void populateAdminAuditHistory(List<FieldDiff> diffs, Long operatorId, Map params) throws DataAccessException {
        JSONArray diffJSON = new JSONArray();
        for (FieldDiff diff : diffs) {
            diffJSON.put(new JSONObject().put("field", diff.getFieldOrColName()).put("previous_value", diff.getOldValue()).put("current_value", diff.getNewValue())); //NO I18N
        }
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("EntityHistory"); //NO I18N
        row.set("ENTITYNAME", params.get("entity")); //NO I18N
        row.set("RECORDID", params.get("id")); //NO I18N
        row.set("OPERATION", params.get("operation")); //NO I18N
        row.set("OPERATORID", operatorId != null ? operatorId : ServiceDeskUtil.getInstance().getUserId()); //NO I18N
        row.set("OPERATIONTIME", System.currentTimeMillis()); //NO I18N
        row.set("DESCRIPTION", params.get("description")); //NO I18N
        row.set("DIFF", diffJSON.toString()); //NO I18N
        historyDO.addRow(row);
        DataAccessUtil.getInstance().add(historyDO);
    }
}
