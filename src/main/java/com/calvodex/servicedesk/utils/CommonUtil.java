package com.calvodex.servicedesk.utils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Adds to the DataObject the admin audit entry of the settings it writes: an EntityHistory row
     * of the module (ENTITYNAME) for the first row of the table (its primary key column as
     * RECORDID), by the current user, with the client's address and user agent (request keys IP
     * and useragent; description when given instead). The row is written with the DataObject.
     */
    public DataObject addDetailsToAdminAuditHistory(Map<String, Object> request, DataObject dobj, String operation, String module, String tableName, String pkColumn, Object description) throws DataAccessException {
        Row row = new Row("EntityHistory"); //NO I18N
        row.set("ENTITYNAME", module); //NO I18N
        row.set("RECORDID", dobj.getFirstRow(tableName).get(pkColumn)); //NO I18N
        row.set("OPERATION", operation); //NO I18N
        row.set("OPERATORID", ServiceDeskUtil.getInstance().getUserId()); //NO I18N
        row.set("OPERATIONTIME", System.currentTimeMillis()); //NO I18N
        row.set("DESCRIPTION", description != null ? description.toString() //NO I18N
                : request == null ? null : "IP: " + request.get("IP") + ", User agent: " + request.get("useragent")); //NO I18N
        row.set("DIFF", "[]"); //NO I18N
        dobj.addRow(row);
        return dobj;
    }

    /**
     * Records in the audit entry added by addDetailsToAdminAuditHistory the changes pending on the
     * table's rows: for each updated row, each changed column as {field, previous_value,
     * current_value}, the field named by the row's labelColumn value and the column; with
     * withNewRows, the rows being inserted too (no previous value).
     */
    public DataObject addDiffToAdminAuditHistoryDiff(DataObject dobj, String operation, String tableName, String labelColumn, boolean withNewRows) throws DataAccessException {
        Row audit = null;
        JSONArray diff = new JSONArray();
        for (Object o : dobj.getOperations()) {
            ActionInfo action = (ActionInfo) o;
            Row row = action.getValue();
            if (action.getOperation() == ActionInfo.INSERT && "EntityHistory".equalsIgnoreCase(row.getTableName())) { //NO I18N
                audit = row;
            }
            if (!tableName.equalsIgnoreCase(row.getTableName())
                    || !(action.getOperation() == ActionInfo.UPDATE || (withNewRows && action.getOperation() == ActionInfo.INSERT))) {
                continue;
            }
            for (String column : row.getColumns()) {
                Object now = row.get(column);
                Object before = action.getOperation() == ActionInfo.UPDATE ? row.getOriginalValue(column) : null;
                if (now instanceof Row.UniqueValueHolder || (now == null ? before == null : now.equals(before))) {
                    continue;
                }
                diff.put(new JSONObject().put("field", row.get(labelColumn) + "." + column) //NO I18N
                        .put("previous_value", before == null ? JSONObject.NULL : before) //NO I18N
                        .put("current_value", now == null ? JSONObject.NULL : now)); //NO I18N
            }
        }
        if (audit != null) {
            audit.set("OPERATION", operation); //NO I18N
            audit.set("DIFF", diff.toString()); //NO I18N
        }
        return dobj;
    }
}
