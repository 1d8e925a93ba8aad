package com.adventnet.servicedesk.helpdesk.workorder.action;

import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

/**
 * The column transformer of request lists.
 */
public class WorkOrderColumnTransformer extends SDDefaultTransformer {
}
