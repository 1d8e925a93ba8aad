package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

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
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0) //NO I18N
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0)); //NO I18N
        DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig", crit); //NO I18N
        return dobj.containsTable("GlobalConfig") ? (String) dobj.getFirstValue("GlobalConfig", "PARAMVALUE") : null; //NO I18N
    }

    /** The GlobalConfig rows of the category, only that of the parameter when one is given. */
    public Criteria getGlobalConfigCriteria(String parameter, String category) {
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0); //NO I18N
        if (parameter != null) {
            crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0)); //NO I18N
        }
        return crit;
    }
}
