// Stand-in for com.calvodex.mdh.MDHUsers of the helpdesk (portal) framework (not served by any
// registry): the signed-in user and whether a user belongs to the current helpdesk (PortalUsers,
// PortalTechnicians rows).
package com.calvodex.mdh;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

public final class MDHUsers {

    private static final Logger LOGGER = Logger.getLogger(MDHUsers.class.getName());

    private static final MDHUsers INSTANCE = new MDHUsers();

    private MDHUsers() {
    }

    public static MDHUsers getInstance() {
        return INSTANCE;
    }

    /**
     * The id of the user signed in on this thread, or null.
     */
    public Long getUserId() {
        Credential credential = AuthUtil.getUserCredential();
        return credential == null ? null : credential.getUserId();
    }

    /**
     * Whether the user is an active user of the current helpdesk.
     */
    public boolean isPortalUser(Long userId) {
        return isMember(userId, false);
    }

    /**
     * Whether the user is an active technician of the current helpdesk.
     */
    public boolean isPortalTechnician(Long userId) {
        return isMember(userId, true);
    }

    private boolean isMember(Long userId, boolean technician) {
        if (userId == null) {
            return false;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers")); //NO I18N
        query.addSelectColumn(Column.getColumn("PortalUsers", "ID")); //NO I18N
        if (technician) {
            query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, Join.INNER_JOIN)); //NO I18N
        }
        query.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0)) //NO I18N
                .and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0))); //NO I18N
        try {
            return !DataAccess.get(query).isEmpty();
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the helpdesk users", ex); //NO I18N
            return false;
        }
    }
}
