/*
 * Reads departments by invoking the department entity's GET through SDPAPIUtil, either as a list
 * driven by a list_info or as one record by id. The response is then unwrapped, and a non-success
 * status becomes null.
 */
package com.calvodex.sdpod.v3api.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The departments, read through the API's department entity as the current user.
 */
public class DepartmentApiUtil {

    private static final DepartmentApiUtil INSTANCE = new DepartmentApiUtil();

    private DepartmentApiUtil() {
    }

    public static DepartmentApiUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The departments the list_info selects, or null when the list fails.
     */
    public JSONArray getDepartmentData(JSONObject listInfo) throws Exception {
        APIRequest apiRequest = call(null, new JSONObject().put("list_info", listInfo)); //NO I18N
        // On a list call the response data is an array of JSONObject, wrapped here into a
        // JSONArray; any final status other than SUCCESS gives null rather than an exception.
        return apiRequest.er.getFinalStatus() == MessageType.SUCCESS ? new JSONArray((JSONObject[]) apiRequest.er.getData()) : null;
    }

    /**
     * The department's record ({id, name, site, deleted}), or null when there is none.
     */
    public JSONObject getDepartmentJSON(Long departmentId) throws Exception {
        APIRequest apiRequest = call(departmentId, null);
        return apiRequest.er.getFinalStatus() == MessageType.SUCCESS ? (JSONObject) apiRequest.er.getData() : null;
    }

    private APIRequest call(Long departmentId, JSONObject inputData) throws Exception {
        // A null id with list_info input makes a list call; an id with no input reads that one
        // record.
        return SDPAPIUtil.invokeAPICall("department", departmentId, EntityOperation.GET, inputData, null, true, null); //NO I18N
    }
}
