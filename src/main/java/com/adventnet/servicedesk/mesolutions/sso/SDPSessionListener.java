/*
 * Cleans up after a destroyed HTTP session: the parent cleanup runs only under a cache-flag
 * condition, then the user id is read from one of two session attributes. For technicians it
 * clears availability status, calls the SSO logout when that setting is on, and sends a remote
 * plugin logout if a ticket was mapped to the session. Everything after the parent call sits in
 * one try, so failures are logged rather than propagated.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.common.AESessionListener;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSessionEvent;

public class SDPSessionListener extends AESessionListener
{
    private static Logger logger = Logger.getLogger(SDPSessionListener.class.getName());
    @Override
    public void sessionDestroyed(final HttpSessionEvent se)
    {
        String cacheData = (String) CacheUtil.getFromCache("LOAD_BALANCER_SHUTDOWN");
        // Because && binds tighter than ||, the parent runs when the flag is absent, or when it
        // equals "fromShutdown" and this node is primary; any other value skips it.
        if (cacheData == null || ("fromShutdown").equals(cacheData) && LoadbalancerUtil.getInstance().isPrimary()) {
            super.sessionDestroyed(se);
        }
        String sessId = se.getSession().getId();
        try {
            // Falls back to the "LoggedUserId" attribute when "userID" is absent; both may be
            // null, and getUserType is still called with that null.
            Long userID = (Long) se.getSession().getAttribute("userID");
            if (userID == null) {
                userID = (Long) se.getSession().getAttribute("LoggedUserId");
            }
            String userType = HdServiceDeskUtil.getInstance().getUserType(userID);
            if (userID != null && userType != null) {
                if ("Technician".equals(userType) || MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userID)) {
                    // Availability status is deleted only when isUserLoggedin reports false for
                    // this user.
                    boolean isUserLoggedin = AuthenticationUtil.isUserLoggedin(userID);
                    if (!isUserLoggedin) {
                        TechnicianAvailabilityUtil.getInstance().deleteTechAvailabilityStatus(userID);
                    }
                }
            }
            logger.log(Level.FINE,"userID inside sdpsessionlistener : {0}" ,userID);
            try {
                // Boolean.valueOf yields false for null or any text other than "true" (ignoring
                // case), so a missing setting skips the logout; the inner catch keeps an SSO
                // failure from stopping the ticket logout below.
                final Boolean isSSOEnabledFromDB = Boolean.valueOf(ConfigurationInterface.getConfigDetails("isSSOEnabled"));
                if (isSSOEnabledFromDB) {
                    ConfigurationInterface.getInstance().logoutZROPUser(userID);
                }
            }
            catch (final Exception exception) {
                logger.log(Level.SEVERE, "Exception in Analytics Plus SSO logout of SDPSessionListener", exception);
            }
            // A null ticket means nothing was mapped to this session id, so no remote logout is
            // sent.
            String ticketId = SDPAuthenticationUtil.getInstance().removeSession(sessId);
            if (ticketId != null) {
                // Builds "/logout.do?action=dcpluginlogout&integrationMode=true&ticket=<id>", sent
                // as a GET only when the server-and-plugin check passes, after the menu map is
                // reset.
                StringBuffer urlString = new StringBuffer("/logout.do");
                urlString.append("?");
                urlString.append("action=dcpluginlogout");
                urlString.append("&");
                urlString.append("integrationMode=true");
                urlString.append("&");
                urlString.append("ticket=").append(ticketId);
                boolean isDCSeverAndPluginEnabled = DCCommonUtil.getInstance().isDCSeverAndPluginEnabled();
                if (isDCSeverAndPluginEnabled) {
                    DCUtil.resetDCMenuMap();
                    HashMap<String,String> headers = new HashMap<>();
                    headers.put("Content-Type","UTF-8");
                    DCCommonUtil.getInstance().fetchRemoteResponse(urlString.toString(), headers, null, "GET");
                }
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in sessionDestroyed() of SDPSessionListener : ",e);
        }
    }
}
