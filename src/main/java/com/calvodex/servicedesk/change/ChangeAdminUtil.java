/*
 * Looks up the change module's definition tables: stages, their statuses, change types, reasons
 * for change and change roles. The list methods all go through getIdVsName, which reads a whole
 * table on every call and wraps the id-to-name pairs in a ReadOnlyMap. The single lookups read one
 * column of one matching row through DBUtilities. Nothing is cached, so each call reflects the
 * current rows and costs a query. AccessTheChange and CMQueryUtil build their stage, role and name
 * lookups on these methods.
 */
package com.calvodex.servicedesk.change;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

/**
 * The change module's definitions: stages (Change_StageDefinition) and their statuses
 * (Change_StatusDefinition), change types, reasons for change, the roles of a change (Change_Roles).
 */
public class ChangeAdminUtil {

    private static final ChangeAdminUtil INSTANCE = new ChangeAdminUtil();

    public static ChangeAdminUtil getInstance() {
        return INSTANCE;
    }

    /** The statuses of all stages, id to display name. */
    public ReadOnlyMap<Long, String> getAllStatusDefinition() throws DataAccessException {
        return getIdVsName("Change_StatusDefinition", "STATUSID", "DISPLAYNAME"); //NO I18N
    }

    /** The stages, id to display name. */
    public ReadOnlyMap<Long, String> getAllStageDefinition() throws DataAccessException {
        return getIdVsName("Change_StageDefinition", "STAGEID", "DISPLAYNAME"); //NO I18N
    }

    /** The reasons for change, id to name. */
    public ReadOnlyMap<Long, String> getAllReasonForChangeDetails() throws DataAccessException {
        return getIdVsName("ReasonForChange", "REASONFORCHANGEID", "NAME"); //NO I18N
    }

    /** The change types, id to name. */
    public ReadOnlyMap<Long, String> getAllChangeTypeDefinition() throws DataAccessException {
        return getIdVsName("ChangeTypeDefinition", "CHANGETYPEID", "NAME"); //NO I18N
    }

    /** The rows of the table, id column to name column, in id order. */
    public static ReadOnlyMap<Long, String> getIdVsName(String table, String idColumn, String nameColumn) throws DataAccessException {
        // The LinkedHashMap keeps the pairs in the order the rows are iterated. If an id repeated,
        // only its last name would be kept.
        Map<Long, String> map = new LinkedHashMap<>();
        // A null criteria fetches every row of the table. The id column must hold Long values, or
        // the cast below fails.
        Iterator it = DataAccessUtil.getInstance().get(table, (Criteria) null).getRows(table);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            map.put((Long) row.get(idColumn), (String) row.get(nameColumn));
        }
        return new ReadOnlyMap<>(map);
    }

    /** The id of the stage of this name (Submission, Planning, Approval, ..., Close), or null. */
    public Long getStageId(String stageName) throws DataAccessException {
        // Matches on the internal NAME, not DISPLAYNAME, so callers can pass fixed names such as
        // Close.
        return (Long) DBUtilities.getInstance().getResultObject("Change_StageDefinition", new Criteria(Column.getColumn("Change_StageDefinition", "NAME"), stageName, 0), "STAGEID"); //NO I18N
    }

    /** The id of the status of this name in the stage, or null. */
    public Long getStatusId(Long stageId, String statusName) throws DataAccessException {
        // The status name is matched only within the given stage, so the same name under another
        // stage is not picked.
        Criteria crit = new Criteria(Column.getColumn("Change_StatusDefinition", "STAGEID"), stageId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("Change_StatusDefinition", "NAME"), statusName, 0)); //NO I18N
        return (Long) DBUtilities.getInstance().getResultObject("Change_StatusDefinition", crit, "STATUSID"); //NO I18N
    }

    /** The id of the stage's status Approved, or null. */
    public Long getApprovedStatusId(Long stageId) throws DataAccessException {
        return getStatusId(stageId, "Approved"); //NO I18N
    }

    /** The stage's display name, or null for an unknown stage. */
    public String getStageDisplayName(Long stageId) throws DataAccessException {
        // Reads the whole stage table to find one name. A null or unknown id gives null.
        return getAllStageDefinition().get(stageId);
    }

    /** The stage's display name, or the default for none or an unknown stage. */
    public String getStageName(Long stageId, String defaultName) throws DataAccessException {
        // A null id skips the query. A missing name falls back in either case: for example, stage
        // 7 with no row gives defaultName.
        String name = stageId == null ? null : getStageDisplayName(stageId);
        return name == null ? defaultName : name;
    }

    /** The status's display name (its name when displayName is false), or null for an unknown status. */
    public String getStatusDisplayName(Long statusId, boolean displayName) throws DataAccessException {
        // displayName picks the column that is read: true gives DISPLAYNAME, false gives the
        // internal NAME.
        return (String) DBUtilities.getInstance().getResultObject("Change_StatusDefinition", new Criteria(Column.getColumn("Change_StatusDefinition", "STATUSID"), statusId, 0), //NO I18N
                displayName ? "DISPLAYNAME" : "NAME"); //NO I18N
    }

    /** The change type's name and color (keys name and color); empty for an unknown type. */
    public HashMap getChangeTypeForID(Long changeTypeId) throws DataAccessException {
        // The keys are put only when the row exists, so callers reading name get null for an
        // unknown or null type.
        HashMap type = new HashMap();
        Row row = DataAccessUtil.getInstance().get("ChangeTypeDefinition", new Criteria(Column.getColumn("ChangeTypeDefinition", "CHANGETYPEID"), changeTypeId, 0)).getRow("ChangeTypeDefinition"); //NO I18N
        if (row != null) {
            type.put("name", row.get("NAME")); //NO I18N
            type.put("color", row.get("COLOR")); //NO I18N
        }
        return type;
    }

    /** The stages, id to name (Submission, ..., Close). */
    public ReadOnlyMap<Long, String> getAllStageIDWithName() throws DataAccessException {
        // Unlike getAllStageDefinition, this maps to the internal NAME column, not the display
        // name.
        return getIdVsName("Change_StageDefinition", "STAGEID", "NAME"); //NO I18N
    }

    /** The change roles, id to internal name (ChangeRequester, ChangeOwner, ChangeManager, CAB, ...). */
    public ReadOnlyMap<Long, String> getRoleIdVsInternalName() throws DataAccessException {
        return getIdVsName("Change_Roles", "ROLEID", "INTERNALNAME"); //NO I18N
    }

    /** The id of the change role of this internal name, or null. */
    public Long getRoleID(String internalName) throws DataAccessException {
        return (Long) DBUtilities.getInstance().getResultObject("Change_Roles", new Criteria(Column.getColumn("Change_Roles", "INTERNALNAME"), internalName, 0), "ROLEID"); //NO I18N
    }
}
