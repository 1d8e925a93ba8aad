/*
 * Overrides only the list operation: it reads list_info.filter_by.name from the input and asks
 * TopicUtil for the whole topic tree in one call, including trashed topics when that name is
 * "trash". Other operations use DefaultEntityHandler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import org.json.JSONObject;

import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Knowledge-base topics. The list is the topic tree (root topics with their "children"), with
 * each topic's solution count and trash flag; list_info filter_by name "trash" includes the
 * trashed topics.
 */
public class TopicHandler extends DefaultEntityHandler {

    public TopicHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected APIResult list(APIRequest apiRequest) throws Exception {
        JSONObject listInfo = apiRequest.inputData.getInputJSON().optJSONObject("list_info"); //NO I18N
        JSONObject filterBy = listInfo == null ? null : listInfo.optJSONObject("filter_by"); //NO I18N
        // Any other name, or a missing list_info or filter_by, gives the normal view; paging and
        // search in list_info are not applied here.
        boolean trashView = filterBy != null && "trash".equals(filterBy.optString("name")); //NO I18N
        return APIResult.of(apiRequest, entity.getName(), TopicUtil.getInstance().getAllTopicsJsonObj(trashView, true));
    }
}
