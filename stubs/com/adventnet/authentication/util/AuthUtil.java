// Stand-in for com.adventnet.authentication.util.AuthUtil of the sign-in framework (not served by
// any registry): the credential held for the current thread, built from the login rows, and
// password changes on those rows.
package com.adventnet.authentication.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class AuthUtil {

    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    /**
     * The credential held for the current thread, or null.
     */
    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    /**
     * Holds the credential for the current thread.
     */
    public static void setUserCredential(Credential credential) {
        CREDENTIAL.set(credential);
    }

    /**
     * Clears the current thread's credential.
     */
    public static void flushCredentials() {
        CREDENTIAL.remove();
    }

    /**
     * The credential of the login of this name and password, with the roles of its account; null
     * when no login has this name and password.
     */
    public static Credential getCredential(String loginName, String password) throws DataAccessException {
        Row login = getLogin(loginName);
        if (login == null || password == null || !password.equals(login.get("PASSWORD"))) { //NO I18N
            return null;
        }
        Long accountId = (Long) DataAccess.get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), login.get("LOGIN_ID"), 0)) //NO I18N
                .getFirstValue("AaaAccount", "ACCOUNT_ID"); //NO I18N
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole")); //NO I18N
        query.addJoin(new Join("AaaRole", "SDAuthorizedRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 2)); //NO I18N
        query.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID")); //NO I18N
        query.addSelectColumn(Column.getColumn("AaaRole", "NAME")); //NO I18N
        query.setCriteria(new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountId, 0)); //NO I18N
        List roles = new ArrayList();
        for (Iterator it = DataAccess.get(query).getRows("AaaRole"); it.hasNext();) { //NO I18N
            roles.add(((Row) it.next()).get("NAME")); //NO I18N
        }
        return new Credential((String) login.get("NAME"), (Long) login.get("USER_ID"), accountId, roles); //NO I18N
    }

    /**
     * Sets a new password on the login after checking its old one. The service name is not used:
     * this program has one.
     */
    public static void changePassword(String loginName, String serviceName, String oldPassword, String newPassword) throws PasswordException, DataAccessException {
        Row login = getLogin(loginName);
        if (login == null) {
            throw new PasswordException("No login " + loginName); //NO I18N
        }
        if (oldPassword == null || !oldPassword.equals(login.get("PASSWORD"))) { //NO I18N
            throw new PasswordException("The old password is wrong"); //NO I18N
        }
        setPassword(loginName, newPassword);
    }

    /**
     * Sets a new password on the login. The service name is not used: this program has one.
     */
    public static void changePassword(String loginName, String serviceName, String newPassword) throws PasswordException, DataAccessException {
        if (getLogin(loginName) == null) {
            throw new PasswordException("No login " + loginName); //NO I18N
        }
        setPassword(loginName, newPassword);
    }

    private static void setPassword(String loginName, String newPassword) throws PasswordException, DataAccessException {
        if (newPassword == null || newPassword.isEmpty()) {
            throw new PasswordException("The new password is empty"); //NO I18N
        }
        DataObject logins = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0)); //NO I18N
        Row login = logins.getFirstRow("AaaLogin"); //NO I18N
        login.set("PASSWORD", newPassword); //NO I18N
        logins.updateRow(login);
        DataAccess.update(logins);
    }

    private static Row getLogin(String loginName) throws DataAccessException {
        if (loginName == null) {
            return null;
        }
        return DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0)).getFirstRow("AaaLogin"); //NO I18N
    }
}
