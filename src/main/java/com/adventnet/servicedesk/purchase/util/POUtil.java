/*
 * Keeps the POApprover rows that mark a user as a purchase-order approver and hold his cost limit.
 * Every method works by USERID. The check and the update read the user's rows through getApprover,
 * add builds one new row, and delete removes the rows of all given ids in one call.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The approvers of purchase orders (POApprover rows: the user and the highest cost he approves,
 * -1 for any).
 */
public class POUtil {

    /** Whether the user approves purchase orders. */
    public static boolean isPOApprover(Long userId) throws DataAccessException {
        // Any POApprover row for the user counts, whatever its limit.
        return !getApprover(userId).isEmpty();
    }

    /** Makes the user an approver up to the cost. The other values are not used. */
    public static void addApproverDetails(Long userId, Double limit, Long currencyId, boolean notify, String comments) throws DataAccessException {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("POApprover"); //NO I18N
        row.set("USERID", userId); //NO I18N
        row.set("APPROVALLIMIT", limit); //NO I18N
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
    }

    /** Sets the cost up to which the approver approves. The other values are not used. */
    public static void updateApproverDetails(Long userId, Double limit, Long currencyId, boolean notify, String comments) throws DataAccessException {
        // Only the first row of the user is changed; a user with no row is left as he is and no
        // row is created.
        DataObject dobj = getApprover(userId);
        Row row = dobj.getRow("POApprover"); //NO I18N
        if (row != null) {
            row.set("APPROVALLIMIT", limit); //NO I18N
            dobj.updateRow(row);
            DataAccessUtil.getInstance().update(dobj);
        }
    }

    /** The users (ids) no longer approve purchase orders. */
    public static void deleteApproverDetails(String[] userIds) throws DataAccessException {
        // Each id string is parsed with Long.valueOf, so a non-numeric entry throws
        // NumberFormatException before the delete runs.
        Long[] ids = new Long[userIds.length];
        for (int i = 0; i < userIds.length; i++) {
            ids[i] = Long.valueOf(userIds[i]);
        }
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("POApprover", "USERID"), ids, 8)); //NO I18N
    }

    private static DataObject getApprover(Long userId) throws DataAccessException {
        return DataAccessUtil.getInstance().get("POApprover", new Criteria(Column.getColumn("POApprover", "USERID"), userId, 0)); //NO I18N
    }
}
