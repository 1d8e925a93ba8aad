/*
 * Writes and deletes ServiceApprover rows keyed only by user id, through DataAccessUtil. Adding
 * builds a one-row DataObject, and deleting removes every row for the listed users in a single
 * call.
 */
package com.calvodex.servicedesk.utils;

import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The approvers of service requests (ServiceApprover rows).
 */
public class ServiceTemplateUtil {

    /** Makes the user an approver of service requests; adding one twice fails as a duplicate. The other values are not used. */
    public static void addApproverDetails(Long userId, Object templateId, Object level, boolean notify, String comments) throws DataAccessException {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        // Only USERID is set on the row, so each user has at most one approver row whatever
        // template, level or notify values are passed.
        Row row = new Row("ServiceApprover"); //NO I18N
        row.set("USERID", userId); //NO I18N
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
    }

    /** The users no longer approve service requests. */
    public static void deleteApproverDetails(List<Long> userIds) throws DataAccessException {
        // userIds must not be null. All the ids are matched by one list criteria, so a single
        // delete covers every listed user.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ServiceApprover", "USERID"), userIds.toArray(), 8)); //NO I18N
    }
}
