package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;

/**
 * Request rules of the managed-service-provider edition.
 */
public class MSPDeskUtil {

    private static final MSPDeskUtil INSTANCE = new MSPDeskUtil();

    private MSPDeskUtil() {
    }

    public static MSPDeskUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The "is point of contact" rule on the column: the opposite of the rule's "is not" form,
     * which takes "true" as a set column.
     */
    public Criteria getPOCCrit(String value, Column column) {
        return new Criteria(column, null, "true".equals(value) ? 0 : 1, false); //NO I18N
    }

    /** The id of the point-of-contact role of the customer accounts (AaaRole SDPointOfContact), or null. */
    public Long getPointOfContactRoleId() throws DataAccessException {
        return getRoleId("SDPointOfContact"); //NO I18N
    }

    /** The id of the account managers' role (AaaRole SDAccountManager), or null. */
    public Long getAccountManagersRoleId() throws DataAccessException {
        return getRoleId("SDAccountManager"); //NO I18N
    }

    private Long getRoleId(String name) throws DataAccessException {
        return (Long) DBUtilities.getInstance().getResultObject("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), name, 0), "ROLE_ID"); //NO I18N
    }
}
