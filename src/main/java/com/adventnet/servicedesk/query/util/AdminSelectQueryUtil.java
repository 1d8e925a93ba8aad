/*
 * Builds, without running it, the select query behind the technician list of the admin screens.
 * The caller supplies the filter and optionally the ordering. getTechSelectQuery returns a new
 * query on every call, so the caller may add joins or columns to it.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/**
 * Queries of the admin screens.
 */
public class AdminSelectQueryUtil {

    private static final AdminSelectQueryUtil INSTANCE = new AdminSelectQueryUtil();

    private AdminSelectQueryUtil() {
    }

    public static AdminSelectQueryUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The technicians (SDUser rows with their PortalTechnicians, AaaUser and, when they have one,
     * contact rows) that meet the criteria, in the order of the sort column, else by first name.
     */
    public SelectQuery getTechSelectQuery(Criteria criteria, SortColumn sortColumn) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUser")); //NO I18N
        // The two inner joins keep only SDUser rows that have both a matching PortalTechnicians
        // row and an AaaUser row.
        sq.addJoin(new Join("SDUser", "PortalTechnicians", new String[] {"USERID"}, new String[] {"USERID"}, Join.INNER_JOIN)); //NO I18N
        sq.addJoin(new Join("SDUser", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, Join.INNER_JOIN)); //NO I18N
        // The contact tables are left joins, so a technician without contact info still appears
        // with empty contact columns. AaaContactInfo is joined through AaaUserContactInfo, not
        // directly to AaaUser.
        sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN)); //NO I18N
        sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.LEFT_JOIN)); //NO I18N
        sq.addSelectColumn(Column.getColumn("SDUser", "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaUser", "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn("PortalTechnicians", "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*")); //NO I18N
        sq.setCriteria(criteria);
        // When no sort column is given, rows are sorted on AaaUser.FIRST_NAME with the flag true.
        sq.addSortColumn(sortColumn != null ? sortColumn : new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true)); //NO I18N
        return sq;
    }
}
