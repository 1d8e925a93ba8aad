/*
 * Builds the list of field rules for the request-closing form, and loads closure settings into
 * string properties each time the form is reset. reset fills a fixed list of built-in field names.
 * setDefaultFields and setAdditionalFields then walk those names and the user-defined columns. For
 * each one, isFiltered checks for a Form_Customizer entry under CloseRequest: if one exists,
 * isFiltered adds the Filter with the stored flags itself; otherwise the caller adds a Filter with
 * every flag false. getAgingConf and getAutoCloseConf then read GlobalConfig, and the finally
 * block wraps the shared fs list in a FormFilter.
 */
package com.adventnet.servicedesk.setup.form;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CloseRequestFilterForm extends ActionForm {

private static final long serialVersionUID = 1L;
/**
 * Built-in field names in the order they are turned into filters; read only by setDefaultFields.
 */
private ArrayList default_fields;
/**
 * Filters collected during one reset, added to by setDefaultFields, setAdditionalFields and
 * isFiltered; reset recreates it so repeated resets don't stack duplicate entries.
 */
private ArrayList fs;
private FormFilter closeFilter;
/**
 * Used by isFiltered and setAdditionalFields; if ResourcesUtil.getInstance throws on the first
 * reset it stays null, those lookups fail inside their own try blocks, and no customized or
 * user-defined fields are added.
 */
private ResourcesUtil rUtil;
private ResourceBundle bundle;
private String saveButton;
private String requestAge;
private String closeParentRequest;
private String closeRequestStatus;
private String closeDependentRequest;
private Logger logger;
private String enableCloseOnDenial;
private String closeOnDenialDays;
private String closeOnDenialHours;
private String closeOnDenialCode;
private String closeOnDenialComments;
private String closeOnDenialResolution;
private String deleteTasksOnClose;
private String closeOnDenialTaskStatus;
private String restrictParentClosureIfChildPending;
private String closeParentRequestFromChecklist;
private String autoClose;
/**
 * Order matters here: fs and rUtil must exist before the field methods run, and built-in fields go
 * into fs before user-defined ones, so the filter list keeps that order.
 */
public void reset(ActionMapping mapping,HttpServletRequest request){
	fs = new ArrayList();   	
	default_fields = new ArrayList();			
	logger=Logger.getLogger(CloseRequestFilterForm.class.getName());	
	try{
		rUtil= ResourcesUtil.getInstance();
		bundle=ResourcesUtil.getInstance().getResourceBundle(request) ;
	}
	catch(Exception per){
		logger.log(Level.SEVERE, "CloseRequestFilterForm: persistence remote could not be created #####################################");
	}
	try{
		default_fields.add("mode");
		default_fields.add("level");
		default_fields.add("group");
		default_fields.add("technician");
		default_fields.add("category");
		default_fields.add("priority");
		default_fields.add("subcategory");
		default_fields.add("description");
		default_fields.add("item");
		default_fields.add("resolution");
		default_fields.add("timespent");
		default_fields.add("requestType");
		default_fields.add("urgency");
		default_fields.add("impact");
		default_fields.add("service");
		default_fields.add("tasks");
		// The product field is offered only when both the license check and the Product module
		// check pass.
		if(ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isModuleEnabled("Product")){
			default_fields.add("product");
		}
		default_fields.add("checklists");
		setDefaultFields();
		setAdditionalFields();
		getAgingConf();
		getAutoCloseConf();
	}
	catch(Exception e){
		logger.log(Level.SEVERE,"CloseRequestFilterForm: n Exception handler ######\n{0}",e);
	}
	finally{
		// Runs even after an exception in the steps above, so closeFilter is always replaced and
		// holds whatever fs collected before the failure.
		closeFilter = new FormFilter("CloseRequest",fs);
		logger.log(Level.INFO,"CloseRequestFilterForm: in finally block #################################################\n");
	}
}
public FormFilter getCloseFilter() {
	return closeFilter;
}
public void setCloseFilter(FormFilter closeFilter) {
	this.closeFilter = closeFilter;
}
public void setSaveButton(String SP) {
	saveButton = SP;
}
public String getSaveButton() {
	return saveButton;
}
/**
 * Adds one filter per user-defined column alias, using a dynamic field name built from the row's
 * FIELD_TYPE and COLUMNALIASESID, with ALIASNAME as the alias. Any exception stops the loop, and
 * the rows already added stay in fs.
 */
public void setAdditionalFields(){
	try{
		String [] s = RequestUDFUtil.getInstance().getUDFTableList(true, false, true, false).toArray(new String[]{});
		// comparator 8: TABLENAME in the UDF table list
		Criteria cr = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),s,8);
		DataObject dobj = rUtil.get("ColumnAliases", cr);
		Iterator list = dobj.getRows("ColumnAliases");
		while(list.hasNext()){
			Row r = (Row)list.next();
			String fname = WOTemplateUtil.getInstance().getDynamicFieldName((String)r.get("FIELD_TYPE"),(Long)r.get("COLUMNALIASESID"));
			String aliasName = (String)r.get("ALIASNAME");
			// isFiltered has already added a customized entry when it returns true, so skipping
			// here prevents a second, all-false entry for the same field.
			if(isFiltered(fname,aliasName))continue;
			fs.add(new Filter(fname,false,false,false,aliasName));
		}		
	}
	catch(Exception i){
		logger.log(Level.SEVERE,"CloseRequestFilterForm: in setAddiional Exception handler ##\n{0}",i );
	}
}
/**
 * Walks default_fields in order, adding an all-false Filter for each name that has no customizer
 * entry. Customized names are added inside isFiltered instead, at the same position in the
 * sequence.
 */
public void setDefaultFields(){
	logger.log(Level.INFO,"CloseRequestFilterForm: in setdefaultFields ######################################################\n");
	try{
		int arraysize = default_fields.size();
		for(int i =0;i<arraysize;i++){
			String fn = default_fields.get(i).toString();
			if(isFiltered(fn)== false)
			fs.add(new Filter(fn,false,false,false));
		}
	}
	catch(Exception def){
		logger.log(Level.SEVERE,"CloseRequestFilterForm: in setdefault Exception handler \n{0}",def );
	}
}
/**
 * Built-in fields have no separate alias, so the field name doubles as the alias.
 */
public Boolean isFiltered(String fieldname){
	return isFiltered(fieldname,fieldname);
}
/**
 * Returns true only when a customizer row for this field on the CloseRequest form was found and
 * its MANDATORY, EDIT and VIEWABLE flags were added to fs. The add is a side effect callers rely
 * on, so they must not add the field again.
 */
public Boolean isFiltered(String fieldname,String aliasName){
	Criteria cr2 =new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"),"CloseRequest",0);
	Criteria fieldPresent = cr2.and(Column.getColumn("Form_Customizer", "FIELD_NAME"),fieldname,0);
	logger.log(Level.FINE,"isFiltered criteria :{0}",fieldPresent);
	try{
		DataObject dobj2 = rUtil.get("Form_Customizer", fieldPresent);
		Row fieldRow =  dobj2.getRow("Form_Customizer");
		// No customizer row means the caller should add the field with default flags.
		if(fieldRow  == null)return false;
		fs.add(new Filter(fieldname,(Boolean)fieldRow.get("MANDATORY"),(Boolean)fieldRow.get("EDIT"),(Boolean)fieldRow.get("VIEWABLE"),aliasName));
	}
	catch(Exception ex){
		logger.log(Level.SEVERE,"CloseRequestFilterForm: in isFiltered Exception handler ##\n{0}",ex  );
		// Any lookup or cast failure also returns false, so the caller still adds a default entry
		// rather than dropping the field.
		return false;
	}
	return true;
}

public String getRequestAge() {
	return requestAge;
}

public void setRequestAge(String requestAge) {
	this.requestAge = requestAge;
}

/**
 * Reads the AgingDays value of the RequestAgingConfiguration category. For example, a stored
 * PARAMVALUE of "7" gives requestAge "7" and autoClose "true", while a missing row gives "0" and
 * "false". On an exception, both properties keep their previous values.
 */
public void getAgingConf(){	
	logger.log(Level.FINE, "in getAgingConf:");
	
	String agingDays=null;
	try {
		
		
		Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestAgingConfiguration", 2,false);
		cr = cr.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "AgingDays", 2));
		DataObject dobj = DataAccessUtil.getInstance().get("GlobalConfig",cr);
		// Without a GlobalConfig table in the result, agingDays stays null and the defaults branch
		// below is taken.
		if(dobj.containsTable("GlobalConfig")){
			Row gbcRow=dobj.getRow("GlobalConfig");
			agingDays=(String)gbcRow.get("PARAMVALUE");
			logger.log(Level.FINE, "aging configuration : DO {0}", dobj);
		}
			
		if(agingDays == null){
			setRequestAge("0");
			setAutoClose("false");
		}else{
		(this).setRequestAge(agingDays);
		setAutoClose("true");
		}
	}
	
	catch(Exception exp){
		logger.log(Level.SEVERE, "exception while retrieving Request Aging Configuration",exp);		
	}
	
}
/**
 * The presence of CLOSE_DELAY_DAYS under CLOSE_REQUEST_ON_DENIAL decides everything. When it is
 * absent, every denial property gets a neutral default ("0", "false" or empty) and the feature is
 * marked "false".
 */
public void getAutoCloseConf(){
	logger.log(Level.FINE, "in getAutoCloseConf:");
	 try{
		 GlobalConfigUtil gcUtil = GlobalConfigUtil.getInstance();
		 String agingDelayForDenied = gcUtil.getGlobalConfigValue("CLOSE_DELAY_DAYS","CLOSE_REQUEST_ON_DENIAL");
		if(agingDelayForDenied == null){
			setCloseOnDenialDays("0");
			setCloseOnDenialHours("0");
			setDeleteTasksOnClose("false");
			setCloseOnDenialCode("");
			setCloseOnDenialComments("");
			setCloseOnDenialResolution("");
			setCloseOnDenialTaskStatus("");
			setEnableCloseOnDenial("false");
		}else{
			 // The remaining values are read one by one and stored exactly as returned, so any of
			 // them can be null even though the feature is then marked "true".
			 setCloseOnDenialDays(agingDelayForDenied);
			 setCloseOnDenialHours(gcUtil.getGlobalConfigValue("CLOSE_DELAY_HOURS","CLOSE_REQUEST_ON_DENIAL"));
			 setCloseOnDenialCode(gcUtil.getGlobalConfigValue("CLOSURE_CODE","CLOSE_REQUEST_ON_DENIAL"));
			 setCloseOnDenialComments(gcUtil.getGlobalConfigValue("CLOSURE_COMMENTS","CLOSE_REQUEST_ON_DENIAL"));
			 setCloseOnDenialResolution(gcUtil.getGlobalConfigValue("CLOSURE_RESOLUTION","CLOSE_REQUEST_ON_DENIAL"));
			 setDeleteTasksOnClose(gcUtil.getGlobalConfigValue("CLOSURE_DELETE_TASKS","CLOSE_REQUEST_ON_DENIAL"));
			 setCloseOnDenialTaskStatus(gcUtil.getGlobalConfigValue("CLOSURE_TASK_STATUS","CLOSE_REQUEST_ON_DENIAL"));
			 setEnableCloseOnDenial("true"); 
		}
	}

	catch(Exception exp){
		logger.log(Level.SEVERE, "exception while retrieving Auto Close Request on Denial Configuration ",exp);		
	}

}
/**
 * Holds the string "true" or "false" as set by getAgingConf, not a boolean.
 */
public String getAutoClose() {
	return autoClose;
}

public void setAutoClose(String autoClose) {
	this.autoClose = autoClose;
}
/**
 * This property and the next two are never filled by reset; they change only through their
 * setters.
 */
public void setCloseParentRequest(String closeParentRequest) {
	this.closeParentRequest = closeParentRequest;
}
public String getCloseParentRequest() {
	return closeParentRequest;
}
public void setCloseRequestStatus(String closeRequestStatus) {
	this.closeRequestStatus = closeRequestStatus;
}
public String getCloseRequestStatus() {
	return closeRequestStatus;
}
public void setCloseDependentRequest(String closeDependentRequest) {
	this.closeDependentRequest = closeDependentRequest;
}
public String getCloseDependentRequest() {
	return closeDependentRequest;
}
/**
 * Set by getAutoCloseConf to the string "true" when a close delay is configured, otherwise
 * "false".
 */
public void setEnableCloseOnDenial(String enableCloseOnDenial) {
	this.enableCloseOnDenial = enableCloseOnDenial;
}
public String getEnableCloseOnDenial() {
	return enableCloseOnDenial;
}
public void setCloseOnDenialDays(String closeOnDenialDays) {
	this.closeOnDenialDays = closeOnDenialDays;
}
public String getCloseOnDenialDays() {
	return closeOnDenialDays;
}
public void setCloseOnDenialHours(String closeOnDenialHours) {
	this.closeOnDenialHours = closeOnDenialHours;
}
public String getCloseOnDenialHours() {
	return closeOnDenialHours;
}
public void setCloseOnDenialCode(String closeOnDenialCode) {
	this.closeOnDenialCode = closeOnDenialCode;
}
public String getCloseOnDenialCode() {
	return closeOnDenialCode;
}
public void setCloseOnDenialComments(String closeOnDenialComments) {
	this.closeOnDenialComments = closeOnDenialComments;
}
public String getCloseOnDenialComments() {
	return closeOnDenialComments;
}

public void setCloseOnDenialResolution(String closeOnDenialResolution) {
	this.closeOnDenialResolution = closeOnDenialResolution;
}
public String getCloseOnDenialResolution() {
	return closeOnDenialResolution;
}
public void setDeleteTasksOnClose(String deleteTasksOnClose) {
	this.deleteTasksOnClose = deleteTasksOnClose;
}
public String getDeleteTasksOnClose() {
	return deleteTasksOnClose;
}
public void setCloseOnDenialTaskStatus(String closeOnDenialTaskStatus) {
	this.closeOnDenialTaskStatus = closeOnDenialTaskStatus;
}
public String getCloseOnDenialTaskStatus() {
	return closeOnDenialTaskStatus;
}
/**
 * Like closeParentRequest, this property and the one after it are left untouched by reset and
 * change only through their setters.
 */
public void setRestrictParentClosureIfChildPending(String restrictParentClosureIfChildPending) {
	this.restrictParentClosureIfChildPending = restrictParentClosureIfChildPending;
}
public String getRestrictParentClosureIfChildPending() {
	return restrictParentClosureIfChildPending;
}
public void setCloseParentRequestFromChecklist(String closeParentRequestFromChecklist) {
	this.closeParentRequestFromChecklist = closeParentRequestFromChecklist;
}
public String getCloseParentRequestFromChecklist() {
	return closeParentRequestFromChecklist;
}
}
