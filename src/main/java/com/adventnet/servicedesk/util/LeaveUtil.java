/*
 * Reads technician leaves for callers that need each leave together with its days; the singleton
 * keeps no state.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The technicians' leaves: a TechUnavailability row per leave and a DateUnAvailability row per
 * day of it.
 */
public class LeaveUtil {

    private static final LeaveUtil INSTANCE = new LeaveUtil();

    private LeaveUtil() {
    }

    public static LeaveUtil getInstance() {
        return INSTANCE;
    }

    /** The leaves with their days. */
    public DataObject getDOForTechUnavailability() throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("TechUnavailability")); //NO I18N
        // The inner join leaves out any leave with no DateUnAvailability row. Both tables' columns
        // are selected, so the DataObject holds the leave rows and their day rows together, linked
        // by LEAVEID.
        sq.addJoin(new Join("TechUnavailability", "DateUnAvailability", new String[] {"LEAVEID"}, new String[] {"LEAVEID"}, Join.INNER_JOIN)); //NO I18N
        sq.addSelectColumn(Column.getColumn("TechUnavailability", "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn("DateUnAvailability", "*")); //NO I18N
        return DataAccessUtil.getInstance().get(sq);
    }
}
