package com.adventnet.servicedesk.common;

import java.util.HashMap;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

/**
 * What problems and changes share: their additional fields, owners and detail maps.
 */
public class ProblemAndChangeUtil {

    private static final ProblemAndChangeUtil INSTANCE = new ProblemAndChangeUtil();

    public static ProblemAndChangeUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A new history row of the module's record (table <module>History: HISTORYID, the record's
     * <MODULE>ID, the operation, its operator and time); not yet written.
     */
    public Row createHistoryRow(Long recordId, Long operatorId, String operation, String module) {
        Row row = new Row(module + "History"); //NO I18N
        row.set(module.toUpperCase() + "ID", recordId); //NO I18N
        row.set("OPERATION", operation); //NO I18N
        row.set("OPERATIONOWNERID", operatorId); //NO I18N
        row.set("OPERATIONTIME", System.currentTimeMillis()); //NO I18N
        return row;
    }

    /** A new row of the changed column of a history row (table <module>HistoryDiff); not yet written. */
    public Row createHistoryDiffRow(Object historyId, String column, String previous, String current, String module) {
        Row row = new Row(module + "HistoryDiff"); //NO I18N
        row.set("HISTORYID", historyId); //NO I18N
        row.set("COLUMNNAME", column); //NO I18N
        row.set("PREV_VALUE", previous); //NO I18N
        row.set("CURRENT_VALUE", current); //NO I18N
        return row;
    }

    /** The additional fields of the table (ColumnAliases rows: ALIASNAME, COLUMNNAME). */
    public DataObject getColumnAliases(String tableName) throws DataAccessException {
        return DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0)); //NO I18N
    }

    /**
     * Makes the technician the owner of the change (module "Change") in the data object and
     * stores it; false, with nothing changed, when the change's site is not one of the
     * technician's sites (a technician of no site serves every site).
     */
    public boolean assignOwner(Long entityId, Long ownerId, String module, DataObject dobj) throws DataAccessException {
        if (!"Change".equals(module)) { //NO I18N
            throw new IllegalArgumentException("No owner of the module " + module); //NO I18N
        }
        Row change = dobj.getRow("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), entityId, 0)); //NO I18N
        Object site = change.get("SITEID"); //NO I18N
        DataObject sites = DataAccessUtil.getInstance().get("TechnicianSite", new Criteria(Column.getColumn("TechnicianSite", "TECHNICIANID"), ownerId, 0)); //NO I18N
        if (site != null && !sites.isEmpty() && sites.getRow("TechnicianSite", new Criteria(Column.getColumn("TechnicianSite", "SITEID"), site, 0)) == null) { //NO I18N
            return false;
        }
        change.set("TECHNICIANID", ownerId); //NO I18N
        dobj.updateRow(change);
        DataAccessUtil.getInstance().update(dobj);
        return true;
    }

    /**
     * Puts under the key the name column of the record's row of the table (or alias) the data
     * object holds for the value of the column; the default when there is no value or row.
     */
    public void checkAndAddDetail(DataObject dobj, HashMap details, String tableName, String column, Object value, String nameColumn, String key, String defaultValue) throws DataAccessException {
        Object name = value == null ? null : getValue(dobj, tableName, nameColumn);
        details.put(key, name == null ? defaultValue : name);
    }

    /** As checkAndAddDetail, for a boolean column. */
    public void checkAndAddBooleanDetail(DataObject dobj, HashMap details, String tableName, String column, Object value, String flagColumn, String key, boolean defaultValue) throws DataAccessException {
        Object flag = value == null ? null : getValue(dobj, tableName, flagColumn);
        details.put(key, flag == null ? defaultValue : flag);
    }

    private static Object getValue(DataObject dobj, String tableName, String column) throws DataAccessException {
        Iterator it = dobj.containsTable(tableName) ? dobj.getRows(tableName) : null;
        return it != null && it.hasNext() ? ((Row) it.next()).get(column) : null;
    }

    /**
     * Whether the current user may see the module's record (table of the module's name, id
     * column MODULEID): his access is not restricted to sites, or the record is of one of them.
     */
    public boolean checkSiteRestriction(String module, Long id) throws DataAccessException {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        if (!sdUtil.isRestrictedAccess()) {
            return true;
        }
        Row row = DataAccessUtil.getInstance().get(module, new Criteria(Column.getColumn(module, module.toUpperCase() + "ID"), id, 0)).getRow(module); //NO I18N
        return row != null && sdUtil.getSites(sdUtil.getUserId()).contains(row.get("SITEID")); //NO I18N
    }

    /**
     * The module's records of the user's sites, or null when his access is not restricted.
     */
    public Criteria getSiteRestrictionCriteria(Long userId, String module) throws DataAccessException {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        return sdUtil.isRestrictedAccess(module, userId) ? new Criteria(Column.getColumn(module, "SITEID"), sdUtil.getSites(userId).toArray(), 8) : null; //NO I18N
    }

    /**
     * The module's records of the current user's groups (the table <module>ToQueue).
     */
    public Criteria getGroupRestrictionCriteria(String module) throws DataAccessException {
        return TechQueueMappingUtil.getInstance().getGroupRestrictedCriteria(ServiceDeskUtil.getInstance().getUserId(), module + "ToQueue", "QUEUEID"); //NO I18N
    }

    /**
     * For a technician whose access is restricted to his sites, the criteria that the SITEID of
     * the table alias is one of them (operator IN); null when his access is not restricted.
     */
    public Criteria getOnlySiteRestrictionCritWithOper(Long userId, String tableAlias, String operator) throws DataAccessException {
        if (!ServiceDeskUtil.getInstance().isRestrictedAccess(null, userId)) {
            return null;
        }
        return TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userId, tableAlias, "SITEID"); //NO I18N
    }
}
