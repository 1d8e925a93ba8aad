/*
 * Loads and renumbers the TASKINDEX ordering of tasks, either the tasks of one entity or the task
 * templates linked to a request, milestone or problem template. Each public entry point branches
 * on the module string to choose its base query, table and id column, and the same four-way branch
 * is repeated in several methods, so a new module has to be added to each of them. The read side
 * returns TreeMaps keyed by index for display. The write side checks a submitted id order against
 * the database and stores positions 1..n. The merge path moves tasks from child work orders into
 * an original one: it renumbers them after the original's highest index, rewrites request ids in
 * embedded image links, and then re-points the mapping rows.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.setup.util.StatusUtil;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TaskIndexUtils{
	/**
	 * Lazily created shared instance; it is guarded only by the synchronized getInstance, and the
	 * class keeps no other state.
	 */
	private static TaskIndexUtils taskIndexUtils=null;
	/**
	 * This method gets the Instance of TaskIndexUtils
	 * @return TaskIndexUtils
	 */
	public static synchronized TaskIndexUtils getInstance() throws Exception
	{
		// The first caller creates the instance and every later caller gets that same object.
		if(taskIndexUtils == null)
		{
			taskIndexUtils = new TaskIndexUtils();
		}
		return taskIndexUtils;
	}
	
	/**
	 * Builds a map from display position to a Properties object holding TASKID (the TEMPLATEID for
	 * the template modules) and TASKTITLE. The TreeMap keeps entries in ascending key order.
	 */
	public TreeMap getTasksInfoForOrdering(Long entityId,String module) 
	throws Exception
	{
	
		String tableName = "TaskDetails";	
		SelectQueryImpl sql = null;
		if("RequestTemplate".equals(module))
		{
			tableName = "RequestTaskTemplate";
			sql = new SelectQueryImpl(Table.getTable("RequestTaskTemplate"));
			sql.addJoin(new Join("RequestTaskTemplate","TaskTemplateDetails",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},2));
			sql.addSelectColumn(Column.getColumn("RequestTaskTemplate","TEMPLATEID"));
			sql.addSelectColumn(Column.getColumn("RequestTaskTemplate","TASKINDEX"));
			sql.addSelectColumn(Column.getColumn("RequestTaskTemplate","REQTEMPLATEID"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails","TEMPLATEID"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails","TITLE"));
			sql.addSelectColumn(Column.getColumn("RequestTaskTemplate","MAPPINGID"));
			sql.setCriteria(new Criteria(Column.getColumn("RequestTaskTemplate","REQTEMPLATEID"), entityId, 0));
		}
		else if("MilestoneTemplate".equals(module))
		{
			// For milestones the loop below walks TaskTemplateDetails rows and not the
			// ProjectTaskTemplate mapping rows, so TASKINDEX is read from the template itself.
			tableName = "TaskTemplateDetails";
			sql = new SelectQueryImpl(Table.getTable("ProjectTaskTemplate"));
			sql.addJoin(new Join("ProjectTaskTemplate","TaskTemplateDetails",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},2));
			sql.addSelectColumn(Column.getColumn("ProjectTaskTemplate","TEMPLATEID"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails","TASKINDEX"));
			sql.addSelectColumn(Column.getColumn("ProjectTaskTemplate","MILESTONETEMPLATEID"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails","TEMPLATEID"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails","TITLE"));
			sql.setCriteria(new Criteria(Column.getColumn("ProjectTaskTemplate","MILESTONETEMPLATEID"), entityId, 0));
		}
		else if("ProblemTemplate".equals(module))
		{
			tableName = "ProblemTaskTemplate";
			sql = new SelectQueryImpl(Table.getTable("ProblemTaskTemplate"));
			sql.addJoin(new Join("ProblemTaskTemplate","TaskTemplateDetails",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},2));
			sql.addSelectColumn(Column.getColumn("ProblemTaskTemplate","TEMPLATEID"));
			sql.addSelectColumn(Column.getColumn("ProblemTaskTemplate","TASKINDEX"));
			sql.addSelectColumn(Column.getColumn("ProblemTaskTemplate","PROBLEM_TEMPLATE_ID"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails","TEMPLATEID"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails","TITLE"));
			sql.addSelectColumn(Column.getColumn("ProblemTaskTemplate","MAPPINGID"));
			sql.setCriteria(new Criteria(Column.getColumn("ProblemTaskTemplate","PROBLEM_TEMPLATE_ID"), entityId, 0));
		}
		else
		{
			// Any module other than the three template names uses the task module's base query,
			// and rows are read from TaskDetails.
			sql = TaskUtil.getInstance().getTaskModuleBaseSQL(entityId, module);		
			sql.addSelectColumn(Column.getColumn("TaskDetails","TASKID"));
			sql.addSelectColumn(Column.getColumn("TaskDetails","TASKINDEX"));
			sql.addSelectColumn(Column.getColumn("TaskDetails","TITLE"));
		}
		
		DataObject dob  =DataAccessUtil.getInstance().get(sql);
		Iterator ir = dob.getRows(tableName);
		// Flag stays true while stored indexes are used as keys; it turns false at the first row
		// whose TASKINDEX is -1.
		Boolean Flag = true;
		Long tempTaskIndex = new Long("0");
		TreeMap taskDetails =  new TreeMap();
		while(ir.hasNext())
		{
			Row taskRow = (Row)ir.next();
			Properties taskProps = new Properties();
			Long taskIndex = (Long) taskRow.get("TASKINDEX");
			Long taskId = null;
			if("MilestoneTemplate".equals(module) || "RequestTemplate".equals(module) || "ProblemTemplate".equals(module))
			{
				taskId = (Long) taskRow.get("TEMPLATEID");
			}
			else
			{
				taskId = (Long) taskRow.get("TASKID");
			}
			// After the first -1 row, that row and every later row get a running key starting at
			// 1, whatever their stored index. For stored indexes 2, 5, -1, 7 the keys are 2, 5, 1,
			// 2.
			if(taskIndex.longValue() == -1 && Flag)
			{
				Flag = false;
			}
		
			String taskTitle=null;
			Row titleRow = null;
			if("RequestTemplate".equals(module) || "ProblemTemplate".equals(module))
			{
				 // The title comes from the joined TaskTemplateDetails row that matches this
				 // mapping row's TEMPLATEID, which is already in the same DataObject.
				 titleRow =dob.getRow("TaskTemplateDetails",new Criteria(Column.getColumn("TaskTemplateDetails","TEMPLATEID"),taskRow.get("TEMPLATEID"),0));
				 taskTitle = (String)titleRow.get("TITLE");
			}
			else if("MilestoneTemplate".equals(module))
			{
				 titleRow =dob.getRow("TaskTemplateDetails",new Criteria(Column.getColumn("TaskTemplateDetails","TEMPLATEID"),taskRow.get("TEMPLATEID"),0));
				 taskTitle = (String)titleRow.get("TITLE");
			}
			else
			{
				taskTitle = (String) taskRow.get("TITLE");
			}
		
			// Rows without a title get no map entry and do not advance the running key.
			if(taskTitle != null)
			{	
				taskProps.put("TASKID",taskId);
				taskProps.put("TASKTITLE",taskTitle);
				if(Flag)
				{
					taskDetails.put(taskIndex,taskProps);
				}
				else
				{
					// The counter is pre-incremented before it is used as a key, so the first key
					// is 1.
					taskDetails.put(tempTaskIndex = tempTaskIndex + 1,taskProps);
				}
			}
		}
		return taskDetails;
	}	

	/**
	 * Only the keys of the argument are read, as task ids, and its values are ignored. The result
	 * is re-keyed by each task's stored TASKINDEX, so two tasks with the same index leave only the
	 * later one.
	 */
	public TreeMap getTasksInfo(TreeMap taskIds)
	throws Exception
	{
		TreeMap taskDetails = new TreeMap();

		Set st = taskIds.keySet();
		Iterator ir = st.iterator();

		if(ir != null)
		{
			while(ir.hasNext())
			{
				Long taskId = (Long) ir.next();

				Criteria crit = new Criteria(Column.getColumn("TaskDetails","TASKID"), taskId, 0);
				// One query per id. Ids with no TaskDetails row or with a null title are left out.
				DataObject getTitle = DataAccessUtil.getInstance().get("TaskDetails",crit);

				Row taskRow = getTitle.getRow("TaskDetails");
				Properties taskProps = new Properties();
				if (taskRow != null)
				{
					Long taskIndex = (Long) taskRow.get("TASKINDEX");
					String taskTitle = (String) taskRow.get("TITLE");
					if(taskTitle != null)
					{	
						taskProps.put("TASKID",taskId);
						taskProps.put("TASKTITLE",taskTitle);
						taskDetails.put(taskIndex,taskProps);
					}
				}
			}
		}
		return taskDetails;
	}

	/**
	 * Parses the request before the try block, so a missing or non-numeric associatedEntityID
	 * fails without a failure message. Errors raised while reordering are turned into a localized
	 * failure message, and the exception text is appended.
	 */
	public void reorderTasksOnOrganize(HttpServletRequest request)
	throws Exception
	{
		String colList = request.getParameter("colList");
		Long entityId = new Long(request.getParameter("associatedEntityID"));
		String module = request.getParameter("MODULE");
		try
		{
			reorderTasksTODB(colList,entityId,module);
			HdServiceDeskUtil.addSuccessMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.organize.success"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.task.title")));		
		}
		catch(Exception e)
		{
			// A failed reorder is reported here and is not rethrown to the caller.
			HdServiceDeskUtil.addFailureMessage(request,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.organize.defaulterror"),ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.taskorder.title")+"\n"+e.getMessage()),false);			
		}
	}
	 
	/**
	 * colList is the comma-separated id order chosen by the user. Each listed row gets TASKINDEX
	 * equal to its 1-based position. Rows that are not listed keep their index.
	 */
	public DataObject reorderTasksTODB(String colList,Long entityId,String module) 
	throws Exception
	{
		// Loads the module's rows, restricted by a TASKINDEX comparison against -2, with the id
		// and TASKINDEX columns.
		DataObject dob =  reorderTaskIndexDO(entityId,module,new Long("-2"));
		StringUtil strUtil =  new StringUtil();
		// Each piece must parse as a Long or the whole reorder fails before anything is written.
		// Duplicate ids collapse in the set.
		Vector colVector = strUtil.makeVector(colList,",");
        HashSet taskIds = new HashSet();

        for (int i=0;i < colVector.size();i++) {
        	taskIds.add(new Long((String)colVector.get(i)));
        }
        String tableName = "TaskDetails";
			  String colName = "TASKID";
			  // Table and id column must match the ones reorderTaskIndexDO selects for the same
			  // module, or the rows looked up below will not be found.
			  if("RequestTemplate".equals(module))
	        {
	        	 tableName = "RequestTaskTemplate";
	        	 colName = "TEMPLATEID";
	        }
	        else if("MilestoneTemplate".equals(module))
	        {
	        	 tableName = "TaskTemplateDetails";
        	     colName = "TEMPLATEID";
	       	}
	       	else if("ProblemTemplate".equals(module))
	        {
	        	 tableName = "ProblemTaskTemplate";
        	     colName = "TEMPLATEID";
	       	}

        Iterator itr = dob.getRows(tableName);
        HashSet dbTaskIds =new HashSet();
        while(itr.hasNext() ){
            Row row = (Row )itr.next();
            dbTaskIds.add((Long )row.get(colName));
        }
        // After this intersection, any submitted id with no matching loaded row makes the set
        // smaller than the request, and the reorder is rejected.
        dbTaskIds.retainAll(taskIds);
        if(taskIds.size() != dbTaskIds.size()){
        	throw new Exception ("Some one has deleted some tasks hence reorganize again");
       }
       dbTaskIds.addAll(taskIds);
       if(taskIds.size() != dbTaskIds.size()){
       	throw new Exception ("Some one has deleted some tasks hence reorganize again");
      }
	 // With colList "42,17,9", row 42 gets TASKINDEX 1, row 17 gets 2 and row 9 gets 3. A
	 // duplicated id ends with its last position.
	 for(int i=0;i<colVector.size();i++)
		 {
			Row taskRow = dob.getRow(tableName,new Criteria(Column.getColumn(tableName,colName), colVector.get(i), 0));
			if(taskRow!= null)
			{
				taskRow.set("TASKINDEX", new Long(i+1));
				dob.updateRow(taskRow);
			}
		}
		// All changed rows are written in a single update, and the DataObject returned by the
		// update is passed back.
		dob = (ResourcesUtil.getInstance().update(dob));
		return dob;
	}

	
	/**
	 * Returns the rows of one entity or template, restricted by an extra comparison of TASKINDEX
	 * with taskIndex. It returns null only when the base query for the module is null.
	 */
	private DataObject reorderTaskIndexDO(Long entityId,String module,Long taskIndex)
	throws Exception
	{

		String tableName = "TaskDetails";
		SelectQueryImpl sql = null;
		String colName = "TASKID";
		// The branches mirror getTasksInfoForOrdering but select only the key columns. For
		// milestones the TASKINDEX filter applies to TaskTemplateDetails.
		if("RequestTemplate".equals(module))
		{
			sql = new SelectQueryImpl(Table.getTable("RequestTaskTemplate"));
			sql.addSelectColumn(Column.getColumn("RequestTaskTemplate","MAPPINGID"));
			sql.addSelectColumn(Column.getColumn("RequestTaskTemplate","REQTEMPLATEID"));
			sql.setCriteria(new Criteria(Column.getColumn("RequestTaskTemplate","REQTEMPLATEID"),entityId,0));
			sql.addJoin(new Join("RequestTaskTemplate","TaskTemplateDetails",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},2));
			tableName = "RequestTaskTemplate";
			colName = "TEMPLATEID";
		}
		else if("MilestoneTemplate".equals(module))
		{
			sql = new SelectQueryImpl(Table.getTable("ProjectTaskTemplate"));
			sql.addSelectColumn(Column.getColumn("ProjectTaskTemplate","MILESTONETEMPLATEID"));
			sql.setCriteria(new Criteria(Column.getColumn("ProjectTaskTemplate","MILESTONETEMPLATEID"),entityId,0));
			sql.addJoin(new Join("ProjectTaskTemplate","TaskTemplateDetails",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},2));
			tableName = "TaskTemplateDetails";
			colName = "TEMPLATEID";
		}
		else if("ProblemTemplate".equals(module))
		{
			sql = new SelectQueryImpl(Table.getTable("ProblemTaskTemplate"));
			sql.addSelectColumn(Column.getColumn("ProblemTaskTemplate","PROBLEM_TEMPLATE_ID"));
			sql.addSelectColumn(Column.getColumn("ProblemTaskTemplate","MAPPINGID"));
			sql.setCriteria(new Criteria(Column.getColumn("ProblemTaskTemplate","PROBLEM_TEMPLATE_ID"),entityId,0));
			sql.addJoin(new Join("ProblemTaskTemplate","TaskTemplateDetails",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},2));
			tableName = "ProblemTaskTemplate";
			colName = "TEMPLATEID";
		}
		else
		{

			sql = TaskUtil.getInstance().getTaskModuleBaseSQL(entityId, module);
		}
		
		if(sql != null)
		{
			Criteria crit = sql.getCriteria();
			// The TASKINDEX condition is ANDed onto the module's entity criteria, so it narrows
			// the rows and never widens them.
			crit = crit.and(new Criteria(Column.getColumn(tableName,"TASKINDEX"),taskIndex,5));
			sql.setCriteria(crit);
			sql.addSelectColumn(Column.getColumn(tableName,colName));
			sql.addSelectColumn(Column.getColumn(tableName,"TASKINDEX"));
			DataObject dob =  DataAccessUtil.getInstance().get(sql);
			return dob;
		}
		return null;
	}

	/**
	* returns the new task index
	* 1) in the case of tasks reordered the new task index will be maxtaskindex + 1 
	* 2) in the case of tasks not reordered the new task index will be taskcount + 1 
	*/
	public Long getNewTaskIndex(Long reqtemplateid,String module) 
	throws Exception
	{		Long maxTaskIndex = new Long("-1");		Long newTaskIndex = new Long("-1");
		// A null map means no query could be built, and -1 is then returned unchanged.
		HashMap map =  getTaskIndexDetails(reqtemplateid,module);
		if(map != null)
		{
			// Both values are read through toString. After getTaskIndexDetails replaces a null
			// maximum with 0, an empty set gives max 0 and count 0, so the result is 1.
			maxTaskIndex =  new Long(map.get("MaxTaskIndex").toString());
			Long taskCount = new Long(map.get("TaskCount").toString());

			if(maxTaskIndex == null)
			{
				newTaskIndex =  new Long("1");
			}
			else if(maxTaskIndex >= taskCount )
			{
				// When max is at least the count, the next slot goes after the highest index.
				// Indexes 1, 2 and 5 give count 3 and max 5, so the new index is 6.
				Long temp = new Long(maxTaskIndex.longValue() + 1);
				newTaskIndex =  temp;
			}
			else if(maxTaskIndex < taskCount )
			{
				// When indexes lag behind the count, the count is used. Three tasks all at -1 give
				// max -1, so the new index is 4.
				Long temp = new Long(taskCount.longValue() + 1);
				newTaskIndex =  temp;
			}
		}
		return newTaskIndex;
	}
	
	/**
	 * Returns "TaskCount", the raw count value from the table model, and "MaxTaskIndex", an
	 * Integer that is 0 when the maximum is null.
	 */
	public HashMap getTaskIndexDetails(Long entityId,String module) 
	throws Exception
	{
	
		String tableName = "TaskDetails";
		SelectQueryImpl sql = null;

		String columnName = "TASKID";
		if("RequestTemplate".equals(module))
		{
			sql = new SelectQueryImpl(Table.getTable("RequestTaskTemplate"));
			sql.addJoin(new Join("RequestTaskTemplate","TaskTemplateDetails",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},2));
			sql.setCriteria(new Criteria(Column.getColumn("RequestTaskTemplate","REQTEMPLATEID"),entityId,0));
			tableName = "RequestTaskTemplate";
			columnName = "TEMPLATEID";
		}
		else if("MilestoneTemplate".equals(module))
		{
			sql = new SelectQueryImpl(Table.getTable("ProjectTaskTemplate"));
			sql.addJoin(new Join("ProjectTaskTemplate","TaskTemplateDetails",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},2));
			sql.setCriteria(new Criteria(Column.getColumn("ProjectTaskTemplate","MILESTONETEMPLATEID"),entityId,0));
			tableName = "TaskTemplateDetails";
			columnName = "TEMPLATEID";
		}
		else if("ProblemTemplate".equals(module))
		{
			sql = new SelectQueryImpl(Table.getTable("ProblemTaskTemplate"));
			sql.addJoin(new Join("ProblemTaskTemplate","TaskTemplateDetails",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},2));
			sql.setCriteria(new Criteria(Column.getColumn("ProblemTaskTemplate","PROBLEM_TEMPLATE_ID"),entityId,0));
			tableName = "ProblemTaskTemplate";
			columnName = "TEMPLATEID";
		}
		else
		{
			sql = TaskUtil.getInstance().getTaskModuleBaseSQL(entityId, module);
		}
		HashMap map = null;
		if(sql != null)
		{
			map = new HashMap();
			// The two aggregates are added in this order. That order is why the count is read from
			// column 0 and the maximum from column 1 of row 0 below.
			sql.addSelectColumn(Column.getColumn(tableName,columnName).count());
			sql.addSelectColumn(Column.getColumn(tableName,"TASKINDEX").maximum());
			// The aggregate query returns one row, so only row 0 is read.
			CVTableModelImpl sqlImpl = (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sql);
			Integer MaxTaskIndex = 0;
			// A MAX over no rows is null. It is mapped to 0 so that callers which cast or parse
			// the value get a number.
			if(sqlImpl.getValueAt(0,1)!=null)
			{
			MaxTaskIndex =Integer.parseInt(sqlImpl.getValueAt(0,1).toString());
			}
			// The count is stored exactly as the table model returns it, so callers convert it
			// through toString.
			map.put("TaskCount",sqlImpl.getValueAt(0,0));
			map.put("MaxTaskIndex",MaxTaskIndex);			
		}

		return map;
	}
	/*
		This method is used to move tasks from one workorder to another. This method is used in request merge
	*/
	public void moveTasks(Long orgReqID, Long[] woIDList) 
	throws Exception
	{
//Get max index of task in original workorder.
		HashMap map = TaskIndexUtils.getInstance().getTaskIndexDetails(orgReqID,"request");
		// This is the original request's highest TASKINDEX, or 0 when it has no tasks. The merged
		// tasks are numbered from the value after it.
		int max = (Integer)map.get("MaxTaskIndex");
//Add the task count(i.e., task to be added) to the max of original workorder and update the task index accordingly.
		updateMergedTaskIndicesAndDescription(orgReqID, woIDList, max);
		
		// Loads the mapping rows of the child work orders' tasks, filtered by the same
		// completed-status id list that updateMergedTaskIndicesAndDescription uses, so the tasks
		// that were renumbered are the ones that move. Both filters have to change together.
		SelectQuery sql = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
		sql.addJoin(new Join("WorkOrderToTaskDetails","TaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},2));
		sql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails","*"));
		sql.addSelectColumn(Column.getColumn("TaskDetails","TASKID"));
		sql.addSelectColumn(Column.getColumn("TaskDetails","STATUSID"));
		// Matches mapping rows against the whole array of child work order ids.
		Criteria crit = new Criteria(Column.getColumn("WorkOrderToTaskDetails","WORKORDERID"),woIDList,8);
		ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
		crit=crit.and(new Criteria(Column.getColumn("TaskDetails","STATUSID"),completedStatusIds.toArray(),8));
		sql.setCriteria(crit);
	   	DataObject dobj = DataAccessUtil.getInstance().get(sql);
		
		// With no matching tasks nothing is written. The renumbering and link rewriting above have
		// already been saved by then.
		if(!dobj.isEmpty())
		{
			dobj.set("WorkOrderToTaskDetails","WORKORDERID",orgReqID); //Move tasks to the original workorder. 
			ResourcesUtil.getInstance().update(dobj);
		}				
	}
	/**
	 * Rewrites embedded image links in the descCol HTML of every descTable row so that they point
	 * at orgReqID and not at childWOID. Rows whose value is null are skipped. Every other row is
	 * marked updated, even when its text did not change.
	 */
	public DataObject replaceDescWhileMerging(Long childWOID, Long orgReqID, DataObject dob, String descTable, String descCol) throws Exception
	{
		Iterator<Row> itr = dob.getRows(descTable);
	  	while(itr.hasNext())
	  	{
			Row row = itr.next(); 
			String desc= row.getString(descCol);
			if(desc==null)
			{
				continue;
			}
			// Jsoup is used only to find img src values. The stored text is the original string
			// with those substrings replaced, and Jsoup's re-serialized HTML is never written
			// back.
			Document htmlDoc = Jsoup.parse(desc);
			Elements imageElements = htmlDoc.getElementsByTag("img");
			for (Element image : imageElements)
			{	
				// Only sources under /api/v3/ are rewritten. Other images, such as absolute URLs,
				// are left as stored.
				if(image.attr("src").startsWith("/api/v3/")){
				String src = image.attr("src");
				// With childWOID 101 and orgReqID 55, "/api/v3/requests/101/notes/7/image.png"
				// becomes "/api/v3/requests/55/notes/7/image.png".
				String newSrc = src.replaceAll("/api/v3/requests/"+childWOID, "/api/v3/requests/"+orgReqID);
				// literal replacement: the image URL may contain regex metacharacters such as '?' or '('
				desc = desc.replace(src, newSrc);
				}
			}
			row.set(descCol, desc);
			dob.updateRow(row);																					
		}
		return dob;
	}
	/**
	 * max is a local counter that carries across the loop, so indexes keep rising from one child
	 * work order to the next and are never reused.
	 */
	private void updateMergedTaskIndicesAndDescription(Long origWOID, Long[] woIdList, int max) throws RemoteException,
		 DataAccessException, Exception
	{
		for(Long woId : woIdList)
		{
			SelectQueryImpl sq = new SelectQueryImpl(new Table("WorkOrderToTaskDetails"));
	    	sq.addSelectColumn(new Column("WorkOrderToTaskDetails","TASKID"));
	    	Criteria cr = new Criteria(new Column("WorkOrderToTaskDetails","WORKORDERID"),woId,0);
	    	sq.setCriteria(cr);
	    	// The child's task ids are supplied as a subquery, so one query per child loads that
	    	// child's tasks with their descriptions.
	    	DerivedColumn dc = new DerivedColumn("TASKID",sq);
		    
		    SelectQueryImpl sqi = new SelectQueryImpl(new Table("TaskDetails"));
		    sqi.addJoin(new Join("TaskDetails","TaskDescription",new String[] {"TASKID"}, new String[] {"TASKID"},2));
		    Criteria crit = new Criteria(new Column("TaskDetails","TASKID"), dc, 8);
		    ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
		    crit =crit.and(new Criteria(Column.getColumn("TaskDetails","STATUSID"),completedStatusIds.toArray(),8));
		    sqi.addSelectColumn(new Column("TaskDetails","TASKID"));
		    sqi.addSelectColumn(Column.getColumn("TaskDetails","TASKINDEX"));
		    sqi.addSelectColumn(new Column("TaskDescription","TASKID"));
		    sqi.addSelectColumn(new Column("TaskDescription","DESCRIPTION"));
		    // The query sorts by TASKINDEX ascending, and the loop below numbers rows in the order
		    // getRows returns them.
		    sqi.addSortColumn(new SortColumn(Column.getColumn("TaskDetails", "TASKINDEX"), true));
		    sqi.setCriteria(crit);
			DataObject obj = DataAccessUtil.getInstance().get(sqi);
			
	        Long oldIndex;
	        ArrayList<Long> taskIDs = new ArrayList<Long>();
	        for(Iterator iter = obj.getRows("TaskDetails"); iter.hasNext();)
	        {
	            Row r = (Row)iter.next();
	            oldIndex = (Long)r.get("TASKINDEX");
	            // With max 4, a child with tasks at indexes 1 and 3 gets 5 and 6, and the next
	            // child starts at 7.
	            max++;
	            r.set("TASKINDEX", Integer.valueOf(max));
	            obj.updateRow(r);
	            taskIDs.add((Long)r.get("TASKID"));
	        }
	        // Descriptions are rewritten in the same DataObject, so the new indexes and the new
	        // links are saved in one update.
	        obj = replaceDescWhileMerging(woId, origWOID, obj,"TaskDescription","DESCRIPTION");
	        ResourcesUtil.getInstance().update(obj);   
	        // Comments are handled afterwards, using the ids gathered from this child's renumbered
	        // tasks.
	        updateTaskCommentDesc(woId,origWOID,taskIDs);       
		}
	}
	/**
	 * Loads the comments linked to the given tasks through TaskToComment, rewrites their image
	 * links from the child request to the original request, and saves them.
	 */
	private void updateTaskCommentDesc(Long childWOID, Long origWOID, ArrayList<Long> taskIDs) throws Exception
	{
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("TaskToComment"));
	    // The TaskToComment join brings in each task's comment rows, and only their COMMENT text
	    // is rewritten.
	    sqi.addJoin(new Join("TaskToComment", "Comments", new String[] {"COMMENTID"}, new String[] {"COMMENTID"},1));
	    sqi.setCriteria(new Criteria(new Column("TaskToComment","TASKID"), taskIDs.toArray() , 8));
		sqi.addSelectColumn(new Column("Comments","COMMENTID"));
		sqi.addSelectColumn(Column.getColumn("Comments", "COMMENT"));
		sqi.addSelectColumn(new Column("TaskToComment","TASKID"));
		DataObject obj = DataAccessUtil.getInstance().get(sqi);
		// The same image-link rewrite is applied here to the Comments table's COMMENT column.
		obj = replaceDescWhileMerging(childWOID, origWOID, obj, "Comments", "COMMENT");
		ResourcesUtil.getInstance().update(obj);
	}
}
