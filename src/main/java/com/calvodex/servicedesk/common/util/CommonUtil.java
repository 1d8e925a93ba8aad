/*
 * Thin lookups for shared display and permission needs. It reads single column values through
 * DBUtilities (status names, user cost per hour) and formats times and dates in the current
 * account's format with "-" for a missing value. It resolves user names through ServiceDeskUtil
 * and checks the administrator role. Every method is a stateless call on the eagerly built
 * singleton.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.HashMap;
/**
 * Helpers shared by the modules.
 */
public class CommonUtil {

    private static final CommonUtil INSTANCE = new CommonUtil();

    public static CommonUtil getInstance() {
        return INSTANCE;
    }

    /** The name of the request status, or null for an unknown status. */
    public String getDispStatusName(Long statusId) throws DataAccessException {
        // getResultObject returns one column of the matching StatusDefinition row, cast to String
        // here.
        return (String) DBUtilities.getInstance().getResultObject("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, 0), "STATUSNAME"); //NO I18N
    }

    /** The address users reach the help desk at, as scheme://host[:port] (setting web.url). */
    public String getBaseServerURL() {
        return ServiceDeskUtil.getWebURL();
    }

    /**
     * Whether the current user may see the technicians' cost per hour (and the costs built from
     * it): an administrator.
     */
    public boolean isAllowedToViewCostPerHour() {
        // The check is made against the current user's roles as ServiceDeskUtil reports them, not
        // against a user passed in.
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"); //NO I18N
    }

    /**
     * The users of the ids (id to name) in their order; empty for none.
     */
    public Map getUsertMap(ArrayList userIds) throws Exception {
        // A LinkedHashMap keeps the ids in the order of the list given.
        Map users = new LinkedHashMap();
        // A null list is treated as empty. Each element must be a Long, or the cast below throws
        // ClassCastException.
        for (Object id : userIds == null ? new ArrayList() : userIds) {
            users.put(id, ServiceDeskUtil.getInstance().getUserName((Long) id));
        }
        return users;
    }

    /** The cost per hour of each of the users (PortalUsers.COSTPERHOUR; 0 when not set). */
    public Map<Long, Double> getUserCostMap(ArrayList<Long> userIds) throws DataAccessException {
        Map<Long, Double> costs = new HashMap<>();
        // Unlike getUsertMap, the list must not be null here; a null list throws at the loop.
        for (Long userId : userIds) {
            Object cost = DBUtilities.getInstance().getResultObject("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0), "COSTPERHOUR"); //NO I18N
            // Any numeric column type is accepted through Number. A user with no value gets 0.0,
            // so cost sums never see null.
            costs.put(userId, cost == null ? 0D : ((Number) cost).doubleValue());
        }
        return costs;
    }

    /** The time in the current user's time format; "-" for no time. */
    public String getDispTimeFromLong(Long time) throws Exception {
        // The "-" text is what is returned when time is null.
        return ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getAccountId(), time, "-"); //NO I18N
    }

    /** The date in the current user's date format; "-" for no time. */
    public String getDispDateFromLong(Long time) throws Exception {
        return ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getAccountId(), time, "-", Boolean.TRUE); //NO I18N
    }

    /** The user's display name, or null for no user. */
    public String getDispUserName(Long userId) throws Exception {
        return userId == null ? null : ServiceDeskUtil.getInstance().getUserName(userId);
    }
}
