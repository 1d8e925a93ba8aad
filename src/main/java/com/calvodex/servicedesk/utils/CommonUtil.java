package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers around files, admin audit entries and the modules' sub-entity configuration
 * (SDConfigurationUtil).
 */
public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Deletes the files of the folder (not its sub-folders) but those whose names are keys of
     * keepNames; false when the folder is missing or a file could not be deleted.
     */
    public static boolean deleteDirectory(String dir, JSONObject keepNames) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return false;
        }
        boolean deleted = true;
        for (File file : files) {
            if (file.isFile() && !keepNames.has(file.getName())) {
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
        for (int i = 0; conditions != null && i < conditions.length(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            Column column = Column.getColumn(table, condition.getString("column")); //NO I18N
            Criteria crit;
            if (condition.has("in_table")) { //NO I18N
                SelectQuery values = new SelectQueryImpl(Table.getTable(condition.getString("in_table"))); //NO I18N
                values.addSelectColumn(Column.getColumn(condition.getString("in_table"), condition.getString("in_column"))); //NO I18N
                crit = new Criteria(column, new DerivedColumn(condition.getString("in_column"), values), 8); //NO I18N
            } else {
                crit = new Criteria(column, condition.get("value"), 0); //NO I18N
            }
            criteria = criteria == null ? crit : criteria.and(crit);
        }
        return criteria;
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
