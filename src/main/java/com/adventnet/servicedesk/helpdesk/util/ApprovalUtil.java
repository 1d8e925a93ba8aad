package com.adventnet.servicedesk.helpdesk.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The approvals of requests.
 */
public class ApprovalUtil {

    private static final ApprovalUtil INSTANCE = new ApprovalUtil();

    public static ApprovalUtil getInstance() {
        return INSTANCE;
    }

    /** The approval statuses (ApprovalStatusDefinition rows), id to name. */
    public Map getApprStatusMap() throws DataAccessException {
        Map statuses = new LinkedHashMap();
        for (Iterator it = DataAccessUtil.getInstance().get("ApprovalStatusDefinition", (Criteria) null).getRows("ApprovalStatusDefinition"); it.hasNext();) { //NO I18N
            Row row = (Row) it.next();
            statuses.put(row.get("STATUSID"), row.get("STATUSNAME")); //NO I18N
        }
        return statuses;
    }
}
