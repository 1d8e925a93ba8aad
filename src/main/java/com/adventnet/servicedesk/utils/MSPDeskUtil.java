/*
 * Builds query criteria and looks up ids for the edition's request rules: the point-of-contact
 * rule on a column, the ids of two fixed roles found by name, and id/name pairs of accounts for a
 * rule's values. Both role ids are read through the shared getRoleId. Account values are filtered
 * against a fresh AccountDefinition subquery built by accountQuery on every call.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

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
        // Only the comparator varies, and the value is always null: "true" picks 0, and anything
        // else, null included, picks 1.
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

    /**
     * Reads ROLE_ID from the AaaRole row whose NAME matches the name.
     */
    private Long getRoleId(String name) throws DataAccessException {
        return (Long) DBUtilities.getInstance().getResultObject("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), name, 0), "ROLE_ID"); //NO I18N
    }

    /**
     * The names of the values of a rule on an account field: for "account", each account of the
     * ids (its organization's NAME) as {id, name}; nothing for any other field.
     */
    public JSONArray getCritValuesForSCP(String field, ArrayList ids) throws DataAccessException {
        JSONArray values = new JSONArray();
        // ids must not be null; an empty list returns an empty array without a query, and so does
        // any field other than "account".
        if ("account".equals(field) && !ids.isEmpty()) { //NO I18N
            // Both conditions use the same comparator on ORG_ID, one against the given ids and one
            // against the AccountDefinition subquery, and they are joined with and, so a row is
            // returned only when it meets both.
            Criteria crit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), ids.toArray(), 8) //NO I18N
                    .and(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), new DerivedColumn("ORG_ID", accountQuery()), 8)); //NO I18N
            for (Iterator it = DataAccessUtil.getInstance().get("SDOrganization", crit).getRows("SDOrganization"); it.hasNext();) { //NO I18N
                Row row = (Row) it.next();
                // The id is sent as a string; org.json drops the "name" key when NAME is null.
                values.put(new JSONObject().put("id", row.get("ORG_ID").toString()).put("name", row.get("NAME"))); //NO I18N
            }
        }
        return values;
    }

    private static SelectQuery accountQuery() {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AccountDefinition")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID")); //NO I18N
        return sq;
    }
}
