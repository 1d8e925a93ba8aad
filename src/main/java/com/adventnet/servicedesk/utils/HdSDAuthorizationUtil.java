package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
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
        AuthUtil.flushCredentials();
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin")); //NO I18N
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN)); //NO I18N
        query.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.LEFT_JOIN)); //NO I18N
        query.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.LEFT_JOIN)); //NO I18N
        for (String table : new String[] {"AaaLogin", "AaaAccount", "AaaRole"}) { //NO I18N
            query.addSelectColumn(Column.getColumn(table, "*")); //NO I18N
        }
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0)); //NO I18N
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        Row login = dobj.getRow("AaaLogin"); //NO I18N
        if (login == null) {
            return;
        }
        List roles = new ArrayList();
        for (Iterator it = dobj.containsTable("AaaRole") ? dobj.getRows("AaaRole") : new ArrayList().iterator(); it.hasNext();) { //NO I18N
            roles.add(((Row) it.next()).get("NAME")); //NO I18N
        }
        AuthUtil.setUserCredential(new Credential(loginName, (Long) login.get("USER_ID"), (Long) dobj.getFirstValue("AaaAccount", "ACCOUNT_ID"), roles)); //NO I18N
    }
}
