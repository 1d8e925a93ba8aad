/*
 * Handles item admin records. It adds "subcategory" to the parent's allowed-value fields.
 * getPartialData turns a missing id into error 4001 under an MSP license. When the current API
 * request was invoked from a workflow for value transformation, it also attaches the item's
 * subcategory, with that subcategory's category nested inside it.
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

public class ItemHandler extends AdminEntityHandler {

    public ItemHandler(Entity entity){
        super(entity);
    }

    @Override
    protected String[] getFieldsForAllowedValues() {
        String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
        // The parent array is copied into an ArrayList because Arrays.asList returns a fixed-size
        // view that cannot take the extra field.
        ArrayList<String> fieldsList = new ArrayList<String>(Arrays.asList(parentAllowedFieldsArray));
        fieldsList.add("subcategory");
        return fieldsList.toArray(new String[0]);
    }

    @Override
    public EntityBeanObject getPartialData(Long entityID) throws Exception{
        EntityBeanObject obj = super.getPartialData(entityID);
        // Without an MSP license a missing record is not an error; null flows through and is
        // returned to the caller.
        if (ServiceDeskUtil.isMSPLicense() && obj == null) {
            LOGGER.log(Level.INFO, "The id is not present in DB and so throwing invalid input.");
            throw new SDPAPIException(4001);
        }
        WFRuleTransientObject wfRuleTransientObject;
        // With no API request in the current context, the object is returned exactly as the parent
        // built it.
        if (APIContext.getAPIRequest() != null){
            APIRequest apiRequest = APIContext.getAPIRequest();
            wfRuleTransientObject = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(apiRequest);
            boolean isFromWorkFlow = wfRuleTransientObject != null && wfRuleTransientObject.getInvokedFromWorkFlowForTransformValue();
            if (obj != null && isFromWorkFlow) {
                Long itemId = obj.getId();
                // Two lookups: the item id gives the subcategory JSON, and that JSON's "id" gives
                // the category. The resulting shape is subcategory: {..., category: {...}} on the
                // item.
                JSONObject subCategoryJSON = CSIUtil.getInstance().getSubCategoryForItem(itemId);
                JSONObject categoryJSON = CSIUtil.getInstance().getCategoryForSubCategory(subCategoryJSON.getLong("id"));
                subCategoryJSON.put("category",categoryJSON);
                obj.put("subcategory",subCategoryJSON);
            }
        }
        return obj;
    }
}
