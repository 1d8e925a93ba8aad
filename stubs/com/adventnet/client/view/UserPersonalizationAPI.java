// Stand-in for the list-view host's UserPersonalizationAPI: preferences kept per user account.
package com.adventnet.client.view;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * A user's preferences by key: UserPersonalization rows (ACCOUNT_ID, PREFKEY, PREFVALUE).
 */
public final class UserPersonalizationAPI {

    private UserPersonalizationAPI() {
    }

    /** Stores the account's preference of this key, replacing the one it had. */
    public static void setUserPreference(String key, Long accountId, String value) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("UserPersonalization", "ACCOUNT_ID"), accountId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("UserPersonalization", "PREFKEY"), key, 0)); //NO I18N
        DataObject dobj = DataAccess.get("UserPersonalization", crit); //NO I18N
        Row row = dobj.getRow("UserPersonalization"); //NO I18N
        if (row == null) {
            row = new Row("UserPersonalization"); //NO I18N
            row.set("ACCOUNT_ID", accountId); //NO I18N
            row.set("PREFKEY", key); //NO I18N
            row.set("PREFVALUE", value); //NO I18N
            dobj.addRow(row);
        } else {
            row.set("PREFVALUE", value); //NO I18N
            dobj.updateRow(row);
        }
        DataAccess.update(dobj);
    }

    /** The account's preference of this key, or null. */
    public static String getUserPreference(String key, Long accountId) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("UserPersonalization", "ACCOUNT_ID"), accountId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("UserPersonalization", "PREFKEY"), key, 0)); //NO I18N
        Row row = DataAccess.get("UserPersonalization", crit).getRow("UserPersonalization"); //NO I18N
        return row == null ? null : (String) row.get("PREFVALUE"); //NO I18N
    }
}
