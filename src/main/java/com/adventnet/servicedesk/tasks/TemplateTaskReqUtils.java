/*
 * Turns request-template task selections into real tasks on a request (work order) and keeps the
 * links between them in WO_Template_Tasks. createReq_TempTaskToRequest is the main path: it loads
 * the work order's existing links, then either diffs the new selection through
 * checkAdd_DeleteReq_TempTasks or creates every selected task through createTaskFromTemplateDO. It
 * then records one link row per created task and, on first association, copies template
 * dependencies and may trigger tasks. For deferred creation, updateSelectedReqTempTask first
 * stores selected template ids with an empty TASKID, and createSelTasksAfterApproval later creates
 * those tasks and fills TASKID in. The remaining methods query task, project, catalog and field
 * tables or copy template data; the only state shared between calls is the lazily created
 * singleton.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateTaskReqUtils
{

    /**
     * One logger shared by every instance and every static call path of this class.
     */
    private static Logger logger = Logger.getLogger(TemplateTaskReqUtils.class.getName());
    /**
     * Starts null and is filled by the first getInstance call; getInstance returns that same
     * object on every later call.
     */
    private static com.adventnet.servicedesk.tasks.TemplateTaskReqUtils templateTaskReqUtils = null;

    /**
     * Synchronized, so two threads making the first call at the same moment still see only one
     * instance created.
     */
    public static synchronized com.adventnet.servicedesk.tasks.TemplateTaskReqUtils getInstance()
    {
        if (templateTaskReqUtils == null)
        {
            templateTaskReqUtils = new com.adventnet.servicedesk.tasks.TemplateTaskReqUtils();
        }

        return templateTaskReqUtils;

    }

    // Associate TaskTemplate(MAPPINGID) to Request(WORKORDER)
    public String createReq_TempTaskToRequest(String woid, ArrayList reqTempTaskIds, Long reqTemplateID) throws Exception
    {
        // The result is "success" in every case except a first-time association whose dependency
        // replication reports failure, which gives "dependencyCreationFailed"; a null id list
        // returns "success" at once and writes nothing.
        String returnTo = "success";
        logger.log(Level.INFO, "reqTempTaskIds--->" + reqTempTaskIds);
        if (reqTempTaskIds == null)
        {
            return returnTo;
        }
        //Get the tasks already associated for the workorder
        DataObject tempTaskDO = (DataObject) DataAccessUtil.getInstance().get("WO_Template_Tasks", new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), woid, 0));
        HashMap tempToTask = new HashMap();
        HashMap mappingidToTask = new HashMap();
        // Filled with every task template id attached to the request template, in TASKINDEX order;
        // the diff treats this list as the full set of ids that may be removed.
        ArrayList<Long> templateTaskList = new ArrayList<Long>();
        logger.log(Level.FINE, "Tasks for templateID : {0}", reqTemplateID);
        // reqTemplateID must be non-null here, because toString on null throws before any query
        // runs.
        DataObject templateTaskDO = getTemplateTasks(reqTemplateID.toString());
        Iterator iter;
        if (templateTaskDO.containsTable("TaskTemplateDetails"))
        {
            iter = templateTaskDO.getRows("TaskTemplateDetails");
            while (iter.hasNext())
            {
                templateTaskList.add((Long) (((Row) iter.next()).get("TEMPLATEID")));
            }
        }
        if (tempTaskDO.containsTable("WO_Template_Tasks"))
        {
            // Diff path: creates tasks only for newly requested ids, deletes tasks for dropped
            // ids, and leaves new template-id-to-task-id pairs in tempToTask.
            checkAdd_DeleteReq_TempTasks(tempTaskDO, tempToTask, reqTempTaskIds, woid, templateTaskList, reqTemplateID);
        }
        else
        {
            // First-time path: every requested id is sent to the bulk add, and the created pairs
            // come back in tempToTask as task template id mapped to new task id.
            createTaskFromTemplateDO(reqTempTaskIds.toArray(), woid, "request", null, tempToTask);
        }
        // The key is taken out of tempToTask so the loop below sees only template ids as keys; the
        // removed value is put back into mappingidToTask further down.
        HashMap taskIdToFormMap = (HashMap) tempToTask.remove("taskIdToFormMap");

        // Each pair becomes one WO_Template_Tasks row linking work order, request template, task
        // template and created task; the rows are gathered in dob1 and inserted by a single add
        // after the loop.
        Set tempList = tempToTask.keySet();
        if (tempList != null && tempList.size() > 0)
        {
            Iterator tempItr = tempList.iterator();
            DataObject dob1 = (DataObject) ResourcesUtil.getInstance().constructDataObject();
            while (tempItr.hasNext())
            {
                Object val = tempItr.next();
                Row row = new Row("WO_Template_Tasks");
                row.set("WORKORDERID", woid);
                row.set("WO_TEMPLATEID", reqTemplateID);
                row.set("TEMPLATE_TASKID", val);
                row.set("TASKID", tempToTask.get(val));
                dob1.addRow(row);
                // Dependencies are stored per RequestTaskTemplate mapping, so the template id is
                // translated first: task template 5 in request template 100 with MAPPINGID 42,
                // created as task 900, gives the entry 42 -> 900.
                Long mappingId = getMappingIDReqTask((Long) val, reqTemplateID);
                mappingidToTask.put(mappingId, tempToTask.get(val));
            }
            ResourcesUtil.getInstance().add(dob1);
        }
        if (mappingidToTask != null)
        {
            mappingidToTask.put("taskIdToFormMap", taskIdToFormMap);
        }
        // Dependency copying and triggering run only on the first-time path; tasks added later
        // through the diff path go through neither step here.
        if (!tempTaskDO.containsTable("WO_Template_Tasks"))
        {
            // new Long(woid) parses the string id, so a non-numeric woid throws
            // NumberFormatException at this point, after the link rows are already inserted.
            if (!replicateReqTemplateTaskDependencies(mappingidToTask, "Task_Dependencies", new Long(woid), reqTemplateID, "request"))
            {
                returnTo = "dependencyCreationFailed";
            }
        }

        return returnTo;
    }

    /**
     * Reads MAPPINGID of the RequestTaskTemplate row that pairs one task template with one request
     * template, both given as criteria values.
     */
    public Long getMappingIDReqTask(Long template_id, Long assocentity) throws Exception
    {
        // Fetch the assoc Temp Tasks for the Request templates

        Criteria req_tmpl_crit = new Criteria(Column.getColumn("RequestTaskTemplate", "TEMPLATEID"), template_id, 0);
        // Unboxes assocentity, so a null request template id throws NullPointerException before
        // the lookup.
        req_tmpl_crit = req_tmpl_crit.and(new Criteria(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"), new Long(assocentity.longValue()), 0));
        Long mappingId = (Long) DBUtilities.getInstance().getResultObject("RequestTaskTemplate", req_tmpl_crit, "MAPPINGID");
        return mappingId;
    }

    /**
     * Convenience form with no project id and no result map, so created task ids are not reported
     * back to the caller.
     */
    public Map createTaskFromTemplateDO(Object[] templateids, String assocentity, String module) throws Exception
    {
        return createTaskFromTemplateDO(templateids, assocentity, module, null, null);
    }

    /**
     * Convenience form that passes no parent template id.
     */
    public Map createTaskFromTemplateDO(Object[] templateids, String assocentity, String module, String projectid, HashMap tempToTask) throws Exception
    {
        return createTaskFromTemplateDO(null, templateids, assocentity, module, projectid, tempToTask);
    }
    
    /**
     * Builds one {"template":{"id":...}} entry per id and sends them all in one bulk add as the
     * system user; module "request" with assocentity "12" gives entity "request_task" and path
     * "/requests/12/tasks". parentTemplateId and projectid are not read; created ids reach the
     * caller only through tempToTask, and the returned map is always a new empty HashMap.
     */
    public Map createTaskFromTemplateDO(Long parentTemplateId, Object[] templateids, String assocentity, String module, String projectid, HashMap tempToTask) throws Exception
    {
		// Build one task entry per template and add them through the bulk API
        JSONArray templateArr = new JSONArray();
        // An empty templateids array still produces a bulk add call, with an empty JSON array.
        int len = templateids.length;
        
        for(int i = 0; i < len; i++)
        {
            templateArr.put(new JSONObject().put("template", new JSONObject().put("id", templateids[i])));
        }
        APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI(module+"_task", "/"+module+"s/" + assocentity + "/tasks", templateArr, ServiceDeskUtil.getInstance().getSystemUser(), true, false, true, true, null, false, false);
        if ("request".equalsIgnoreCase(module))
        {
            // The response is read only for module "request" with a non-null tempToTask, and only
            // when its shape matches the count: more than one id expects JSONObject[], exactly one
            // expects a single JSONObject; any other case leaves tempToTask unchanged.
            if(tempToTask != null && apiRequest != null && apiRequest.er != null && ((templateids.length > 1 && apiRequest.er.getData() instanceof JSONObject[]) || (templateids.length == 1 && apiRequest.er.getData() instanceof JSONObject)))
            {
                if(templateids.length > 1)
                {
                    JSONObject[] data = (JSONObject[]) apiRequest.er.getData();
                    if(data != null)
                    {
                        len = data.length;
                        for(int i = 0; i < len ; i++)
                        {
                            JSONObject taskJSON = (JSONObject) data[i];

                            // Each created task's template.id and id are parsed through their
                            // string form into Longs; a response entry
                            // {"id":900,"template":{"id":5}} puts 5 -> 900.
                            tempToTask.put(new Long(taskJSON.getJSONObject("template").get("id").toString()), new Long(taskJSON.get("id").toString()));
                        }
                    }
                }
                else
                {
                    JSONObject data = (JSONObject) apiRequest.er.getData();

                    // Single-id response: the same template-id-to-task-id pair is taken from the
                    // lone object.
                    tempToTask.put(new Long(data.getJSONObject("template").get("id").toString()), new Long(data.get("id").toString()));
                }
            }
        }
        return new HashMap();
    }

    /**
     * Copies every task-template mapping of one request template to another, then copies their
     * properties and dependencies. Each mapping is inserted in its own add call, so the MAPPINGID
     * generated for it can be read back and paired with the old one before the next row is copied.
     */
    public void copyTemplateTasks(Long srcTempId, Long destTempId) throws Exception
    {
        DataObject tempDO = null;
        DataObject newDO = null;
        DataObject dob = getTemplateTasks(srcTempId.toString());
        Iterator itr = dob.getRows("RequestTaskTemplate");
        HashMap oldTaskTONewTask = new HashMap();
        while (itr.hasNext())
        {
            // A fresh data object per row keeps exactly one RequestTaskTemplate row in it, which
            // is what lets the null-criteria getValue below return the new row's MAPPINGID.
            tempDO = (DataObject) ResourcesUtil.getInstance().constructDataObject();
            Row row = (Row) itr.next();
            Long mappingId = (Long) row.get("MAPPINGID");
            Long task_templateid = (Long) row.get("TEMPLATEID");
            Long task_index = (Long) row.get("TASKINDEX");
            Boolean has_props = (Boolean) row.get("HASPROPERTIES");
            Row reqTempTask = new Row("RequestTaskTemplate");
            reqTempTask.set("REQTEMPLATEID", destTempId);
            reqTempTask.set("TEMPLATEID", task_templateid);
            reqTempTask.set("TASKINDEX", task_index);
            reqTempTask.set("HASPROPERTIES", has_props);
            tempDO.addRow(reqTempTask);
            newDO = ResourcesUtil.getInstance().add(tempDO);
            // oldTaskTONewTask maps source MAPPINGID to the new MAPPINGID; the dependency copy
            // after the loop relies on this map to rewrite each dependency pair.
            oldTaskTONewTask.put(mappingId, newDO.getValue("RequestTaskTemplate", "MAPPINGID", (Criteria) null));
            // Default and custom properties are keyed by mapping id, so they are copied right
            // after the new mapping row exists.
            replicateRequestProperties(mappingId, (Long) newDO.getValue("RequestTaskTemplate", "MAPPINGID", (Criteria) null));
        }
        // Runs once, after all rows are copied, so every old mapping id in a dependency already
        // has its counterpart; the user id comes from the current request context, not the system
        // user.
        TaskDependencyUtil.getInstance().replicateTaskDependencies(oldTaskTONewTask, "request", srcTempId, destTempId, ServiceDeskUtil.getInstance().getUserId(), "Temp_TaskDependencies");
    }

    /**
     * This method copy the Custom and Default Properties of an Request/Project Task Template
     */
    private void replicateRequestProperties(Long mappingid, Long id) throws Exception
    {
        // Default properties are copied first, then custom ones; each step reads rows keyed by the
        // old mapping id and inserts copies keyed by the new one.
        replicateDefaultProperties(mappingid, id);
        replicateCustomProperties(mappingid, id);
    }

    /**
     * Copies Task_ReqDefaultProps rows whose ID holds the old mapping id, writing the new mapping
     * id into ID and keeping FIELD_ID; the MAPPINGID column of the copies is not set here.
     */
    private void replicateDefaultProperties(Long mappingid, Long id) throws Exception
    {
        DataObject newDO = null;
        DataObject tempDO = (DataObject) ResourcesUtil.getInstance().constructDataObject();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Task_ReqDefaultProps"));
        sql.addSelectColumn(Column.getColumn("Task_ReqDefaultProps", "MAPPINGID"));
        sql.addSelectColumn(Column.getColumn("Task_ReqDefaultProps", "ID"));
        sql.addSelectColumn(Column.getColumn("Task_ReqDefaultProps", "FIELD_ID"));
        Criteria crit = new Criteria(Column.getColumn("Task_ReqDefaultProps", "ID"), mappingid, 0);
        sql.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        Iterator iter = dob.getRows("Task_ReqDefaultProps");
        while (iter.hasNext())
        {
            Row row = (Row) iter.next();
            Long field_id = (Long) row.get("FIELD_ID");
            Row default_props = new Row("Task_ReqDefaultProps");
            default_props.set("ID", id);
            default_props.set("FIELD_ID", field_id);
            tempDO.addRow(default_props);
        }
        // Called whether or not any rows were found, so a template with no default properties
        // still makes an add call with an empty data object.
        newDO = ResourcesUtil.getInstance().add(tempDO);
    }

    /**
     * Same copy as the default-property step, but for Task_ReqCustomProps, carrying
     * COLUMNALIASESID across instead of FIELD_ID.
     */
    private void replicateCustomProperties(Long mappingid, Long id) throws Exception
    {
        DataObject newDO = null;
        DataObject tempDO = (DataObject) ResourcesUtil.getInstance().constructDataObject();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Task_ReqCustomProps"));
        sql.addSelectColumn(Column.getColumn("Task_ReqCustomProps", "MAPPINGID"));
        sql.addSelectColumn(Column.getColumn("Task_ReqCustomProps", "ID"));
        sql.addSelectColumn(Column.getColumn("Task_ReqCustomProps", "COLUMNALIASESID"));
        Criteria crit = new Criteria(Column.getColumn("Task_ReqCustomProps", "ID"), mappingid, 0);
        sql.setCriteria(crit);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        Iterator iter = dob.getRows("Task_ReqCustomProps");
        while (iter.hasNext())
        {
            Row row = (Row) iter.next();
            Long aliases_id = (Long) row.get("COLUMNALIASESID");
            Row custom_props = new Row("Task_ReqCustomProps");
            custom_props.set("ID", id);
            custom_props.set("COLUMNALIASESID", aliases_id);
            tempDO.addRow(custom_props);
        }
        newDO = ResourcesUtil.getInstance().add(tempDO);
    }

    private Boolean replicateReqTemplateTaskDependencies(HashMap tempidToTaskid, String dependencyTable, Long workorderID, Long reqTemplateID, String module) throws Exception
    {
        // Copies the request template's task dependencies into dependencyTable, using the
        // mapping-id-to-task-id map to translate each side of a dependency to the created task.
        Boolean dependencyCreated = TaskDependencyUtil.getInstance().replicateTaskDependencies(tempidToTaskid, module, reqTemplateID, workorderID, ServiceDeskUtil.getInstance().getUserId(), dependencyTable);
        // Triggering runs whenever the template's create flag is set, whatever the dependency step
        // returned.
        if (isTriggerTaskEnabled(reqTemplateID, "create")) 
        {
            // Only the ids returned by getAllNonDependentModuleTaskIds for this work order are
            // sent to the bulk trigger call on requests/<id>/tasks/trigger.
            ArrayList<Long> taskIds = TaskUtil.getInstance().getAllNonDependentModuleTaskIds(workorderID, "request");
            InternalAPICallDetail.InternalAPICallBuilder ic_builder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForBulkAPI("requests/"+workorderID+"/tasks/trigger", EntityOperation.UPDATE, taskIds.toArray(new Long[0]),null);
            ((InternalAPICallDetail.BulkAPICallBuilder)((InternalAPICallDetail.BulkAPICallBuilder)ic_builder.setConvenienceOperation("trigger")).setFromClient(true)).buildAndInvoke();
        }
        return dependencyCreated;
    }
    
    /**
     * Reads the two trigger flags of a request template and picks one; a template with no
     * RequestTemplate_List row gives false.
     */
    public boolean isTriggerTaskEnabled(Long reqTemplateID, String action) throws Exception 
    {
        HashMap triggerTasksMap = getReqTemplateTriggerTasks(reqTemplateID);
        if (triggerTasksMap != null) 
        {
            // "create" selects the create flag; any other action, including null, selects the
            // approve flag. The approve key is spelled exactly as getReqTemplateTriggerTasks
            // stores it, and both spellings must stay identical for the lookup to find a value.
            action = "create".equals(action) ? "triggerWhenCreate" : "trigggerWhenApprove";
            // The flag value must be non-null, since toString is called on it; parseBoolean then
            // gives true only for the text "true", in any letter case.
            return Boolean.parseBoolean(triggerTasksMap.get(action).toString());
        }
        return false;
    }
    
    /**
     * Returns null when the template has no row, otherwise a two-entry map built from the first
     * row; isTriggerTaskEnabled depends on both the null result and the exact key names.
     */
    public HashMap getReqTemplateTriggerTasks(Long reqTemplateID) throws Exception 
    {
        HashMap returnMap = null;
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), reqTemplateID, 0);
        DataObject dob = DataAccessUtil.getInstance().get("RequestTemplate_List", crit);
        if (dob.containsTable("RequestTemplate_List")) 
        {
            returnMap = new HashMap();
            Row row= dob.getFirstRow("RequestTemplate_List");
            returnMap.put("triggerWhenCreate",row.get("TRIGGERTASKONCREATE"));
            returnMap.put("trigggerWhenApprove",row.get("TRIGGERTASKONAPPROVE"));
        }
        return returnMap;
    }

    /**
     * Maps a module name to its table and key column, then reads SITEID of that single record;
     * null is returned when no record matches.
     */
    private Long getEntitySiteid(String entity, Long entityid) throws Exception
    {
        HashMap map = new HashMap();
        map.put("request", new String[]
                {
                    "WorkOrder", "WORKORDERID"
                });
        map.put("problem", new String[]
                {
                    "Problem", "PROBLEMID"
                });
        map.put("change", new String[]
                {
                    "ChangeDetails", "CHANGEID"
                });

        // Only "request", "problem" and "change" are mapped; any other entity gives null here and
        // a NullPointerException on the next line.
        String[] tableDetails = (String[]) map.get(entity);
        SelectQueryImpl sql = new SelectQueryImpl(new Table(tableDetails[0]));

        sql.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[1]));
        sql.addSelectColumn(Column.getColumn(tableDetails[0], "SITEID"));

        sql.setCriteria(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), entityid, 0));

        DataObject dob = DataAccessUtil.getInstance().get(sql);

        if (dob.containsTable(tableDetails[0]))
        {
            return (Long) dob.getValue(tableDetails[0], "SITEID", (Criteria) null);
        }

        return null;
    }

    // Here Selected are filtered from the Associated Request Task Templates
    public ArrayList<Long> getSelectedScheduleRequestTasks(Long sReqId, Long templateID) throws Exception
    {
        // Returns the task template ids stored for a scheduled request, limited to those attached
        // to the given request template and ordered by the template's TASKINDEX; an empty list
        // comes back when nothing matches.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SWorkOrderTasks"));
        Join join1 = new Join("SWorkOrderTasks", "RequestTaskTemplate", new String[]
                {
                    "TASKTEMPLATEID"
                }, new String[]
                {
                    "TEMPLATEID"
                }, 1);
        sqImpl.addJoin(join1);

        sqImpl.addSelectColumn(Column.getColumn("SWorkOrderTasks", "*"));
        sqImpl.addSelectColumn(Column.getColumn("RequestTaskTemplate", "*"));

        // Both conditions are needed: the first limits rows to the scheduled request, and the
        // second drops templates that belong to other request templates.
        Criteria c = new Criteria(Column.getColumn("SWorkOrderTasks", "SWORKORDERID"), sReqId, 0);
        c = c.and(new Criteria(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"), templateID, 0));
        sqImpl.setCriteria(c);
        SortColumn sc = new SortColumn(Column.getColumn("RequestTaskTemplate", "TASKINDEX"), true);
        sqImpl.addSortColumn(sc);
        DataObject swoDO = (DataObject) DataAccessUtil.getInstance().get(sqImpl);
        ArrayList<Long> selectedSRTasks = new ArrayList<Long>();
        if (swoDO.containsTable("SWorkOrderTasks"))
        {
            Iterator sttRows = swoDO.getRows("SWorkOrderTasks");
            while (sttRows.hasNext())
            {
                Row swoRow = (Row) sttRows.next();
                Long templateTaskID = (Long) swoRow.get("TASKTEMPLATEID");
                selectedSRTasks.add(templateTaskID);
            }
        }

        return selectedSRTasks;
    }

    public DataObject getTemplateTasks(String templateid) throws Exception
    {
        // templateid must be a numeric string, because the query builder parses it into a Long.
        SelectQuery sql = getTaskSelectQueryForWOTemplate(templateid);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        return dob;
    }

    /*
     * This will return list of Template TaskIds
     */
    public String[] getTemplateTasksAsString(String templateid) throws Exception
    {
        // Gives the task template ids of a request template as strings, in TASKINDEX order; if the
        // TaskTemplateDetails table is absent from the result, the array is empty.
        DataObject templateTaskDO = getTemplateTasks(templateid);
        Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
        ArrayList<String> taskList = new ArrayList<String>();
        while (iter.hasNext())
        {
            Row taskRow = (Row) iter.next();
            taskList.add(String.valueOf((Long) taskRow.get("TEMPLATEID")));
        }
        String[] taskIds = new String[taskList.size()];
        taskIds = taskList.toArray(taskIds);
        return taskIds;
    }

    /**
     * Reverse lookup: given one task template id, lists every request template that includes it,
     * one entry per RequestTaskTemplate row.
     */
    public ArrayList<Long> getAssociateRequestTemplates(Long templateid) throws Exception
    {
        DataObject templateTaskDO = getTaskDOForWOTemplate(templateid);
        Iterator iter = templateTaskDO.getRows("RequestTaskTemplate");
        ArrayList<Long> taskList = new ArrayList<Long>();
        while (iter.hasNext())
        {
            Row taskRow = (Row) iter.next();
            taskList.add((Long) taskRow.get("REQTEMPLATEID"));
        }
        return taskList;
    }

    /**
     * Loads all columns of the mapping row with this MAPPINGID.
     */
    public DataObject getReqTemplateTaskDO(Long mappingid) throws Exception
    {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("RequestTaskTemplate"));
        sqImpl.addSelectColumn(Column.getColumn("RequestTaskTemplate", "*"));
        Criteria c = new Criteria(Column.getColumn("RequestTaskTemplate", "MAPPINGID"), mappingid, 0);
        sqImpl.setCriteria(c);
        return DataAccessUtil.getInstance().get(sqImpl);

    }

    //RequestTaskTemplate ProjectTaskTemplate
    public ArrayList<Long> getModuleAssoTaskTemplatesList(String tableName) throws Exception
    {
        // Lists the distinct TEMPLATEID values of the given mapping table by generating SQL text
        // and running it through SDQueryExecutor; any exception is logged and null is returned
        // instead of a list.
        ArrayList<Long> templateList = null;
        try
        {
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
            // The column name, alias and table alias give the single result column a fixed name,
            // which the transformer below reads back by name.
            Column col = Column.getColumn(tableName, "TEMPLATEID").distinct();
            col.setColumnName("TEMPLATEID");
            col.setColumnAlias("TEMPLATEID");
            col.setTableAlias(tableName);
            sqImpl.addSelectColumn(col);
            String str_sqImpl = RelationalAPI.getInstance().getSelectSQL(sqImpl);

            templateList = (ArrayList<Long>) SDQueryExecutor.execQuery(str_sqImpl, new SDQueryExecutor.SDDataSetTransformer<ArrayList<Long>>()
                        {

                            public ArrayList<Long> transform(DataSet ds) throws SQLException
                            {
                                ArrayList<Long> tmpl_list = new ArrayList<Long>();
                                while (ds.next())
                                {
                                    tmpl_list.add(ds.getAsLong("templateid"));
                                }
                                return tmpl_list;
                            }
                        });
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception occurred while getting tasktemplates list which have associations.{0}", ex);
        }
        return templateList;
    }

    /*
     * @Param tableName RequestTaskTemplate (or) ProjectTaskTemplate
     * @param crit (To get Project only or Request only or specified criteria)
     * 
     */
    public HashMap<Long, JSONObject> getTaskTemplateIDswithCrit(String tableName, Criteria crit) throws Exception
    {
        // A null tableName falls back to RequestTaskTemplate, so callers can pass null for the
        // request case.
        if (tableName == null)
        {
            tableName = "RequestTaskTemplate";
        }
        HashMap<Long, JSONObject> templateIdJObj = new HashMap<Long, JSONObject>();

        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        Column col = Column.getColumn(tableName, "TEMPLATEID").distinct();
        Column col2 = Column.getColumn(tableName, "MAPPINGID");
        Column col3 = Column.getColumn(tableName, "TASKINDEX");
        col.setColumnName("TEMPLATEID");
        col.setColumnAlias("TEMPLATEID");
        col.setTableAlias(tableName);
        sqImpl.addSelectColumn(col);
        sqImpl.addSelectColumn(col2);
        sqImpl.addSelectColumn(col3);

        // HASPROPERTIES is selected only for the request table, because only that branch reads it
        // below.
        if (tableName.equals("RequestTaskTemplate"))
        {
            Column col4 = Column.getColumn(tableName, "HASPROPERTIES");
            sqImpl.addSelectColumn(col4);
        }

        // A null criteria reads every row of the table.
        if (crit != null)
        {
            sqImpl.setCriteria(crit);
        }

        DataObject reqTaskDO = DataAccessUtil.getInstance().get(sqImpl);
        // Iterate the rows and put them into the map
        Iterator it = reqTaskDO.getRows(tableName);
        while (it.hasNext())
        {
            Row row = (Row) it.next();
            Long templateid = (Long) row.get("TEMPLATEID");
            Long mappingid = (Long) row.get("MAPPINGID");
            JSONObject jObj = new JSONObject();
            if (tableName.equals("RequestTaskTemplate"))
            {
                Boolean has_properties = (Boolean) row.get("HASPROPERTIES");
                Long task_index = (Long) row.get("TASKINDEX");
                jObj.put("has_properties", has_properties);
                jObj.put("task_index", task_index);
            }
            jObj.put("mappingid", mappingid);
            // Keyed by task template id, so when one template appears in several mapping rows, the
            // row read last replaces earlier ones. Request rows carry has_properties, task_index
            // and mappingid; other tables carry only mappingid.
            templateIdJObj.put(templateid, jObj);
        }

        return templateIdJObj;
    }

    // This will return Select Query on TaskTemplate Details and RequestTaskTemplate
    public SelectQuery getTaskSelectQueryForWOTemplate(String templateID) throws Exception
    {

        // Builds the query shared by getTemplateTasks and its callers: task template details
        // joined to their request mappings, filtered on REQTEMPLATEID and ordered by the mapping's
        // TASKINDEX, so both tables can be read from one result.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
        Join join1 = new Join("TaskTemplateDetails", "RequestTaskTemplate", new String[]
                {
                    "TEMPLATEID"
                }, new String[]
                {
                    "TEMPLATEID"
                }, 1);
        sqImpl.addJoin(join1);

        sqImpl.addSelectColumn(Column.getColumn("TaskTemplateDetails", "*"));
        sqImpl.addSelectColumn(Column.getColumn("RequestTaskTemplate", "*"));

        // new Long(templateID) throws NumberFormatException for a non-numeric id, before any query
        // runs.
        Criteria c = new Criteria(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"), new Long(templateID), 0);
        sqImpl.setCriteria(c);

        SortColumn sc = new SortColumn(Column.getColumn("RequestTaskTemplate", "TASKINDEX"), true);
        sqImpl.addSortColumn(sc);
        return sqImpl;
    }

    public DataObject getTaskDOForWOTemplate(Long templateId) throws Exception
    {

        // Unlike getTaskSelectQueryForWOTemplate, this filters on the task template id and sorts
        // by TaskTemplateDetails.TASKINDEX, giving every request mapping of one task template.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
        Join join1 = new Join("TaskTemplateDetails", "RequestTaskTemplate", new String[]
                {
                    "TEMPLATEID"
                }, new String[]
                {
                    "TEMPLATEID"
                }, 2);
        sqImpl.addJoin(join1);

        sqImpl.addSelectColumn(Column.getColumn("TaskTemplateDetails", "*"));
        sqImpl.addSelectColumn(Column.getColumn("RequestTaskTemplate", "*"));

        Criteria c = new Criteria(Column.getColumn("RequestTaskTemplate", "TEMPLATEID"), templateId, 0);
        sqImpl.setCriteria(c);

        SortColumn sc = new SortColumn(Column.getColumn("TaskTemplateDetails", "TASKINDEX"), true);
        sqImpl.addSortColumn(sc);
        return DataAccessUtil.getInstance().get(sqImpl);

    }

    public DataObject getTaskDOForProjTemplate(Long templateId) throws Exception
    {

        // Project counterpart of getTaskDOForWOTemplate, reading ProjectTaskTemplate instead of
        // RequestTaskTemplate.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
        Join join1 = new Join("TaskTemplateDetails", "ProjectTaskTemplate", new String[]
                {
                    "TEMPLATEID"
                }, new String[]
                {
                    "TEMPLATEID"
                }, 2);
        sqImpl.addJoin(join1);

        sqImpl.addSelectColumn(Column.getColumn("TaskTemplateDetails", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ProjectTaskTemplate", "*"));

        Criteria c = new Criteria(Column.getColumn("ProjectTaskTemplate", "TEMPLATEID"), templateId, 0);
        sqImpl.setCriteria(c);

        SortColumn sc = new SortColumn(Column.getColumn("TaskTemplateDetails", "TASKINDEX"), true);
        sqImpl.addSortColumn(sc);
        return DataAccessUtil.getInstance().get(sqImpl);

    }

    public ArrayList<Long> getRequestTaskMappingList(Long templateid) throws Exception
    {
        // Collects the MAPPINGID of every request mapping that uses this task template, in the
        // order the rows come back.
        ArrayList<Long> tmpl_list = new ArrayList<Long>();
        DataObject requestTaskDO = getTaskDOForWOTemplate(templateid);
        Iterator it = requestTaskDO.getRows("RequestTaskTemplate");
        while (it.hasNext())
        {
            Row row = (Row) it.next();
            Long mappingid = (Long) row.get("MAPPINGID");
            tmpl_list.add(mappingid);
        }
        return tmpl_list;
    }

    public ArrayList<Long> getProjectTaskMappingList(Long templateid) throws Exception
    {
        // Collects the MAPPINGID of every project mapping that uses this task template.
        ArrayList<Long> tmpl_list = new ArrayList<Long>();
        DataObject projectTaskDO = getTaskDOForProjTemplate(templateid);
        Iterator it = projectTaskDO.getRows("ProjectTaskTemplate");
        while (it.hasNext())
        {
            Row row = (Row) it.next();
            Long mappingid = (Long) row.get("MAPPINGID");
            tmpl_list.add(mappingid);
        }
        return tmpl_list;
    }

    private DataObject getTemplateTaskListDO(Object[] templateids) throws Exception
    {
        // Loads details of several task templates together with their request and project mappings
        // in one query.
        SelectQueryImpl temp_TaskQuery = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
        temp_TaskQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails", "*"));
        temp_TaskQuery.addSelectColumn(Column.getColumn("RequestTaskTemplate", "*"));
        temp_TaskQuery.addSelectColumn(Column.getColumn("ProjectTaskTemplate", "*"));
        temp_TaskQuery.addJoin(new Join("TaskTemplateDetails", "RequestTaskTemplate", new String[]
                {
                    "TEMPLATEID"
                }, new String[]
                {
                    "TEMPLATEID"
                }, 1));
        temp_TaskQuery.addJoin(new Join("TaskTemplateDetails", "ProjectTaskTemplate", new String[]
                {
                    "TEMPLATEID"
                }, new String[]
                {
                    "TEMPLATEID"
                }, 1));
        // The whole templateids array is given as one criteria value, so rows for any listed id
        // are matched.
        temp_TaskQuery.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), templateids, 8));
        DataObject dob = DataAccessUtil.getInstance().get(temp_TaskQuery);
        return dob;
    }

    public void mapReqTempTaskToSRequest(Long sreqid, Object[] temptaskids) throws Exception
    {
        // First delete the existing links
        Criteria delCrit = new Criteria(Column.getColumn("SWorkOrderTasks", "SWORKORDERID"), sreqid, 0);
        // Deletes every existing link for the scheduled request before inserting, so the stored
        // set ends up equal to temptaskids and no earlier selection remains.
        ResourcesUtil.getInstance().delete(delCrit);

        // Insert the SWorkOrderTasks
        DataObject dob = (DataObject) ResourcesUtil.getInstance().constructDataObject();

        for (int i = 0; i < temptaskids.length; i++)
        {
            Row row = new Row("SWorkOrderTasks");
            row.set("SWORKORDERID", sreqid);
            row.set("TASKTEMPLATEID", temptaskids[i]);
            dob.addRow(row);
        }
        // With an empty array, the delete above still runs and no add is made, which clears all
        // links.
        if (temptaskids.length > 0)
        {
            ResourcesUtil.getInstance().add(dob);
        }
    }

    public HashMap getUdfFieldsMap(Long template_id) throws Exception
    {

        // Maps custom field id to field name, from form-customizer udf fields and, for catalog
        // templates, from resource questions as well.
        HashMap<Long, String> customfieldsmap = new HashMap<Long, String>();

        SelectQuery sq = new SelectQueryImpl(Table.getTable("Form_Customizer"));
        Hashtable templateHash = WOTemplateUtil.getInstance().getTemplatesHash(template_id, true);
        // The template's name, looked up by id, is the key for loading its form-customizer rows.
        String template_name = (String) templateHash.get(template_id);

        DataObject fieldsDo = WOTemplateUtil.getInstance().getCustomizerDataForTemplate(template_name);
        // Only rows whose FIELD_NAME matches the "udf_*" pattern and that pass the INDEX_TECH
        // condition are read.
        Criteria cr = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "udf_*", 2);
        cr = cr.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"), -1, 1));
        Iterator it = fieldsDo.getRows("Form_Customizer", cr);
        while (it.hasNext())
        {
            Row row = (Row) it.next();
            String field_name = (String) row.get("FIELD_NAME");
            int len = field_name.length();
            // The id is the text after the second underscore: "udf_long_301" becomes "long_301",
            // then "301", so 301 maps to "udf_long_301". With one underscore, "udf_301" gives
            // "301", indexOf returns -1, and substring(0) keeps "301". A non-numeric tail throws
            // NumberFormatException.
            int udf_index = field_name.indexOf("_", 0);
            String field_type = field_name.substring(udf_index + 1, len);
            int type_index = field_type.indexOf("_", 0);
            String field_id = field_type.substring(type_index + 1, field_type.length());
            Long value = Long.valueOf(field_id);
            customfieldsmap.put(value, field_name.toLowerCase());
        }

        // Catalog templates also contribute question ids: ResourceTemplateMapping is joined to
        // Resource_Question and then ColumnAliases, and COLUMNALIASESID maps to API_NAME in the
        // same map, so an id equal to a udf id replaces that entry.
        if (ServiceCatalogUtil.getInstance().isCatalogTemplate(template_id))
        {

            sq = new SelectQueryImpl(Table.getTable("ResourceTemplateMapping"));
            sq.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"));
            sq.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "MAPPINGID"));
            sq.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"));
            sq.addJoin(new Join("ResourceTemplateMapping", "Resource_Question", new String[]
                    {
                        "RESOURCEID"
                    }, new String[]
                    {
                        "CatResID"
                    }, 2));
            sq.addSelectColumn(Column.getColumn("Resource_Question", "QUESTIONID"));
            sq.addSelectColumn(Column.getColumn("Resource_Question", "UID"));
            sq.addSelectColumn(Column.getColumn("Resource_Question", "CatResID"));
            sq.addJoin(new Join("Resource_Question", "ColumnAliases", new String[]
                    {
                        "QUESTIONID"
                    }, new String[]
                    {
                        "COLUMNALIASESID"
                    }, 2));
            sq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            sq.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
            sq.setCriteria(new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), template_id, 0));
            // Uses the v3api DataAccessUtil named in full here, not the imported servicedesk one
            // used elsewhere in this class.
            DataObject resDO = (DataObject) com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(sq);

            if (resDO.containsTable("ColumnAliases"))
            {

                Iterator itr = resDO.getRows("ColumnAliases");
                while (itr.hasNext())
                {
                    Row quesRow = (Row) itr.next();
                    customfieldsmap.put(quesRow.getLong("COLUMNALIASESID"), quesRow.getString("API_NAME"));
                }

            }

        }

        return customfieldsmap;
    }

    public String getRequestTemplateName(Long reqtemplateid) throws Exception
    {
        Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), reqtemplateid, 0);
        // Reads TEMPLATENAME of the RequestTemplate_List row with this id.
        String templatename = (String) DBUtilities.getInstance().getResultObject("RequestTemplate_List", cri, "TEMPLATENAME");
        return templatename;
    }

    public HashMap getSystemFieldsMap(Long templateid) throws Exception
    {
        // Maps each default field name, lowercased, to its FIELD_ID, keeping only fields found in
        // the template's technician view JSON; "requester" and "attachments" are kept even when
        // that JSON lacks them.
        HashMap<String, Long> defaultfieldsmap = new HashMap<String, Long>();
        JSONObject templateFields_json;
        templateFields_json = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateid, "view", "technician");
        DataObject defaultDo = requestDefaultPropsCacheDO();
        Iterator it = defaultDo.getRows("ReqDefaultProps");
        while (it.hasNext())
        {
            Row row = (Row) it.next();
            Long field_id = (Long) row.get("FIELD_ID");
            String field_name = (String) row.get("FIELD_NAME");
            // The check uses the name as stored, while the key stored in the map is lowercased, so
            // later lookups must use lowercase names.
            if (templateFields_json.has(field_name))
            {
                defaultfieldsmap.put(field_name.toLowerCase(), field_id);
            }
            else if (field_name.equals("requester") || field_name.equals("attachments"))
            {
                defaultfieldsmap.put(field_name.toLowerCase(), field_id);
            }
        }
        logger.log(Level.FINE, "RequestPropertiesAPI defaultfieldsmap:", defaultfieldsmap);
        return defaultfieldsmap;
    }

    public DataObject requestDefaultPropsCacheDO() throws Exception
    {
        List tableslist = new ArrayList();
        tableslist.add("ReqDefaultProps");
        // Default property definitions are cached under REQ_DEFAULT_PROPS; on a miss the table is
        // queried once and the result is stored, with the table list passed to the cache on both
        // the read and the write.
        DataObject defaultDo = (DataObject) CacheManager.getCacheRepository().getFromCache("REQ_DEFAULT_PROPS", tableslist, true);
        if (defaultDo == null)
        {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ReqDefaultProps"));
            sql.addSelectColumn(Column.getColumn("ReqDefaultProps", "FIELD_ID"));
            sql.addSelectColumn(Column.getColumn("ReqDefaultProps", "FIELD_NAME"));
            defaultDo = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache("REQ_DEFAULT_PROPS", defaultDo, tableslist);
        }
        return defaultDo;
    }

    public HashMap getResourceMap(Long templateid) throws Exception
    {
        // Maps each catalog resource id to the question ids attached to it, for resources mapped
        // to the template.
        HashMap<Long, ArrayList> resourceMap = new HashMap<Long, ArrayList>();
        ArrayList ques;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CatalogResource"));
        sq.addSelectColumn(Column.getColumn("CatalogResource", "UID"));
        sq.addSelectColumn(Column.getColumn("Resource_Question", "UID"));
        sq.addSelectColumn(Column.getColumn("Resource_Question", "CatResID"));
        sq.addSelectColumn(Column.getColumn("Resource_Question", "QUESTIONID"));
        sq.addJoin(new Join("CatalogResource", "ResourceTemplateMapping", new String[]
                {
                    "UID"
                }, new String[]
                {
                    "RESOURCEID"
                }, 1));
        sq.addJoin(new Join("CatalogResource", "Resource_Question", new String[]
                {
                    "UID"
                }, new String[]
                {
                    "CatResID"
                }, 1));
        Criteria crit = new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateid, 0);
        sq.setCriteria(crit);
        DataObject resourceDo = DataAccessUtil.getInstance().get(sq);
        Iterator it = resourceDo.getRows("Resource_Question");
        while (it.hasNext())
        {
            Row row = (Row) it.next();
            Long resource_id = (Long) row.get("CatResID");
            Long question_id = (Long) row.get("QUESTIONID");
            // The joins can return one question more than once, so the contains check keeps each
            // list free of duplicates: rows (7, 31), (7, 31), (7, 32) give 7 -> [31, 32].
            if (resourceMap.containsKey(resource_id))
            {
                ArrayList oldques = resourceMap.get(resource_id);
                if (!oldques.contains(question_id))
                {
                    oldques.add(question_id);
                }
            }
            else
            {
                ques = new ArrayList();
                ques.add(question_id);
                resourceMap.put(resource_id, ques);
            }

        }
        logger.log(Level.FINE, "RequestPropertiesAPI resourceMap:", resourceMap);
        return resourceMap;
    }

    public Boolean CheckValidTaskTemplate(Long templateid) throws Exception
    {
        // True only when a task template with this id exists and its ENTITY is "general" or
        // "request"; any other entity, or no such template, gives false.
        Boolean validTemplate = false;
        ArrayList<String> entitys = new ArrayList<String>();
        entitys.add("general");
        entitys.add("request");
        SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
        sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "*"));
        Criteria entity_cri = new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), entitys.toArray(), 8);
        entity_cri = entity_cri.and(new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), templateid, 0));
        sql.setCriteria(entity_cri);
        DataObject tasktmpl_dObj = DataAccessUtil.getInstance().get(sql);
        if (tasktmpl_dObj.containsTable("TaskTemplateDetails"))
        {
            validTemplate = true;
        }
        return validTemplate;
    }

    public Boolean CheckActiveRequestTemplate(Long requesttemplateid) throws Exception
    {
        Boolean all_templates = false;
        // Reads the cached template list, with false as the argument, then filters it in memory,
        // so no query is made here.
        DataObject dao = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache(all_templates);
        Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requesttemplateid, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "ACTIVE", 0));
        // A template counts as active only when its id matches, STATUS is "ACTIVE" and ISDELETED
        // is false; all three conditions must hold.
        criteria = criteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(false), 0));

        if (dao.getRow("RequestTemplate_List", criteria) != null)
        {
            return true;
        }
        return false;
    }

    public void deleteRequestTemplateRuleDetails(Long requestTemplateId, ArrayList taskTmplIds)
    {
        try
        {
            Criteria moduleCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplateId, 0);
            // The catalog flag picks the rule module, "SERVICE" for catalog templates and
            // "INCIDENT" otherwise; a null flag throws on unboxing, and like every other exception
            // here it is only logged.
            Boolean isServiceCatalog = (Boolean) DBUtilities.getInstance().getResultObject("RequestTemplate_List", moduleCriteria, "IS_CATALOG_TEMPLATE");
            String module = isServiceCatalog ? "SERVICE" : "INCIDENT";
            WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedField(requestTemplateId.toString(), module, taskTmplIds, false);
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception Occurs While deleting associate tasktemplate.." + ex);
        }
    }

    public Boolean createTaskAfterApproval(Long reqTemplateID)
    {
        // Returns the CREATE_AFTER_APPROVAL flag of the request template; an empty template data
        // object or any exception gives false, and a null column value is returned as null.
        Boolean createTaskOnApproval = false;
        try
        {
            DataObject tempDO = RequestTemplateAPIHandler.getInstance().getReqTemplateDO(reqTemplateID);
            if (!tempDO.isEmpty())
            {
                Row row = tempDO.getRow("RequestTemplate_List");
                createTaskOnApproval = (Boolean) row.get("CREATE_AFTER_APPROVAL");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception occured while checking Task Configurations");
        }
        return createTaskOnApproval;
    }

    public void deletePrevTempTasks(Long woid, ArrayList reqTempTaskIds, Long reqTemplateID)
    {
        try
        {
            // Selects this work order's links, filtered on WO_TEMPLATEID against reqTemplateID, on
            // TEMPLATE_TASKID among the given ids, and on TASKID against null; the tasks found are
            // removed through the bulk delete API.
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
            sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "*"));
            Criteria woIdCrit = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), woid, 0);
            Criteria otherTempCrit = new Criteria(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"), reqTemplateID, 1);
            Criteria existingTaskTemp = new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"), reqTempTaskIds.toArray(), 8);
            Criteria taskIdCrit = new Criteria(Column.getColumn("WO_Template_Tasks","TASKID"), null, 1);
            Criteria finalCrit = woIdCrit.and(otherTempCrit).and(existingTaskTemp).and(taskIdCrit);
            sql.setCriteria(finalCrit);
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            ArrayList<Long> taskIDsToDelete = new ArrayList<Long>();
            Iterator reqTempitr = dob.getRows("WO_Template_Tasks");
            while (reqTempitr.hasNext())
            {
                Row selTaskTempRow = (Row) reqTempitr.next();
                Long taskID = selTaskTempRow.getLong("TASKID");
                taskIDsToDelete.add(taskID);
            }
            // Only the tasks are deleted; the WO_Template_Tasks rows read here are left in place.
            // Exceptions are printed and not rethrown.
            if (!taskIDsToDelete.isEmpty())
            {
                Long[] ids = taskIDsToDelete.toArray(new Long[taskIDsToDelete.size()]);
                APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("request_task", ids, "requests/" + woid + "/tasks", ServiceDeskUtil.getInstance().getUserId(), true, false, false, null, false);
                if (apiRequest != null && apiRequest.er != null)
                {
                    logger.log(Level.INFO, "Response status of task delete:: " +apiRequest.er.getFinalStatus().name());
                    logger.log(Level.FINE, "Response {0}", apiRequest.er.getResultJSON(EntityOperation.DELETE));
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void deleteUnselectedTasks(Long woid, ArrayList reqTempTaskIds, Long reqTemplateID)
    {
        try
        {
            // Compares this work order's stored links for the request template with the new
            // selection and deletes the tasks of links no longer selected.
            ArrayList<Long> deleteList = new ArrayList<Long>();
            Criteria woIdCrit = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), woid, 0);
            Criteria delCrit = woIdCrit.and(new Criteria(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"), reqTemplateID, 0));
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
            sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "*"));
            sql.setCriteria(delCrit);
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            ArrayList<Long> taskToDelete = new ArrayList<Long>();
            Iterator reqTempitr = dob.getRows("WO_Template_Tasks");
            while (reqTempitr.hasNext())
            {
                Row selTaskTempRow = (Row) reqTempitr.next();
                Long taskTemplateId = selTaskTempRow.getLong("TEMPLATE_TASKID");
                Object taskId = selTaskTempRow.get("TASKID");
                // reqTempTaskIds is changed in place: ids already linked are removed from it, so
                // on return the caller's list holds only ids that had no link yet.
                if (!reqTempTaskIds.contains(taskTemplateId))
                {
                    deleteList.add(taskTemplateId);
                    if (taskId != null)
                    {
                        taskToDelete.add((Long) taskId);
                    }
                }
                else
                {
                    // taskTemplateId is a Long, so this calls remove(Object) and removes the
                    // matching element, not the element at that index.
                    reqTempTaskIds.remove(taskTemplateId);
                }
            }
            // Only links that already have a TASKID add a task to the bulk delete; links still
            // waiting for approval have nothing to delete.
            if (!taskToDelete.isEmpty())
            {
                Long[] ids = taskToDelete.toArray(new Long[taskToDelete.size()]);
                APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("request_task", ids, "requests/" + woid + "/tasks", ServiceDeskUtil.getInstance().getUserId(), true, false, false, null, false);
                if (apiRequest != null && apiRequest.er != null)
                {
                    logger.log(Level.INFO, "Response status of task delete:: " +apiRequest.er.getFinalStatus().name());
                    logger.log(Level.FINE, "Response {0}", apiRequest.er.getResultJSON(EntityOperation.DELETE));
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception Occurs While deleting unselected tasks in request" + e);
        }
    }

    public void updateSelectedReqTempTask(Long woid, ArrayList reqTempTaskIds, Long reqTemplateID)
    {
        try
        {
            // Must run first, because it strips already-linked ids from reqTempTaskIds; the loop
            // below then inserts links only for new selections.
            deleteUnselectedTasks(woid, reqTempTaskIds, reqTemplateID);
            for (int i = 0; i < reqTempTaskIds.size(); i++)
            {
                DataObject newlySelTempDo = (DataObject) DataAccessUtil.getInstance().constructDataObject();
                // The link is stored without a TASKID, marking it as selected but not yet created;
                // createSelTasksAfterApproval later finds rows like this and fills the column.
                Row row = new Row("WO_Template_Tasks");
                row.set("WORKORDERID", woid);
                row.set("WO_TEMPLATEID", reqTemplateID);
                row.set("TEMPLATE_TASKID", reqTempTaskIds.get(i));
                newlySelTempDo.addRow(row);
                DataAccessUtil.getInstance().add(newlySelTempDo);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception Occurs While updating selected request templates" + e);
        }
    }

    public DataObject getRequestSelTasks(Long woid, Long reqTemplateID) throws Exception
    {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
        // Reads every link of the work order for one request template, with all columns, whether
        // or not its task exists yet.
        Criteria cr = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), woid, 0);
        cr = cr.and(new Criteria(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"), reqTemplateID, 0));
        sql.setCriteria(cr);
        sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "*"));
        DataObject woTTaskDO = DataAccessUtil.getInstance().get(sql);
        return woTTaskDO;

    }

    public void createSelTasksAfterApproval(Long woid, Long reqTemplateID)
    {

        try
        {
            // Deferred creation: gathers the links whose TASKID is empty, creates their tasks in
            // one bulk add, writes the new ids back into the loaded rows and saves them, then
            // copies dependencies and runs the trigger check; failures are only printed.
            ArrayList<Long> taskTempIds = new ArrayList<Long>();
            HashMap tempToTask = new HashMap();
            HashMap mappingidToTask = new HashMap();
            DataObject woTTaskDO = getRequestSelTasks(woid, reqTemplateID);
            Iterator itr = woTTaskDO.getRows("WO_Template_Tasks");
            while (itr.hasNext())
            {
                Row woTempRow = (Row) itr.next();
                Long taskTemplateId = woTempRow.getLong("TEMPLATE_TASKID");
                Long taskId = woTempRow.getLong("TASKID");
                if (taskId == null)
                {
                    taskTempIds.add(taskTemplateId);
                }
            }

            // Runs before creation, with the ids of the links still waiting for a task.
            deletePrevTempTasks(woid, taskTempIds, reqTemplateID);
            createTaskFromTemplateDO(taskTempIds.toArray(), woid.toString(), "request", null, tempToTask);
            HashMap taskIdToFormMap = (HashMap) tempToTask.remove("taskIdToFormMap");

            Set tempList = tempToTask.keySet();
            if (tempList != null && tempList.size() > 0)
            {
                Iterator tempItr = tempList.iterator();
                while (tempItr.hasNext())
                {
                    Object val = tempItr.next();
                    // Templates with no created task id leave their link row unchanged.
                    if(tempToTask.get(val) != null)
                    {
                        Criteria cr = new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"), val, 0);
                        Row row = woTTaskDO.getRow("WO_Template_Tasks", cr);
                        row.set("TASKID", tempToTask.get(val));
                        woTTaskDO.updateRow(row);
                    }
                    Long mappingId = getMappingIDReqTask((Long) val, reqTemplateID);
                    // A mapping entry is added for every returned template id, even when its task
                    // id is null.
                    mappingidToTask.put(mappingId, tempToTask.get(val));
                }
                // The rows changed above are saved in one update call on the data object that was
                // loaded at the start.
                DataAccessUtil.getInstance().update(woTTaskDO);
            }

            if (mappingidToTask != null)
            {
                mappingidToTask.put("taskIdToFormMap", taskIdToFormMap);
            }
            if (!replicateReqTemplateTaskDependencies(mappingidToTask, "Task_Dependencies", new Long(woid), reqTemplateID, "request"))
            {
                logger.log(Level.SEVERE,"Task Dependency failed");
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    private void checkAdd_DeleteReq_TempTasks(DataObject tempTaskDO, HashMap tempToTask, ArrayList reqTempTaskIds, String woid, ArrayList templateTaskIdList, Long reqTemplateID) throws Exception
    {
        // Template ids already linked to this work order.
        ArrayList<Long> tempTasks = new ArrayList<Long>();
        Iterator tempRows = tempTaskDO.getRows("WO_Template_Tasks");
        while (tempRows.hasNext())
        {
            Row tempRow = (Row) tempRows.next();
            tempTasks.add((Long) tempRow.get("TEMPLATE_TASKID"));
        }
        // Worked case: template tasks [1,2,3], linked [1,2], requested [2,3]. The delete list is
        // [1,2,3] minus [2,3] = [1], then kept only where linked, still [1]. The add list is [2,3]
        // minus [1,2] = [3]. So the task for 3 is created, and the task and link for 1 are
        // removed.
        ArrayList<Long> deleteList = new ArrayList(templateTaskIdList);

        deleteList.removeAll(reqTempTaskIds);
        ArrayList<Long> deleteListFinal = new ArrayList(deleteList);
        logger.log(Level.FINE, "Values in deleteListFinal list: {0}", deleteListFinal);
        // Only template tasks already associated with the request are deleted
        deleteListFinal.retainAll(tempTasks);
        ArrayList<Long> addList = new ArrayList(reqTempTaskIds);
        logger.log(Level.FINE, "Values in Add list list: {0}", addList.toString());
        addList.removeAll(tempTasks);
        logger.log(Level.FINE, "addList{0}", addList);
        // New tasks are created before old ones are deleted, and their ids go into tempToTask for
        // the caller to link.
        if (addList.size() > 0)
        {
            createTaskFromTemplateDO(addList.toArray(), woid, "request", null, tempToTask);
        }
        if (deleteListFinal.size() > 0)
        {
            Criteria delCrit = new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"), deleteListFinal.toArray(), 8);
            Iterator itr = tempTaskDO.getRows("WO_Template_Tasks", delCrit);
            while (itr.hasNext())
            {
                Row row = (Row) itr.next();
                Object taskId = row.get("TASKID");
                if (taskId != null)
                {
                    // Linked tasks are deleted one at a time; links without a TASKID are removed
                    // only by the row delete below.
                    SDPAPIUtil.invokeDeleteAPI("request_task", Long.valueOf(taskId.toString()), null, null, true, true, false, null);
                }
            }
            // delCrit alone matches these template ids across every work order, so the WORKORDERID
            // condition limits the row delete to this request.
            ResourcesUtil.getInstance().delete(delCrit.and(new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), woid, 0)));
        }
    }
}
