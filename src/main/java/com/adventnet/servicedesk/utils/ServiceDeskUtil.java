package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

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
