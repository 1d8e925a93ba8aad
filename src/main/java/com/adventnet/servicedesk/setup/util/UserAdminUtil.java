package com.adventnet.servicedesk.setup.util;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;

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

    /** The user's name with the account manager's icon when the user manages accounts (SDAccountManager). */
    public String getAccMgrNameWithIcon(String name, Long userId) throws DataAccessException {
        return userId != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId) //NO I18N
                ? name + "<span class='accmgr-icon' title='Account manager'></span>" : name; //NO I18N
    }

    /** Adds the VIP icon to the cell's value when the row's user (USER_ID) is a VIP user. */
    public void setVIPIconWithName(TransformerContext context) throws DataAccessException {
        Object userId = context.getAssociatedPropertyValue("USER_ID"); //NO I18N
        Object vip = userId == null ? null : DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0), "ISVIPUSER"); //NO I18N
        if (Boolean.TRUE.equals(vip)) {
            HashMap attributes = context.getRenderedAttributes();
            attributes.put("VALUE", attributes.get("VALUE") + "<span class='vip-icon' title='VIP user'></span>"); //NO I18N
        }
    }

    /** The id of the user of the login name in the domain (any domain for null), or null. */
    public Long getUserIdForUserDomainNames(String loginName, String domainName) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0, false); //NO I18N
        if (domainName != null) {
            crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false)); //NO I18N
        }
        return (Long) DBUtilities.getInstance().getResultObject("AaaLogin", crit, "USER_ID"); //NO I18N
    }
}
