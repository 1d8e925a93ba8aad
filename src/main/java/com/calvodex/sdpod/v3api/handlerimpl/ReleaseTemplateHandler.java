/*
 * Specialises the template handler for release templates, whose target entity is "release". Before
 * persisting, ReleaseTemplateListener adjusts the data object on both create and edit.
 * scopeEntityData strips assets, configuration items and site from layouts and default values when
 * those features are off. Responses gain extra data from ReleaseTemplateTransformer, and audit
 * entries are tagged with the "Release Template" sub-module. History skips layout additions and is
 * scoped to release template definitions.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.ReleaseTemplateListener;
import com.calvodex.sdpod.v3api.transformer.ReleaseTemplateTransformer;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class ReleaseTemplateHandler extends TemplateHandler {

    private static Logger logger = Logger.getLogger(ReleaseTemplateHandler.class.getName());

    public ReleaseTemplateHandler(Entity entity){
        super(entity);
    }

    public String getEntityNameForTemplate() throws SDPAPIException {
        return "release";
    }

    public DataObject getEntityDOForMSP() throws Exception {
        return null;
    }

    /**
     * This replaces, rather than extends, the parent's allowed-value field list.
     */
    protected String[] getFieldsForAllowedValues() {
        return new String[]{"id", "name", "is_default", "is_emergency", "deleted"};
    }

    /**
     * Fields are removed only when at least one feature is off. Default values are cleared only if
     * removing them from the layout reported a change. Any exception is logged with the template
     * id and swallowed, so the response may be left partly scoped.
     */
    public void scopeEntityData(APIRequest apiRequest, EntityBeanObject responseObj) {
        List<String> removeFields = new ArrayList<>();
        try{
            if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
                removeFields.add("assets");
            }
            if(!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")){
                removeFields.add("configuration_items");
            }
            if(!ServiceDeskUtil.getInstance().isSiteEnabled()){
                removeFields.add("site");
            }
            if(!removeFields.isEmpty()){
                JSONArray layout = TemplateUtil.getLayouts(responseObj);
                boolean isLayoutUpdated = TemplateUtil.removeFieldsFromLayout(layout, removeFields);
                if(isLayoutUpdated){
                TemplateUtil.removeDefaultValueForFields(getEntityNameForTemplate(), responseObj, removeFields);
                }
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Error while scoping template with ID : {0}", responseObj.getId());
        }
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // On create, the listener runs after the parent has built the data object, so it sees the
        // complete template.
        DataObject templateDO = super.convertToDO(apiRequest);
        ReleaseTemplateListener.beforeDBEvent(apiRequest,templateDO);
        return templateDO;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        // On edit, the order is reversed: the listener works on the existing data object before
        // the parent applies the update.
        ReleaseTemplateListener.beforeDBEvent(apiRequest,dobj);
        super.updateDOForEdit(apiRequest, dobj);
    }

    @Override
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation op, Map<String, FieldDiff> fieldDiff) {
        // The parent's syslog map is extended, not replaced, so its entries remain alongside the
        // sub-module tag.
        HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, op, fieldDiff);
        sysLogInfo.put("sub_module", "Release Template");
        return sysLogInfo;
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest request, DataObject dobj) throws Exception {
        EntityBeanObject entityJson = super.convertToJSON(request, dobj);
        ReleaseTemplateTransformer.addAdditionalDataInResponse(entityJson);
        return entityJson;
    }

    @Override
    public EntityBeanObject get(Long entityId) throws Exception {
        DataObject dobj = this.getEntityDO(entityId);
        return this.get(entityId, dobj);
    }

    @Override
    protected void addHistoryForChildOperation(Long parentEntityID, Entity childEntity, String eventName, String description, EntityBeanObject childBean, DataObject childDataObj, Map<String, Long> entityIDsMap) throws Exception {
        if(!"release_template_layout_add".equals(eventName)){  // Skip history when a Release template layout is added.
            super.addHistoryForChildOperation(parentEntityID, childEntity, eventName, description, childBean, childDataObj, entityIDsMap);
        }
    }

    protected Criteria getCriteriaForHistoryRecords() {
        // History records are limited to template definitions whose ENTITY_ID is the release
        // module's entity id.
        return new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), SDModuleUtil.getEntityID("release"), 0);
    }
}
