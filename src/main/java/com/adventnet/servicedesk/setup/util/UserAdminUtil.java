package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

public class UserAdminUtil {

    private static final UserAdminUtil INSTANCE = new UserAdminUtil();

    public static UserAdminUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the user is a technician. */
    public boolean isTechnician(Long userId) throws DataAccessException {
        return ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
    }

    /** The id of the "all technicians" choice among the users a record can be shared with. */
    public static final Long ALL_TECH_ID = -1L;

    /** The id of the user of the login name in the domain (any domain for null), or null. */
    public Long getUserIdForUserDomainNames(String loginName, String domainName) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0, false); //NO I18N
        if (domainName != null) {
            crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false)); //NO I18N
        }
        return (Long) DBUtilities.getInstance().getResultObject("AaaLogin", crit, "USER_ID"); //NO I18N
    }
}
