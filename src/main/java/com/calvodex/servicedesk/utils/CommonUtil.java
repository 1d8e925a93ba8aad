/*
 * Writes admin audit entries into a DataObject before it is saved. addDetailsToAdminAuditHistory
 * adds the EntityHistory row, and addDiffToAdminAuditHistoryDiff, called after it on the same
 * DataObject, fills in that row's operation and diff from the pending changes. Alongside these sit
 * static file deletion, checks and criteria built from SDConfigurationUtil's sub-entity
 * configuration, and decimal formatting.
 */
package com.calvodex.servicedesk.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import java.math.BigDecimal;
import java.math.RoundingMode;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

/**
 * The admin audit entries of settings, and helpers around files and the modules' sub-entity
 * configuration (SDConfigurationUtil).
 */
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
        // getFirstRow needs a row of tableName already in the DataObject, and its pkColumn value
        // becomes the record id. A given description wins; otherwise the text is built from the
        // request map, or is null when there is no map.
        dobj.addRow(AdminAuditHistoryUtil.getInstance().getHistoryRow("EntityHistory", module, dobj.getFirstRow(tableName).get(pkColumn), operation, null, //NO I18N
                description != null ? description.toString() : request == null ? null : "IP: " + request.get("IP") + ", User agent: " + request.get("useragent"), new JSONArray())); //NO I18N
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
            // All pending operations are scanned; an inserted EntityHistory row is taken as the
            // audit row, the last one when there are several.
            if (action.getOperation() == ActionInfo.INSERT && "EntityHistory".equalsIgnoreCase(row.getTableName())) { //NO I18N
                audit = row;
            }
            // Only updates of the table are recorded, plus its inserts when withNewRows is set;
            // deletes never are.
            if (!tableName.equalsIgnoreCase(row.getTableName())
                    || !(action.getOperation() == ActionInfo.UPDATE || (withNewRows && action.getOperation() == ActionInfo.INSERT))) {
                continue;
            }
            for (String column : row.getColumns()) {
                Object now = row.get(column);
                // For an insert the previous value is null, so every column that has a value is
                // recorded.
                Object before = action.getOperation() == ActionInfo.UPDATE ? row.getOriginalValue(column) : null;
                // Placeholder values of Row.UniqueValueHolder and columns whose value did not
                // change are skipped.
                if (now instanceof Row.UniqueValueHolder || (now == null ? before == null : now.equals(before))) {
                    continue;
                }
                // JSONObject.NULL stands in for null because org.json drops a key put with null.
                // The label is read from the row's current value, so changing PRIORITYNAME from
                // "High" to "Urgent" with labelColumn PRIORITYNAME gives
                // {"field":"Urgent.PRIORITYNAME","previous_value":"High","current_value":"Urgent"}.
                diff.put(new JSONObject().put("field", row.get(labelColumn) + "." + column) //NO I18N
                        .put("previous_value", before == null ? JSONObject.NULL : before) //NO I18N
                        .put("current_value", now == null ? JSONObject.NULL : now)); //NO I18N
            }
        }
        // With no EntityHistory insert in the DataObject, the diff is discarded and nothing is
        // written.
        if (audit != null) {
            audit.set("OPERATION", operation); //NO I18N
            audit.set("DIFF", diff.toString()); //NO I18N
        }
        return dobj;
    }

    /**
     * Deletes the files of the folder (not its sub-folders) but those whose names are keys of
     * keepNames; false when the folder is missing or a file could not be deleted.
     */
    public static boolean deleteDirectory(String dir, JSONObject keepNames) {
        // listFiles gives null when the path is missing or is not a folder.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return false;
        }
        boolean deleted = true;
        for (File file : files) {
            // Only keepNames' keys matter and their values are ignored; sub-folders are never
            // touched.
            if (file.isFile() && !keepNames.has(file.getName())) {
                // &= keeps deleting after a failure while still recording that failure in the
                // result.
                deleted &= file.delete();
            }
        }
        return deleted;
    }

    /**
     * Whether the module's configuration of the sub-entity lists the item in the category
     * ("fields", "operations", "sub_entities" or "configuration").
     */
    public boolean isConfigSupported(String item, String category, String module, String subEntity) {
        // An absent category gives false; toList yields plain Java values, so contains compares
        // the item with equals.
        JSONArray items = SDConfigurationUtil.getSubEntityConfigurations(module, subEntity).optJSONArray(category);
        return items != null && items.toList().contains(item);
    }

    /**
     * The criteria with the conditions that the module's configuration of the sub-entity gives
     * under the key, on the referred entity's table: {"column", "value"} (equal) or {"column",
     * "in_table", "in_column"} (among that table's column values). Unchanged when there are none.
     */
    public Criteria getCriteriaFromConfig(String key, String module, String subEntity, Entity refEntity, Criteria criteria, APIRequest apiRequest,
            boolean isCustomModule, ArrayList<Join> joins) {
        JSONArray conditions = SDConfigurationUtil.getSubEntityConfigurations(module, subEntity).optJSONArray(key);
        String table = refEntity.getTableName();
        // A missing key gives no conditions, and the criteria is returned as passed, possibly
        // null.
        for (int i = 0; conditions != null && i < conditions.length(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            Column column = Column.getColumn(table, condition.getString("column")); //NO I18N
            Criteria crit;
            if (condition.has("in_table")) { //NO I18N
                SelectQuery values = new SelectQueryImpl(Table.getTable(condition.getString("in_table"))); //NO I18N
                values.addSelectColumn(Column.getColumn(condition.getString("in_table"), condition.getString("in_column"))); //NO I18N
                // Matches the column against the in_column values that the subquery reads from
                // in_table.
                crit = new Criteria(column, new DerivedColumn(condition.getString("in_column"), values), 8); //NO I18N
            } else {
                crit = new Criteria(column, condition.get("value"), 0); //NO I18N
            }
            // Conditions are joined with AND, and a null criteria starts the chain with the first
            // condition; two conditions on criteria C give C AND c1 AND c2.
            criteria = criteria == null ? crit : criteria.and(crit);
        }
        return criteria;
    }

    /** The number with this many decimal places (rounded half up), such as "2.50". */
    public static String getDoubleAsString(double value, int decimals) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 2.675 with 2
        // decimals gives "2.68" and 2.5 gives "2.50"; toPlainString never uses exponent notation.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }
}
