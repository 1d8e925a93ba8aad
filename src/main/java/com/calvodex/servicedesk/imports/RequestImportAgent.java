/*
 * Adapts the generic import to request records. Each cell is cleaned before the parent adds it to
 * the input JSON. Each assembled row is then post-processed: the description is normalized, a
 * short description is derived from it, and completed and resolved times are chosen from the
 * status and clamped against the creation time. It also narrows the importable fields and exempts
 * requester from the parent's invalid-reference removal. Around technician lookups it swaps a
 * thread-local AI flag and always restores it afterwards.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONObject;

public class RequestImportAgent extends DefaultImportAgent {
	
    protected Logger logger = Logger.getLogger(ProcessMappedFields.class.getName());

	public RequestImportAgent(String module) {
		super(module);
	}

	@Override
	public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field, String reqPath) throws Exception {
		String fieldName = field.getName();
		Boolean isSpecialCase = true;
		if (cellValue != null && !"".equals(cellValue) && fieldName != null) {
    		if (fieldName.equalsIgnoreCase("description") || fieldName.equalsIgnoreCase("content")) {
       			// Newlines become line breaks before carriage returns become spaces, so "a\r\nb"
       			// turns into "a\r<br>b" and then "a <br>b".
       			cellValue = RegExUtils.replaceAll(cellValue, "\n", "<br>");
    			cellValue = RegExUtils.replaceAll(cellValue, "\r", " ");
    			cellValue = StringUtil.getInstance().getCleanHTML(cellValue);				//remove unwanted html tags
    		} if (fieldName.equalsIgnoreCase("status") && cellValue.equalsIgnoreCase("Cancelled")) {
    			cellValue = "Open";
    	    }
		}
		super.constructInputJsonFromMappings(inputJSON, cellValue, field, reqPath);
	}
	
	@Override
	public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception {
		JSONObject input_data = super.getInputData(parentEntityName, parentEntityId, entity, mappings, headers, rowData, reqPath);
		// A missing time object or value reads as 0, so each later "> 0" test means the time was
		// supplied.
		Long resolvedDateFromInput = input_data.optJSONObject("resolved_time",new JSONObject()).optLong("value");
		Long completedDateFromInput = input_data.optJSONObject("completed_time",new JSONObject()).optLong("value");
		Long createdDateFromInput = input_data.optJSONObject("created_time",new JSONObject()).optLong("value");

		Long resolvedDate = 0L;
		Long completedDate = 0L;
		String description = "";
		String short_description = "";
		
		description = input_data.optString("description", "");
		description = StringUtil.getInstance().removeMSHtmlComment(description); 
		description = ProblemAndChangeUtil.getInstance().getModifiedDescription(description); 
		input_data.put("description", description);
		
		// The short description is derived from the cleaned description, so it has to come after
		// the description is rewritten above.
		short_description = StringUtil.getInstance().getUnHTMLTrimmedString(description, 500); 
		input_data.put("short_description", short_description);

		if (input_data.has("status")) {
			Long statusID = input_data.optJSONObject("status", new JSONObject()).optLong("id");
			// For a Closed status the input resolved time wins. If it is absent, both times take
			// the completed value, which may itself be 0.
			if (statusID > 0 && statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
				if (resolvedDateFromInput > 0) {
					resolvedDate = resolvedDateFromInput;
					if(completedDateFromInput>0) {
						completedDate = completedDateFromInput;
					}
				} else {
					resolvedDate = completedDateFromInput;
					completedDate = completedDateFromInput;
				}
			} else if (statusID > 0 && statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))) {
				resolvedDate = resolvedDateFromInput;
			}
			//Adding consideration for other statuses that are not complete
			else if(statusID>0 &&  !HdServiceDeskUtil.getInstance().getIsPending(statusID)){
				if(resolvedDateFromInput>0) {
					resolvedDate=resolvedDateFromInput;
					if(completedDateFromInput>0) {
						completedDate=completedDateFromInput;
					}
				} else {
					resolvedDate=completedDateFromInput;
					completedDate=completedDateFromInput;
				}
					
			}
		}
		
		// Completion cannot precede creation: with created 200 and completed 150, completed
		// becomes 200.
		if (createdDateFromInput > 0 && completedDate > 0 && createdDateFromInput > completedDate ) {
		  completedDate = createdDateFromInput;
 		}
		///Adjust the Resolved Time as needed


		if (createdDateFromInput > 0 && resolvedDate > 0) {
			if (completedDate > 0 && resolvedDate > completedDate) {
				resolvedDate = completedDate;
			} else if (createdDateFromInput > resolvedDate) {
				resolvedDate = createdDateFromInput;
			}
		} else if (completedDate > 0 && resolvedDate > 0 && resolvedDate > completedDate ) {
			resolvedDate = completedDate;
		}
		// All three times are always written back, so a zero computed here overwrites any value
		// the parent produced. The responded time is always reset to 0.
		input_data.put("completed_time", new JSONObject().put("value", completedDate));
		input_data.put("resolved_time", new JSONObject().put("value", resolvedDate));
		input_data.put("responded_time", new JSONObject().put("value", new Long(0)));
		return input_data;
	
	}

	@Override
	protected boolean removeInvalidRefEntityVal(Field field) {
		if (field.getName().equals("requester")) {
			return false;
		}
		return super.removeInvalidRefEntityVal(field);
	}
	
	@Override
	public Predicate<Field> getFieldPredicate(String entityName) {
    	List<String> genericFields = new ArrayList<>();
    	genericFields.add("requester");
    	genericFields.add("created_time");
    	genericFields.add("completed_time");
    	genericFields.add("resolved_time");
    	genericFields.add("content");
    	/*Account field is only imported on MSP/SCP setups */
    	if(ServiceDeskUtil.isMSPOrSCP()) {
    		genericFields.add("account");
    	}
    	JSONObject templateFieldsJSON = new JSONObject();
    	ArrayList<String> templateFields = new ArrayList<>();
		try {
			templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(WOTemplateUtil.getInstance().getDefaultTemplateID(), "view", "Technician");
	    	Iterator<String> keysIterator = templateFieldsJSON.keys();
	    	keysIterator.forEachRemaining(templateFields::add);
		} catch (Exception e) {
	        logger.log(Level.SEVERE, "Exception occurred on fetching default template specific fields for import", e);
			e.printStackTrace();
		}
		
		// A field matches when it is a UDF holder, a generic field, or a key of the default
		// template's technician view. It must also be non-dynamic, non-selectable, or a reference
		// to request_option.
		Predicate<Field> defaultTemplateField = (f -> f.isUDFFieldHolder() || genericFields.contains(f.getName()) || templateFields.contains(f.getName()));
		Predicate<Field> NonReferAdditionalField = (f -> !f.isDynamicField() || !f.isSelectable() || (f.getRefEntityName().equals("request_option")));
		Predicate<Field> requestModuleCheck = defaultTemplateField.and(NonReferAdditionalField);
		
		// The result holds for fields the parent predicate accepts, and also for any field that
		// fails the request-specific check.
		return super.getFieldPredicate(entityName).or(requestModuleCheck.negate());
	}
	
	
	public Boolean isRetrospectiveImport() {
		return Boolean.TRUE;
	}
    
    @Override
	public Long getRefEntityId(Entity referEntity, Field field, String reqPath, JSONObject referEntityJSON) throws Exception {
		Long refEntityID = null;
		// The current flag is captured first so the finally block can put it back even when the
		// lookup throws.
		boolean isAiAgentEnabled = MDHThreadLocal.isAIAgentEnabled();
		try {
			if("technician".equals(field.getName())) {
				MDHThreadLocal.setAIAgentEnabled(AIUtil.isZiaAgentEnabled()); //technician lookup follows the Zia agent setting
			}
			refEntityID = super.getRefEntityId(referEntity, field, reqPath, referEntityJSON);
		} catch(Exception e) {
			throw e;
		} finally {
			MDHThreadLocal.setAIAgentEnabled(isAiAgentEnabled); //restore the previous flag
		}
    	return refEntityID;
    }
}
