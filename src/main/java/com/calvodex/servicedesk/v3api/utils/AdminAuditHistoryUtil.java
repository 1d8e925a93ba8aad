/*
 * Records audit rows for changes to administrative settings. Callers build a parameter map with
 * getParamMapForAdminAudit and a list of FieldDiff values, either their own or from
 * getFieldDiffForNonEntities. They then pass both to populateAdminAuditHistory, which turns the
 * diffs into a JSON array and adds one EntityHistory row built by getHistoryRow. For GlobalConfig
 * settings, getJsonForGlobalConfig produces the spec that getFieldDiffForNonEntities reads.
 */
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
     * What an audit row is about: the operation (add, edit, delete), the setting module, the
     * record id and a description (may be null).
     */
    public static Map getParamMapForAdminAudit(String operation, String module, Long recordId, String description) {
        // The keys written here are the ones populateAdminAuditHistory reads back, so renaming one
        // breaks the audit row.
        Map params = new HashMap();
        params.put("operation", operation); //NO I18N
        params.put("module", module); //NO I18N
        params.put("entityId", recordId); //NO I18N
        params.put("description", description); //NO I18N
        return params;
    }

    /**
     * The diff spec of GlobalConfig rows: for each field name its [category, parameter], whose
     * PARAMVALUE is compared.
     */
    public static JSONObject getJsonForGlobalConfig(JSONObject fields) {
        // Example: {"x": ["Cat", "Param"]} becomes {"GlobalConfig": [{"identifiers": {"CATEGORY":
        // "Cat", "PARAMETER": "Param"}, "targets": {"PARAMVALUE": "x"}}]}. Each value must be an
        // array of at least two strings, or getJSONArray or getString throws.
        JSONArray rows = new JSONArray();
        for (String field : fields.keySet()) {
            JSONArray categoryAndParam = fields.getJSONArray(field);
            rows.put(new JSONObject()
                    .put("identifiers", new JSONObject().put("CATEGORY", categoryAndParam.getString(0)).put("PARAMETER", categoryAndParam.getString(1))) //NO I18N
                    .put("targets", new JSONObject().put("PARAMVALUE", field))); //NO I18N
        }
        return new JSONObject().put("GlobalConfig", rows); //NO I18N
    }

    /**
     * The changed fields between two snapshots of rows that are not an API entity. The spec names
     * per table a list of {identifiers: {column: value} picking one row, targets: {column: field
     * name}}; a target whose value differs gives a diff under its field name.
     */
    public static List<FieldDiff> getFieldDiffForNonEntities(DataObject oldDO, DataObject newDO, JSONObject spec) throws DataAccessException {
        List<FieldDiff> diffs = new ArrayList<>();
        for (String table : spec.keySet()) {
            JSONArray rows = spec.getJSONArray(table);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject identifiers = rows.getJSONObject(i).getJSONObject("identifiers"); //NO I18N
                JSONObject targets = rows.getJSONObject(i).getJSONObject("targets"); //NO I18N
                // Both snapshots are searched with the same identifiers, so a row that exists in
                // only one of them yields nulls on the other side.
                Row oldRow = findRow(oldDO, table, identifiers);
                Row newRow = findRow(newDO, table, identifiers);
                for (String column : targets.keySet()) {
                    Object oldValue = oldRow == null ? null : oldRow.get(column);
                    Object newValue = newRow == null ? null : newRow.get(column);
                    // Values are compared as text, so a Long 5 and the string "5" count as equal,
                    // and a missing row counts the same as a null column.
                    if (!String.valueOf(oldValue).equals(String.valueOf(newValue))) {
                        diffs.add(new FieldDiff(targets.getString(column), oldValue, newValue));
                    }
                }
            }
        }
        return diffs;
    }

    /**
     * Returns the first row, in the data object's order, whose identifier columns all match as
     * text. Empty identifiers match the first row, and a null data object or one without the table
     * gives null.
     */
    private static Row findRow(DataObject dobj, String table, JSONObject identifiers) throws DataAccessException {
        if (dobj == null || !dobj.containsTable(table)) {
            return null;
        }
        for (Iterator it = dobj.getRows(table); it.hasNext();) {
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
     * The params name the module, entityId and operation; for an add or delete the record's
     * previousValue and currentValue, when given, are recorded as its diff.
     */
    public void populateAdminAuditHistory(List<FieldDiff> diffs, Long operatorId, Map params) throws DataAccessException {
        JSONArray diffJSON = new JSONArray();
        for (FieldDiff diff : diffs) {
            diffJSON.put(new JSONObject().put("field", diff.getFieldOrColName()).put("previous_value", diff.getOldValue()).put("current_value", diff.getNewValue())); //NO I18N
        }
        // The fallback entry carries no "field" key, and it is added only when there are no field
        // diffs.
        if (diffs.isEmpty() && (params.containsKey("previousValue") || params.containsKey("currentValue"))) { //NO I18N
            diffJSON.put(new JSONObject().put("previous_value", params.get("previousValue")).put("current_value", params.get("currentValue"))); //NO I18N
        }
        // A history row is written even when the diff array is empty.
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        historyDO.addRow(getHistoryRow("EntityHistory", params.get("module"), params.get("entityId"), params.get("operation"), operatorId, params.get("description"), diffJSON)); //NO I18N
        DataAccessUtil.getInstance().add(historyDO);
    }

    /**
     * A new row of the history table (as EntityHistory: not yet written): the operation on the
     * module's record by the operator (null: the current user), now, with its changes.
     */
    public Row getHistoryRow(String table, Object module, Object recordId, Object operation, Long operatorId, Object description, JSONArray diff) {
        Row row = new Row(table);
        row.set("ENTITYNAME", module); //NO I18N
        row.set("RECORDID", recordId); //NO I18N
        row.set("OPERATION", operation); //NO I18N
        // A null operator is replaced by the user of the current call.
        row.set("OPERATORID", operatorId != null ? operatorId : ServiceDeskUtil.getInstance().getUserId()); //NO I18N
        row.set("OPERATIONTIME", System.currentTimeMillis()); //NO I18N
        row.set("DESCRIPTION", description); //NO I18N
        // The diff is stored as JSON text, not as structured columns.
        row.set("DIFF", diff.toString()); //NO I18N
        return row;
    }
}
