package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The admin audit of settings saved as rows of a table: EntityHistory rows written with them.
 */
public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    /** The audit row of each row audited, until its diff is recorded. */
    private static final Map<Row, Row> AUDIT_ROWS = Collections.synchronizedMap(new WeakHashMap<>());

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Adds to the DataObject one audit row (EntityHistory: the module, the operation, the current
     * user, now, the request's details such as IP and user agent as its description) for each row
     * of the table, saved with them. Returns the DataObject.
     */
    public DataObject addDetailsToAdminAuditHistory(Map<String, Object> requestInfo, DataObject dobj, String operation, String module, String tableName, String pkColumn, Object extra) throws DataAccessException {
        List<Row> rows = new ArrayList<>();
        for (Iterator it = dobj.getRows(tableName); it.hasNext();) {
            rows.add((Row) it.next());
        }
        for (Row row : rows) {
            Row audit = new Row("EntityHistory"); //NO I18N
            audit.set("ENTITYNAME", module); //NO I18N
            audit.set("RECORDID", row.get(pkColumn)); //NO I18N
            audit.set("OPERATION", operation); //NO I18N
            audit.set("OPERATORID", ServiceDeskUtil.getInstance().getUserId()); //NO I18N
            audit.set("OPERATIONTIME", System.currentTimeMillis()); //NO I18N
            audit.set("DESCRIPTION", requestInfo == null ? null : new JSONObject(requestInfo).toString()); //NO I18N
            audit.set("DIFF", new JSONArray().toString()); //NO I18N
            dobj.addRow(audit);
            AUDIT_ROWS.put(row, audit);
        }
        return dobj;
    }

    /**
     * Records in the audit row (of the operation) of each row of the table the row's changed
     * columns, named by its key column (such as a GlobalConfig PARAMETER). The flag is not used.
     * Returns the DataObject.
     */
    public DataObject addDiffToAdminAuditHistoryDiff(DataObject dobj, String operation, String tableName, String keyColumn, boolean flag) throws DataAccessException {
        for (Iterator it = dobj.getRows(tableName); it.hasNext();) {
            Row row = (Row) it.next();
            Row audit = AUDIT_ROWS.remove(row);
            if (audit == null || !operation.equals(audit.get("OPERATION"))) { //NO I18N
                continue;
            }
            JSONArray diff = new JSONArray();
            for (String col : row.getColumns()) {
                if (!Objects.equals(row.getOriginalValue(col), row.get(col))) {
                    diff.put(new JSONObject().put("field", row.get(keyColumn)).put("column", col) //NO I18N
                            .put("previous_value", row.getOriginalValue(col)).put("current_value", row.get(col))); //NO I18N
                }
            }
            audit.set("DIFF", diff.toString()); //NO I18N
        }
        return dobj;
    }
}
