package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Adds to the data object the admin audit row (EntityHistory) of a change of the settings of
     * the module kept in its rows of the table: the operation, by the current user, now; the
     * record is the first row's key column. The request the change came with is not recorded.
     * The row is written with the data object.
     */
    public DataObject addDetailsToAdminAuditHistory(Map<String, Object> request, DataObject dobj, String operation, String module, String tableName,
            String keyColumn, Object description) throws Exception {
        Row audit = new Row("EntityHistory"); //NO I18N
        audit.set("ENTITYNAME", module); //NO I18N
        audit.set("RECORDID", dobj.containsTable(tableName) ? dobj.getFirstValue(tableName, keyColumn) : 0L); //NO I18N
        audit.set("OPERATION", operation); //NO I18N
        audit.set("OPERATORID", ServiceDeskUtil.getInstance().getUserId()); //NO I18N
        audit.set("OPERATIONTIME", System.currentTimeMillis()); //NO I18N
        audit.set("DESCRIPTION", description == null ? null : description.toString()); //NO I18N
        audit.set("DIFF", "[]"); //NO I18N
        dobj.addRow(audit);
        return dobj;
    }

    /**
     * Puts into the audit row of the data object the changed values of the table's rows: per
     * changed column {field, previous_value, current_value}, the field being the row's key column
     * value (keyValueAsField) or the column's name.
     */
    public DataObject addDiffToAdminAuditHistoryDiff(DataObject dobj, String operation, String tableName, String keyColumn, boolean keyValueAsField) throws Exception {
        JSONArray diff = new JSONArray();
        for (Iterator it = dobj.containsTable(tableName) ? dobj.getRows(tableName) : Collections.emptyIterator(); it.hasNext();) {
            Row row = (Row) it.next();
            for (String column : row.getColumns()) {
                Object previous = row.getOriginalValue(column);
                Object current = row.get(column);
                if (!Objects.equals(String.valueOf(previous), String.valueOf(current))) {
                    diff.put(new JSONObject().put("field", keyValueAsField ? row.get(keyColumn) : column) //NO I18N
                            .put("previous_value", previous == null ? JSONObject.NULL : previous) //NO I18N
                            .put("current_value", current == null ? JSONObject.NULL : current)); //NO I18N
                }
            }
        }
        Row audit = dobj.getRow("EntityHistory"); //NO I18N
        if (audit != null) {
            audit.set("DIFF", diff.toString()); //NO I18N
        }
        return dobj;
    }
}
