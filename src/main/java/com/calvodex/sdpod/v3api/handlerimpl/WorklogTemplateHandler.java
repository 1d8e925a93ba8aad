/*
 * Narrows the generic template handler to worklog templates. It names the base_worklog entity,
 * limits history records to that entity's ID, and counts templates from cached TemplateDefinition
 * rows for that entity. Authorization first requires a web, mobile or internal request, then
 * applies MSP/SCP checks before deferring to the parent handler's role rules.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;

public class WorklogTemplateHandler extends TemplateHandler {


	public WorklogTemplateHandler(Entity entity) {
		super(entity);
	}

	public String getEntityNameForTemplate() throws SDPAPIException {
		return "base_worklog";
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (!SDPAPIUtil.fromWebClient(apiRequest) && !apiRequest.isFromMobileClient() && !apiRequest.isInternalCall()) {
			return false;
		}
		// A top-level media request (no grandparent in the navigation) is refused unless the user
		// holds the WorkLogConfig role.
		if(apiRequest.entity.getName().equals("media") && apiRequest.navigationInfo.getGrandParentInfo() == null && !ServiceDeskUtil.getInstance().isUserContainsRole("WorkLogConfig")) {
			return false;
		}
		if (ServiceDeskUtil.isMSPOrSCP()){
			// When worklog templates are switched off in MSP/SCP, reads still pass but every other
			// operation is refused.
			if (!FeatureConfigurator.IS_WORKLOG_TEMPLATES_ENABLED && !apiRequest.operation.equals(EntityOperation.GET)){
				return false;
			}

			// parentEntity stays null without parent info, so the worklog checks below simply fail
			// to match instead of throwing.
			String parentEntity = null;
			if(info.parentInfo != null )
			{
				parentEntity = info.parentInfo.getParentEntity().getName(); 
			}

			// Users who are neither technicians nor SDAccountManager holders cannot read templates
			// under request or problem worklogs.
			if((apiRequest.operation.equals(EntityOperation.GET)) && (!ServiceDeskUtil.getInstance().isTechnician()) &&  (! ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) && (("request_worklog".equals(parentEntity)) || ("problem_worklog".equals(parentEntity)) ))
			{
				return false;
			}
		}
		return super.isAuthorized(info, definedRoles, eob,apiRequest);
	}

	protected boolean isNewUDFFlow(){
		return true;
	}

	protected Criteria getCriteriaForHistoryRecords() {
		// Filters TemplateDefinition on ENTITY_ID against base_worklog's entity ID.
		return new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), SDModuleUtil.getEntityID("base_worklog"), 0);
	}

       @Override
        protected long getTotalCount( SelectQuery sq) throws SDPAPIException
        {
		 // With the feature off in MSP/SCP the count comes from the parent's query; otherwise the
		 // passed query is ignored and cached rows are counted.
		 if(ServiceDeskUtil.isMSPOrSCP()) {
			if(!FeatureConfigurator.IS_WORKLOG_TEMPLATES_ENABLED){
            			return super.getTotalCount(sq);
			}
		 }
  		Criteria entityCrit = new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), SDModuleUtil.getModuleDetails("base_worklog").getId(),0);
		int total_templates;
		try{
			total_templates = getFromCache().getDataObject("TemplateDefinition",entityCrit).size("TemplateDefinition");
		}
		catch(Exception e)
		{
			// Any cache failure is rethrown unchecked rather than as SDPAPIException.
			throw new RuntimeException(e);
		}
		return new Long(total_templates);
	}
}
