package com.adventnet.servicedesk.utils;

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
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.server.ServiceDeskServer;

import java.io.File;

/**
 * Help-desk utilities; here the current user: the credential held for the thread (set at sign-in
 * for a web or API request).
 */
public class ServiceDeskUtil {

    private static ServiceDeskUtil sdUtil = null;

    protected ServiceDeskUtil() {
    }

    public static synchronized ServiceDeskUtil getInstance() {
        if (sdUtil == null) {
            sdUtil = new ServiceDeskUtil();
        }
        return sdUtil;
    }

    /**
     * Whether the licence is for the managed-service-provider edition; no licence is installed,
     * so the plain edition runs and this is false.
     */
    public static boolean isMSPLicense() {
        return false;
    }

    /**
     * Whether the licence is for the service-provider edition; false for the plain edition.
     */
    public static boolean isSCPLicense() {
        return false;
    }

    public static boolean isMSPOrSCP() {
        return isMSPLicense() || isSCPLicense();
    }

    /**
     * The folder of the attachment files, relative to the server's working folder.
     */
    public String getAttachmentPath() {
        return ".." + File.separator + "fileAttachments"; //NO I18N
    }

    /**
     * The current helpdesk's sub-folder of the file folders: none in a plain setup, the helpdesk
     * id (with a separator after it) when several helpdesks are set up.
     */
    public String getPortalBasedPath() {
        return MDHSettings.getInstance().isMDHSetup() ? MDHThreadLocal.getHelpdesk() + File.separator : ""; //NO I18N
    }

    /**
     * A new instance of the class that the setting util.class.KEY names in place of a utility
     * class (the argument is null at every call), or null when none is set.
     */
    public static Object getUtilClassInstance(String key, Object arg) {
        String className = ServiceDeskServer.getSetting("util.class." + key); //NO I18N
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Whether requesters who sign themselves up wait for approval: the GlobalConfig setting
     * RequesterFeatures / UnapprovedRequester.
     */
    public static boolean isUnapprovedRequesterEnabled() {
        try {
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequesterFeatures", 0) //NO I18N
                    .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "UnapprovedRequester", 0)); //NO I18N
            return "true".equals(DBUtilities.getInstance().getResultObject("GlobalConfig", crit, "PARAMVALUE")); //NO I18N
        } catch (DataAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Whether the current user may see requesters waiting for approval: those who may create
     * requesters.
     */
    public boolean showUnapprovedRequesterInfo() {
        return isUserContainsRole("CreateRequester"); //NO I18N
    }

    public static SDAuthorizationUtil getSDAuthorizationUtil() {
        return SDAuthorizationUtil.getInstance();
    }

    /**
     * The current user's id, or null when no one is signed in on this thread.
     */
    public Long getUserId() {
        Credential cred = AuthUtil.getUserCredential();
        return cred == null ? null : cred.getUserId();
    }

    /**
     * "Technician" when the current user is a technician, else "Requester"; null when no one is
     * signed in on this thread.
     */
    public String getUserType() {
        return getUserType(getUserId());
    }

    /**
     * "Technician" for a technician (a user with a PortalTechnicians row), else "Requester"; null
     * for a null user.
     */
    public String getUserType(Long userId) {
        if (userId == null) {
            return null;
        }
        try {
            boolean technician = !DataAccess.get("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, 0)).isEmpty(); //NO I18N
            return technician ? "Technician" : "Requester"; //NO I18N
        } catch (DataAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public boolean isTechnician() {
        return "Technician".equals(getUserType()); //NO I18N
    }

    /**
     * Whether the user's account holds the role of this name.
     */
    public boolean isUserContainsRole(String roleName, Long userId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole")); //NO I18N
        query.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID")); //NO I18N
        query.addJoin(new Join("AaaRole", "SDAuthorizedRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN)); //NO I18N
        query.addJoin(new Join("SDAuthorizedRole", "AaaAccount", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN)); //NO I18N
        query.addJoin(new Join("AaaAccount", "AaaLogin", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN)); //NO I18N
        query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, 0) //NO I18N
                .and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0))); //NO I18N
        return !DataAccess.get(query).isEmpty();
    }

    /**
     * Whether the current user's account holds the role of this name.
     */
    public boolean isUserContainsRole(String roleName) {
        Credential cred = AuthUtil.getUserCredential();
        return cred != null && cred.getRoles().contains(roleName);
    }
}
