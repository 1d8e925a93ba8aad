/*
 * Decides a user's rights on a change and lists what the change is linked to.
 * getUIPermissionsForChange combines toAllowGlobalEdit, isUserAssociatedToChange and the user's
 * ViewChanges and ModifyChanges roles into view and edit flags, and isSuperUser reuses the same
 * pieces. Most checks fetch the ChangeDetails row afresh by id, while toAllowGlobalEdit reads the
 * row from the DataObject it is given. getLinked serves both the asset and the service lists with
 * one join query, and getChangeDOforWOID follows ChangeToWorkOrder from a request to its change.
 */
package com.calvodex.servicedesk.change.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.adventnet.persistence.DataAccessException;

/**
 * Who may do what on a change, and what a change is linked to.
 */
public class AccessTheChange {

    private static final AccessTheChange INSTANCE = new AccessTheChange();

    public static AccessTheChange getInstance() {
        return INSTANCE;
    }

    /**
     * The user's rights on the change's stage, under "MAIN": view (one who may view changes, or
     * plays a part in it) and edit (global edit, or ModifyChanges while the change is not closed).
     */
    public HashMap<String, Hashtable> getUIPermissionsForChange(DataObject changeDO, Object unused, String changeId, Long stageId, Long userId) throws Exception {
        // changeDO must hold the ChangeDetails row, or the reads below throw NullPointerException,
        // and changeId must be numeric text.
        Row change = changeDO.getRow("ChangeDetails"); //NO I18N
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        boolean global = toAllowGlobalEdit(userId, Long.valueOf(changeId), changeDO, null);
        // Global editors count as taking part, so they can always view. Otherwise, when the user
        // is not the initiator, the role mapping check runs a further query.
        boolean part = userId.equals(change.get("INITIATORID")) || global || isUserAssociatedToChange(Long.valueOf(changeId), userId); //NO I18N
        Long close = ChangeAdminUtil.getInstance().getStageId("Close"); //NO I18N
        // Closed means being in the Close stage and also having COMPLETEDTIME. A change in Close
        // without COMPLETEDTIME stays editable with ModifyChanges.
        boolean closed = close != null && close.equals(change.get("WFSTAGEID")) && change.get("COMPLETEDTIME") != null; //NO I18N
        Hashtable<String, Boolean> main = new Hashtable<>();
        main.put("view", part || sdUtil.isUserContainsRole("ViewChanges", userId)); //NO I18N
        // Example: a user with ModifyChanges who is neither administrator, owner nor manager gets
        // edit true on an open change and false once it is closed. The owner keeps edit in both
        // cases.
        main.put("edit", global || (!closed && sdUtil.isUserContainsRole("ModifyChanges", userId))); //NO I18N
        HashMap<String, Hashtable> permissions = new HashMap<>();
        permissions.put("MAIN", main); //NO I18N
        return permissions;
    }

    /** Whether the user may edit the whole change: an administrator, or its owner or manager. */
    public boolean toAllowGlobalEdit(Long userId, Long changeId, DataObject changeDO, EntityBeanObject newBean) throws Exception {
        // The row is picked from the given DataObject by CHANGEID, so the object must have been
        // loaded with that change. If the row is absent, only the SDAdmin role grants edit.
        Row change = changeDO.getRow("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0)); //NO I18N
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) //NO I18N
                || (change != null && (userId.equals(change.get("TECHNICIANID")) || userId.equals(change.get("CHANGEMANAGERID")))); //NO I18N
    }

    /** The change's assets: id and text (the asset's name). */
    public List<HashMap> getAssetsForChange(Long changeId) throws Exception {
        return getLinked(changeId, "ChangeToAsset", "ASSETID", "Resources", "RESOURCEID", "RESOURCENAME"); //NO I18N
    }

    /** The services the change affects: id and text (the service's name). */
    public List<HashMap> getServicesForChange(Long changeId) throws Exception {
        return getLinked(changeId, "ChangeToService", "SERVICEID", "ServiceDefinition", "SERVICEID", "NAME"); //NO I18N
    }

    /**
     * Lists the rows of table that the change reaches through the link table, joining linkColumn
     * to idColumn and selecting only the id and name columns. The inner join drops any link whose
     * target row is missing.
     */
    private List<HashMap> getLinked(Long changeId, String link, String linkColumn, String table, String idColumn, String nameColumn) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(link));
        sq.addJoin(new Join(link, table, new String[]{linkColumn}, new String[]{idColumn}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn(table, idColumn));
        sq.addSelectColumn(Column.getColumn(table, nameColumn));
        sq.setCriteria(new Criteria(Column.getColumn(link, "CHANGEID"), changeId, 0)); //NO I18N
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        List<HashMap> linked = new ArrayList<>();
        // An empty result turns into an empty list without any rows being read from it.
        Iterator it = dobj.isEmpty() ? new ArrayList().iterator() : dobj.getRows(table);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            HashMap item = new HashMap();
            // Each item holds only id and text, the shape the asset and service lists share.
            item.put("id", row.get(idColumn)); //NO I18N
            item.put("text", row.get(nameColumn)); //NO I18N
            linked.add(item);
        }
        return linked;
    }

    /**
     * A fresh read of the change's row by id; null for an unknown change.
     */
    private Row getChange(Long changeId) throws Exception {
        return DataAccessUtil.getInstance().get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0)).getRow("ChangeDetails"); //NO I18N
    }

    /** Whether the change is in the trash (has a DELETEDTIME). */
    public boolean isTrashedChange(Long changeId) throws Exception {
        Row change = getChange(changeId);
        // An unknown change counts as not trashed.
        return change != null && change.get("DELETEDTIME") != null; //NO I18N
    }

    /** Whether the user plays a part in the change: its initiator, owner, manager or one of its role holders. */
    public boolean isUserAssociatedToChange(Long changeId, Long userId) throws Exception {
        Row change = getChange(changeId);
        if (change == null) {
            return false;
        }
        // The three direct columns are checked first, so the role mapping query runs only when
        // they do not match.
        if (userId.equals(change.get("INITIATORID")) || userId.equals(change.get("TECHNICIANID")) || userId.equals(change.get("CHANGEMANAGERID"))) { //NO I18N
            return true;
        }
        // Only a mapping row with the user's own id matches. Rows mapped to a group alone do not
        // count here.
        return !DataAccessUtil.getInstance().get("ChangeRoleUserMapping", new Criteria(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"), changeId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("ChangeRoleUserMapping", "USERID"), userId, 0))).isEmpty(); //NO I18N
    }

    /** Whether the user may edit the whole change (toAllowGlobalEdit). */
    public boolean isSuperUser(String userId, String changeId) throws Exception {
        Long id = Long.valueOf(changeId);
        // Both ids arrive as text and are parsed, so non-numeric input throws
        // NumberFormatException. The change row is loaded here to feed toAllowGlobalEdit.
        return toAllowGlobalEdit(Long.valueOf(userId), id, DataAccessUtil.getInstance().get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), id, 0)), null); //NO I18N
    }

    /** Whether the user's roles give the permission ("edit": ModifyChanges, "view": ViewChanges) on the change; the stage does not change it. */
    public boolean isUserHasSpecificPermission(Object changeDO, Long changeId, Long stageId, Long userId, String permission) throws Exception {
        // Any permission other than edit or view maps to no role and gives false.
        String role = "edit".equals(permission) ? "ModifyChanges" : ("view".equals(permission) ? "ViewChanges" : null); //NO I18N
        return role != null && ServiceDeskUtil.getInstance().isUserContainsRole(role, userId);
    }

    /** The id of the change stage of this name. */
    public Long getStageId(String stageName) throws Exception {
        return ChangeAdminUtil.getInstance().getStageId(stageName);
    }

    /**
     * The change of the request (ChangeDetails CHANGEID and TITLE): the one the request initiated
     * (module "change") or the one that caused it ("causedbychange"), as ChangeToWorkOrder links them.
     */
    public DataObject getChangeDOforWOID(String workOrderId, String module) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeDetails")); //NO I18N
        sq.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID")); //NO I18N
        sq.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE")); //NO I18N
        sq.addJoin(new Join("ChangeDetails", "ChangeToWorkOrder", new String[] {"CHANGEID"}, new String[] {"CHANGEID"}, Join.INNER_JOIN)); //NO I18N
        // CAUSEDBY is matched against a boolean. It is true only when module equals
        // causedbychange, ignoring case, and false for change or any other module.
        sq.setCriteria(new Criteria(Column.getColumn("ChangeToWorkOrder", "WORKORDERID"), Long.valueOf(workOrderId), 0) //NO I18N
                .and(new Criteria(Column.getColumn("ChangeToWorkOrder", "CAUSEDBY"), "causedbychange".equalsIgnoreCase(module), 0))); //NO I18N
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * For each change, whether the user is associated with it: its initiator, owner or manager,
     * or the requester of a request linked to it.
     */
    public HashMap<Long, Boolean> isUserAssociatedToChange(ArrayList<Long> changeIds, Long userId) throws DataAccessException {
        HashMap<Long, Boolean> associated = new HashMap<>();
        for (Long changeId : changeIds) {
            Row change = DataAccessUtil.getInstance().get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0)).getRow("ChangeDetails"); //NO I18N
            // Unlike the single-change overload, this one skips role mappings and instead checks
            // the requesters of linked requests. An unknown change gives false.
            boolean is = change != null && (userId.equals(change.get("INITIATORID")) || userId.equals(change.get("TECHNICIANID")) //NO I18N
                    || userId.equals(change.get("CHANGEMANAGERID"))); //NO I18N
            // The request query runs only for a known change that the user is not directly part
            // of.
            if (change != null && !is) {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeToWorkOrder")); //NO I18N
                sq.addSelectColumn(Column.getColumn("ChangeToWorkOrder", "*")); //NO I18N
                // The inner join to WorkOrder means only links to existing requests count.
                sq.addJoin(new Join("ChangeToWorkOrder", "WorkOrder", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN)); //NO I18N
                sq.setCriteria(new Criteria(Column.getColumn("ChangeToWorkOrder", "CHANGEID"), changeId, 0) //NO I18N
                        .and(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, 0))); //NO I18N
                is = !DataAccessUtil.getInstance().get(sq).isEmpty();
            }
            // A repeated id in the list is checked again and writes the same key.
            associated.put(changeId, is);
        }
        return associated;
    }
}
