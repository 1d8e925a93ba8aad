/*
 * Looks up a help-desk user's login id through one shared instance. It reads AaaLogin.LOGIN_ID
 * from the row whose USER_ID equals the given id.
 */
package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * The technicians' keys, held per login.
 */
public class TechnicianKeyUtil {

    private static final TechnicianKeyUtil INSTANCE = new TechnicianKeyUtil();

    public static TechnicianKeyUtil getInstance() {
        return INSTANCE;
    }

    /** The user's login (AaaLogin.LOGIN_ID), or null for a user without one. */
    public Long getLoginID(Long userId) throws DataAccessException {
        // Reads a single column through DBUtilities. A database failure reaches the caller as a
        // DataAccessException.
        return (Long) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0), "LOGIN_ID"); //NO I18N
    }
}
