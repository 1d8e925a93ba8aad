package com.calvodex.servicedesk.change.db;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

/**
 * Queries of the change module.
 */
public class CMQueryUtil {

    private static final CMQueryUtil INSTANCE = new CMQueryUtil();

    public static CMQueryUtil getInstance() {
        return INSTANCE;
    }

    /** The risks (RiskDefinition), id to name. */
    public ReadOnlyMap<Long, String> getAllRiskDetails() throws DataAccessException {
        return ChangeAdminUtil.getIdVsName("RiskDefinition", "RISKID", "NAME"); //NO I18N
    }
}
