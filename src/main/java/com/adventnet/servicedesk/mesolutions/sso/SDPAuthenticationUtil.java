/*
 * Keeps the link between web sessions and sign-on tickets in SSOSessionTicket. removeSession reads
 * a session's ticket before deleting its rows, so the ticket can still be returned afterwards.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Single sign-on with the desktop-management plug-in: the plug-in's ticket of each web session
 * that signed in through it (SSOSessionTicket rows).
 */
public class SDPAuthenticationUtil {

    private static final SDPAuthenticationUtil INSTANCE = new SDPAuthenticationUtil();

    private SDPAuthenticationUtil() {
    }

    public static SDPAuthenticationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Forgets the session's sign-on and returns its ticket, or null when it had none.
     */
    public String removeSession(String sessionId) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("SSOSessionTicket", "SESSIONID"), sessionId, 0); //NO I18N
        // The lookup must come before the delete, because once the rows are gone the ticket can no
        // longer be read. The same criteria serves both calls.
        String ticket = (String) DBUtilities.getInstance().getResultObject("SSOSessionTicket", crit, "TICKET"); //NO I18N
        // Nothing is deleted when no ticket is found, so a session without a sign-on costs only
        // the lookup.
        if (ticket != null) {
            DataAccessUtil.getInstance().delete(crit);
        }
        return ticket;
    }
}
