/*
 * Reads and writes single settings keyed by category and parameter. Reads and the upsert share
 * getGlobalConfigCriteria, whose argument order (parameter, category) differs from
 * getGlobalConfigRow's (category, parameter), so callers must check each signature. The upsert
 * reads the row first, then adds or updates it in a separate write.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The settings kept as GlobalConfig rows (CATEGORY, PARAMETER, PARAMVALUE).
 */
public class GlobalConfigUtil {

    private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

    private GlobalConfigUtil() {
    }

    public static GlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The PARAMVALUE of the row of this parameter in this category, or null when there is none.
     */
    public String getGlobalConfigValue(String parameter, String category) throws DataAccessException {
        Row row = getGlobalConfigRow(category, parameter);
        return row == null ? null : (String) row.get("PARAMVALUE"); //NO I18N
    }

    /** The row of this parameter in this category (note the order: category first), or null. */
    public Row getGlobalConfigRow(String category, String parameter) throws DataAccessException {
        // getRow returns the first GlobalConfig row, so when several rows match, the others are
        // ignored.
        return DataAccessUtil.getInstance().get("GlobalConfig", getGlobalConfigCriteria(parameter, category)).getRow("GlobalConfig"); //NO I18N
    }

    /** Sets the PARAMVALUE of the row of this parameter in this category, adding the row when there is none. */
    public void updateGlobalConfigValue(String parameter, String category, String value) throws DataAccessException {
        // The DataObject fetched here is reused for the write, so a new row joins the same object
        // the lookup returned.
        DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", getGlobalConfigCriteria(parameter, category)); //NO I18N
        Row row = dobj.getRow("GlobalConfig"); //NO I18N
        if (row == null) {
            row = new Row("GlobalConfig"); //NO I18N
            row.set("CATEGORY", category); //NO I18N
            row.set("PARAMETER", parameter); //NO I18N
            row.set("PARAMVALUE", value); //NO I18N
            dobj.addRow(row);
            DataAccessUtil.getInstance().add(dobj);
        } else {
            row.set("PARAMVALUE", value); //NO I18N
            // Marks the row as changed in the DataObject before update writes it.
            dobj.updateRow(row);
            DataAccessUtil.getInstance().update(dobj);
        }
    }

    /** The GlobalConfig rows of the category, only that of the parameter when one is given. */
    public Criteria getGlobalConfigCriteria(String parameter, String category) {
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0); //NO I18N
        // A null parameter matches every row of the category, and getGlobalConfigRow then yields
        // the first of them.
        if (parameter != null) {
            crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0)); //NO I18N
        }
        return crit;
    }

    /** Sets the value of the parameter in the category, adding its row when there is none. */
    public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws DataAccessException {
        updateGlobalConfigValue(parameter, category, value);
    }

    /**
     * The value of this parameter in this category, or the default when there is none.
     */
    public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws DataAccessException {
        // A missing row and a stored null value both give the default.
        String value = getGlobalConfigValue(parameter, category);
        return value == null ? defaultValue : value;
    }
}
