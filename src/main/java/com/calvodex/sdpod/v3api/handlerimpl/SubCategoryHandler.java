/*
 * Handles subcategory admin records. It adds "category" to the parent's allowed-value fields.
 * getPartialData turns a missing id into error 4001 under an MSP license. It attaches the
 * subcategory's category when the current request is a workflow value transformation. It also does
 * so when the request is an allowed-values lookup under a request, change, release or
 * request_maintenance parent.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import org.json.JSONObject;

public class SubCategoryHandler extends AdminEntityHandler {

    public SubCategoryHandler(Entity entity){
        super(entity);
    }

    @Override
    protected String[] getFieldsForAllowedValues() {
        String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
        // The copy into an ArrayList is needed because the fixed-size list from Arrays.asList
        // cannot take the added field.
        ArrayList<String> fieldsList = new ArrayList<String>(Arrays.asList(parentAllowedFieldsArray));
        fieldsList.add("category");
        return fieldsList.toArray(new String[0]);
    }

    @Override
    public EntityBeanObject getPartialData(Long entityID) throws Exception{
        EntityBeanObject obj = super.getPartialData(entityID);
        // Without an MSP license, a null result is returned unchanged and the enrichment below is
        // skipped.
        if (ServiceDeskUtil.isMSPLicense() && obj == null) {
            LOGGER.log(Level.INFO, "The id is not present in DB and so throwing invalid input.");
            throw new SDPAPIException(4001);
        }
        WFRuleTransientObject wfRuleTransientObject;
        if(APIContext.getAPIRequest() != null){
            APIRequest currentreq = APIContext.getAPIRequest();
            wfRuleTransientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(currentreq);
            boolean isFromWorkFlow = wfRuleTransientObject != null && wfRuleTransientObject.getInvokedFromWorkFlowForTransformValue();
            // This list is rebuilt on every call and only decides whether an allowed-values
            // request gets the category attached.
            ArrayList<Entity> modules = new ArrayList<>();  //List of module supported for subcategory get entity api based allowed values get
            modules.add(Entity.getByName("request"));
            modules.add(Entity.getByName("change"));
            modules.add(Entity.getByName("release"));
            modules.add(Entity.getByName("request_maintenance"));
            // For example, listing subcategory allowed values under a change parent attaches the
            // category, while the same call under any other parent entity does not. Outside a
            // workflow transformation, a null navigationInfo also skips it.
            if(obj != null && (isFromWorkFlow || ("allowed_values".equals(currentreq.convenienceOperationName) && currentreq.navigationInfo != null && modules.contains(currentreq.navigationInfo.getParentEntity())))){
                Long subCatId = obj.getId();
                // Unlike items, a single lookup by the subcategory's own id suffices, and the
                // category is placed directly on the subcategory object.
                JSONObject categoryJSON = CSIUtil.getInstance().getCategoryForSubCategory(subCatId);
                obj.put("category",categoryJSON);
            }
        }
        return obj;
    }
}
