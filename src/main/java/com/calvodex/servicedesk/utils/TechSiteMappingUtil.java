package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

/**
 * Which sites a technician is associated with (TechnicianSite rows).
 */
public class TechSiteMappingUtil {

    private static final TechSiteMappingUtil INSTANCE = new TechSiteMappingUtil();

    public static TechSiteMappingUtil getInstance() {
        return INSTANCE;
    }

    /** Criteria on the table's site column: one of the technician's sites. */
    public Criteria getSiteRestrictedCriteria(Long technicianId, String tableName, String columnName) throws DataAccessException {
        List<Object> sites = new ArrayList<>();
        Iterator it = DataAccess.get("TechnicianSite", new Criteria(Column.getColumn("TechnicianSite", "TECHNICIANID"), technicianId, 0)).getRows("TechnicianSite"); //NO I18N
        while (it.hasNext()) {
            sites.add(((Row) it.next()).get("SITEID")); //NO I18N
        }
        return new Criteria(Column.getColumn(tableName, columnName), sites.toArray(), 8);
    }
}
