/*
 * Reads change SLA definitions: the name of one SLA by id, and whether any SLA row is marked
 * active. Each answer comes from a fresh query.
 */
package com.calvodex.servicedesk.change.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The SLAs of changes (ChangeSLADefinition).
 */
public class ChangeSLAUtil {

    private static final ChangeSLAUtil INSTANCE = new ChangeSLAUtil();

    public static ChangeSLAUtil getInstance() {
        return INSTANCE;
    }

    /** The name of the SLA, or null for an unknown one. */
    public String getName(Long slaId) throws DataAccessException {
        return (String) DBUtilities.getInstance().getResultObject("ChangeSLADefinition", new Criteria(Column.getColumn("ChangeSLADefinition", "SLAID"), slaId, 0), "NAME"); //NO I18N
    }

    /** Whether any change SLA is active. */
    public boolean isAtleastOneSLAActive() throws DataAccessException {
        // Fetches every active SLA row and tests only whether the result is empty, so no active
        // rows gives false.
        return !DataAccessUtil.getInstance().get("ChangeSLADefinition", new Criteria(Column.getColumn("ChangeSLADefinition", "ISACTIVE"), Boolean.TRUE, 0)).isEmpty(); //NO I18N
    }
}
