package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers around files and the modules' sub-entity configuration (SDConfigurationUtil).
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
}
