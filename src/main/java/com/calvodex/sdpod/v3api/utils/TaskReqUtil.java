/*
 * Answers, through a shared instance, whether a request template lets requesters see the tasks of
 * its requests.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * The task settings of request templates.
 */
public class TaskReqUtil {

    private static final TaskReqUtil INSTANCE = new TaskReqUtil();

    public static TaskReqUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Whether requesters see the tasks of the template's requests
     * (RequestTemplate_List.SHOW_TASKS_TO_REQUESTER); false for no template.
     */
    public boolean getCanRequesterViewTasksConfig(Long templateId) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0); //NO I18N
        // A null templateId short-circuits to false before any lookup; otherwise only a stored
        // TRUE counts, so a missing template or a null SHOW_TASKS_TO_REQUESTER also gives false.
        return templateId != null && Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("RequestTemplate_List", crit, "SHOW_TASKS_TO_REQUESTER")); //NO I18N
    }
}
