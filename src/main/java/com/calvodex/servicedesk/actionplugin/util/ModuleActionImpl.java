/*
 * Reads one module's rule field definitions from RuleFieldDefinition. getColumnInfo turns a
 * property number into the table column and value type stored in its row. getValuesForGivenField
 * then uses that column to list the distinct values stored in it for a value picker. Every call
 * queries the database again.
 */
package com.calvodex.servicedesk.actionplugin.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The action plug-in of one module: its rule fields are RuleFieldDefinition rows, a property
 * number naming a table column and its value type (long, int, str, Boolean or Double).
 */
public class ModuleActionImpl {

    /**
     * Held in lower case when the object is created through ActionExecutionUtil.getModuleImpl.
     */
    private final String module;

    ModuleActionImpl(String module) {
        this.module = module;
    }

    /**
     * {"column": the rule field's Column, "type": its value type} for the property; both null when
     * the module has no such field.
     */
    public HashMap getColumnInfo(int prop, String value) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("RuleFieldDefinition", "MODULE"), module, 0, false) //NO I18N
                .and(new Criteria(Column.getColumn("RuleFieldDefinition", "PROPERTY"), prop, 0)); //NO I18N
        DataObject dobj = DataAccessUtil.getInstance().get("RuleFieldDefinition", crit); //NO I18N
        HashMap info = new HashMap();
        // getRow gives the first matching row, or null when there is none, and the two puts then
        // store null for both column and type.
        Row row = dobj.getRow("RuleFieldDefinition"); //NO I18N
        info.put("column", row == null ? null : Column.getColumn((String) row.get("TABLENAME"), (String) row.get("COLUMNNAME"))); //NO I18N
        info.put("type", row == null ? null : row.get("COLUMNTYPE")); //NO I18N
        return info;
    }

    /**
     * The rule field of the property for a criterion's value picker: "criteria" its label (the
     * column's name), "values" the values its column holds (each its own label, none when the
     * module has no such field) and "isSortingNeeded" true.
     */
    public HashMap getValuesForGivenField(int prop) throws DataAccessException {
        Column column = (Column) getColumnInfo(prop, null).get("column"); //NO I18N
        Map values = new LinkedHashMap();
        if (column != null) {
            // Null criteria reads the column from every row of the table, which is found through
            // the Column's table alias.
            for (Object value : DBUtilities.getInstance().getResultVector(column.getTableAlias(), null, column.getColumnName())) {
                // Nulls are skipped, and the LinkedHashMap keeps first-seen order with one entry
                // per value, so 3, null, 3 gives {3="3"}.
                if (value != null) {
                    values.put(value, String.valueOf(value));
                }
            }
        }
        HashMap field = new HashMap();
        field.put("values", values); //NO I18N
        field.put("criteria", column == null ? null : column.getColumnName()); //NO I18N
        // This flag is set whether or not any values were found.
        field.put("isSortingNeeded", Boolean.TRUE); //NO I18N
        return field;
    }
}
