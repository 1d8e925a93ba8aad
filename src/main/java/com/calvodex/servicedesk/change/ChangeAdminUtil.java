package com.calvodex.servicedesk.change;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

/**
 * The change module's definitions: stages (Change_StageDefinition) and their statuses
 * (Change_StatusDefinition), change types, reasons for change.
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
        Map<Long, String> map = new LinkedHashMap<>();
        Iterator it = DataAccessUtil.getInstance().get(table, (Criteria) null).getRows(table);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            map.put((Long) row.get(idColumn), (String) row.get(nameColumn));
        }
        return new ReadOnlyMap<>(map);
    }
}
