/*
 * Looks up a user's login, and sets the thread's credential for a login given by name.
 * loadUserCredential reads the AaaLogin and AaaAccount rows and the user's roles, then hands a
 * Credential to AuthUtil.
 */
package com.adventnet.servicedesk.utils;


import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;

/**
 * The logins of users and the credential of a login for work done on a user's behalf.
 */
public class HdSDAuthorizationUtil {

    private static final HdSDAuthorizationUtil INSTANCE = new HdSDAuthorizationUtil();

    public static HdSDAuthorizationUtil getInstance() {
        return INSTANCE;
    }

    /** The user's AaaLogin row (NAME, DOMAINNAME), or null when the user has no login. */
    public Row hasLogin(Long userId) throws Exception {
        return DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0)).getRow("AaaLogin"); //NO I18N
    }

    /**
     * Holds the credential of the login (with its account's roles) for the current thread; an
     * unknown login leaves no credential.
     *
     * @param domainName the login's domain ("-" for none; logins here have no domain)
     */
    public void loadUserCredential(String loginName, String domainName) throws Exception {
        // Credentials are flushed first, so an unknown login leaves the thread with no credential
        // rather than the previous one.
        AuthUtil.flushCredentials();
        Row login = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0)).getRow("AaaLogin"); //NO I18N
        if (login == null) {
            return;
        }
        // If the login has no account row, accountId is null and the credential is still set, with
        // a null account.
        Object accountId = DataAccessUtil.getInstance().get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), login.get("LOGIN_ID"), 0)) //NO I18N
                .getFirstValue("AaaAccount", "ACCOUNT_ID"); //NO I18N
        Long userId = (Long) login.get("USER_ID"); //NO I18N
        // domainName is not read. The login is matched by NAME alone, so when two logins share a
        // name, the first row found is used.
        AuthUtil.setUserCredential(new Credential(loginName, userId, (Long) accountId, ServiceDeskUtil.getInstance().getRolesForUser(userId)));
    }
}
