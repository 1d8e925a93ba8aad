/*
 * Reads which roles a change workflow ties to a status, through a single instance that cannot be
 * built from outside.
 */
package com.calvodex.servicedesk.change.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The configuration of the change workflows.
 */
public class ChangeWFConfigUtil {

    private static final ChangeWFConfigUtil INSTANCE = new ChangeWFConfigUtil();

    private ChangeWFConfigUtil() {
    }

    public static ChangeWFConfigUtil getInstance() {
        return INSTANCE;
    }

    /** The roles the workflow notifies when a change reaches the status (changewf_rolesconfigurations rows). */
    public DataObject getRolesAssociatedWithStatus(long wfId, String statusId) throws DataAccessException {
        // Both the workflow and the status must match. The status id arrives as text and is parsed
        // with Long.valueOf, so a null or non-numeric value throws NumberFormatException before
        // any query runs.
        Criteria crit = new Criteria(Column.getColumn("changewf_rolesconfigurations", "WFID"), wfId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("changewf_rolesconfigurations", "STATUSID"), Long.valueOf(statusId), 0)); //NO I18N
        return DataAccessUtil.getInstance().get("changewf_rolesconfigurations", crit); //NO I18N
    }
}
