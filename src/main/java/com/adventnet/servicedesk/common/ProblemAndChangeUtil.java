package com.adventnet.servicedesk.common;

import com.adventnet.persistence.Row;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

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
