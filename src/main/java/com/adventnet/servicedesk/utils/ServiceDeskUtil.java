package com.adventnet.servicedesk.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Help-desk utilities; here the current user: the credential held for the thread (set at sign-in
 * for a web or API request).
 */
public class ServiceDeskUtil {

    private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());

    private static ServiceDeskUtil sdUtil = null;

    private Long systemUserId;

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
     * The id of the system user, the user that tasks and scheduled changes act as: the user named
     * System, which has no login.
     */
    public Long getSystemUser() throws DataAccessException {
        if (systemUserId == null) {
            DataObject users = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", 0)); //NO I18N
            systemUserId = (Long) users.getFirstValue("AaaUser", "USER_ID"); //NO I18N
        }
        return systemUserId;
    }

    /**
     * Writes a row of the system log.
     *
     * @param logType 1 a failure, 2 information
     * @param operation 1 add, 2 update, 3 delete
     */
    public void populateSystemLog(String module, String source, String message, String details, int logType, int operation) {
        try {
            DataObject dobj = DataAccess.constructDataObject();
            Row row = new Row("SystemLog"); //NO I18N
            row.set("MODULE", module); //NO I18N
            row.set("SOURCE", source); //NO I18N
            row.set("MESSAGE", message); //NO I18N
            row.set("DETAILS", details); //NO I18N
            row.set("LOGTYPE", logType); //NO I18N
            row.set("OPERATION", operation); //NO I18N
            row.set("USERID", getUserId()); //NO I18N
            row.set("LOGTIME", System.currentTimeMillis()); //NO I18N
            dobj.addRow(row);
            DataAccess.add(dobj);
        } catch (DataAccessException ex) {
            LOGGER.log(Level.SEVERE, "Cannot write the system log: " + message, ex); //NO I18N
        }
    }

    /**
     * "Technician" when the current user is a technician, else "Requester"; null when no one is
     * signed in on this thread.
     */
    public String getUserType() {
        Long userId = getUserId();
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
     * Whether the current user's account holds the role of this name.
     */
    public boolean isUserContainsRole(String roleName) {
        Credential cred = AuthUtil.getUserCredential();
        return cred != null && cred.getRoles().contains(roleName);
    }
}
