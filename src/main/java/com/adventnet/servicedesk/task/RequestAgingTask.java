/*
 * Closes aged requests for each helpdesk in the multi-helpdesk settings. For each one it binds
 * that helpdesk to the current thread, reads two global config values, and asks WorkOrderUtil to
 * check aged resolved or denied requests when the matching value exists. A failure in one helpdesk
 * is logged and the loop moves on, and the thread binding is cleared after each pass.
 */
package com.adventnet.servicedesk.task;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestAgingTask implements Task
{
	private static Logger logger = Logger.getLogger(RequestAgingTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) {
    logger.log(Level.INFO, "RequestAging Thread name is : {0}", Thread.currentThread().getName());
    try {

        MDHSettings mdhSettings = MDHSettings.getInstance();
        Map helpdeskDetails = mdhSettings.getHelpdeskDetails();
        for (Object key : helpdeskDetails.keySet()) {
            try {

                // A key that is not a Long throws here, and the inner catch skips only that
                // helpdesk.
                Long helpdeskID = (Long) key;
                // MDHThreadLocal used to set the helpdesk for the current thread.
                MDHThreadLocal.loadHelpdeskDetails(helpdeskID);

                String resolvedTicket = GlobalConfigUtil.getInstance().getGlobalConfigValue("AgingDays",
                        "RequestAgingConfiguration");
                String deletedTicket = GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSE_DELAY_DAYS",
                        "CLOSE_REQUEST_ON_DENIAL");

                // Only presence is tested; the value itself is never parsed in this method.
                if(resolvedTicket != null)
                {
                    WorkOrderUtil.getInstance().checkAgedRequests("CloseResolvedRequests");
                }
                if(deletedTicket != null)
                {
                    WorkOrderUtil.getInstance().checkAgedRequests("CloseDeniedRequests");
                }
            } catch (Exception innerEx) {
                logger.log(Level.SEVERE, "Exception executing task RequestAgingTask", innerEx);
            } finally {
                // Clearing in finally stops one helpdesk's binding leaking into the next pass or
                // later work on this thread.
                MDHThreadLocal.remove();
            }
        }
    } catch (Exception ex) {
        // Reached only when loading the helpdesk map itself fails.
        logger.log(Level.SEVERE, "Exception executing task RequestAgingTask", ex);
    }
}
    @Override
    public void stopTask() {
    }
}
