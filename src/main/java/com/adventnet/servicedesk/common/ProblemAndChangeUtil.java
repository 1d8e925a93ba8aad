package com.adventnet.servicedesk.common;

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
