/*
 * Builds the task list criteria for an API request: with no navigation or no parent id it asks
 * TaskScopeUtils for the home page's all-tasks list, otherwise for the tasks under the parent
 * entity's name and id.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.handler.ListScope;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * The tasks a user may list (TaskScopeUtils.getTaskListCriteria): those of the record they are
 * listed under, or at the top level the tasks of the home page's list ("HomeAllTasks").
 */
public class TaskListScope implements ListScope {

    @Override
    public Criteria getCriteria(APIRequest apiRequest) throws Exception {
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        // A missing navigation and a navigation without a parent id both take the top-level list.
        if (navigationInfo == null || navigationInfo.getParentId() == null) {
            return TaskScopeUtils.getInstance().getTaskListCriteria("HomeAllTasks", null, null); //NO I18N
        }
        return TaskScopeUtils.getInstance().getTaskListCriteria(navigationInfo.getParentEntity().getName(), navigationInfo.getParentId(), null);
    }
}
