/*
 * Serves a single knowledge-base solution by id. A plain GET turns the form's getter map into
 * JSON, and GET comments turns the form's history list into objects. A PUT with a convenience name
 * maps approve, reject or submit_for_approval to a status, an operation label and a required role,
 * then updates the solution through SolutionCommentsUtil. Every path loads the form through
 * form(), so a failed lookup becomes 4002 and a missing solution 4007. Calls without an id, calls
 * with navigation info, and other operations fall through to DefaultEntityHandler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionCommentsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Knowledge-base solutions. A solution is read through its form (SolutionForm's API attributes),
 * for those who may view it; /comments lists its history; PUT /approve, /reject and
 * /submit_for_approval (with an optional comment) change its approval status, record it and
 * send its notifications.
 */
public class SolutionHandler extends DefaultEntityHandler {

    public SolutionHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String op = apiRequest.convenienceOperationName;
        // Lists and nested calls (navigation info set) are left to the parent handler; only direct
        // calls on one solution are handled here.
        if (apiRequest.entityId == null || apiRequest.navigationInfo != null) {
            return super.handleOperation(apiRequest);
        }
        if (op == null && apiRequest.operation == EntityOperation.GET) {
            return APIResult.of(apiRequest, entity.getName(), toJSON(form(apiRequest.entityId)));
        }
        if ("comments".equals(op) && apiRequest.operation == EntityOperation.GET) { //NO I18N
            return APIResult.of(apiRequest, entity.getName(), new JSONObject().put("comments", comments(form(apiRequest.entityId)))); //NO I18N
        }
        // Any convenience name on a PUT goes to changeStatus, which rejects names other than its
        // three with 4007.
        if (op != null && apiRequest.operation == EntityOperation.UPDATE) {
            return APIResult.of(apiRequest, entity.getName(), changeStatus(apiRequest, op));
        }
        return super.handleOperation(apiRequest);
    }

    private static SolutionForm form(Long id) throws Exception {
        SolutionForm form;
        try {
            form = SolutionUtil.getInstance().getSolutionDetails(id);
        } catch (ServiceDeskException ex) {
            throw new SDPAPIException(4002);
        }
        if (form == null) {
            throw new SDPAPIException(4007);
        }
        return form;
    }

    private JSONObject changeStatus(APIRequest apiRequest, String op) throws Exception {
        String status;
        String operation;
        // The approve role is the default and only submit_for_approval replaces it, so approve and
        // reject both need SolutionsApprove.
        String role = "SolutionsApprove"; //NO I18N
        if ("approve".equals(op)) { //NO I18N
            status = "Approved"; //NO I18N
            operation = "Approved"; //NO I18N
        } else if ("reject".equals(op)) { //NO I18N
            status = "Rejected"; //NO I18N
            operation = "Rejected"; //NO I18N
        } else if ("submit_for_approval".equals(op)) { //NO I18N
            status = "Approval Pending"; //NO I18N
            operation = "Submitted for Approval"; //NO I18N
            role = "UpdateSolution"; //NO I18N
        } else {
            throw new SDPAPIException(4007);
        }
        // The role is checked after op is resolved, so an unknown op gives 4007 even to a user
        // without the role, and before anything is read or written.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole(role)) {
            throw new SDPAPIException(4002);
        }
        // Loading the form first makes a missing solution fail with 4007 before anything is
        // written.
        Long id = form(apiRequest.entityId).getSolutionID();
        JSONObject input = apiRequest.inputData.getInputJSON().optJSONObject(entity.getName());
        // The comment is read from the object under the entity's name, e.g. {<name>: {"comment":
        // "ok"}} gives "ok"; a missing object or key gives null.
        String comment = input == null ? null : input.optString("comment", null); //NO I18N
        SolutionCommentsUtil.getInstance().updateSolutionCommentsandStatus(id, SolutionDetailsUtil.getInstance().getSolutionStatusId(status), comment, operation, Boolean.TRUE);
        // The form is read again after the update so the returned attributes carry the new status.
        return toJSON(form(id));
    }

    /** The solution's API attributes, each the value of its getter. */
    private static JSONObject toJSON(SolutionForm form) throws Exception {
        JSONObject json = new JSONObject();
        // Each map entry pairs an API attribute with the name of a no-argument getter, invoked by
        // reflection; Class.getMethod throws NoSuchMethodException for a name with no public
        // method.
        for (Object o : form.getAttributeGettersMap().entrySet()) {
            Map.Entry attr = (Map.Entry) o;
            Object value = SolutionForm.class.getMethod((String) attr.getValue()).invoke(form);
            // A null value becomes JSONObject.NULL so the key stays in the output; JSONObject.put
            // with null would remove it.
            json.put((String) attr.getKey(), value == null ? JSONObject.NULL : JSONObject.wrap(value));
        }
        return json;
    }

    /** The history entries, oldest first: status, by, time, description and the users notified. */
    private static JSONArray comments(SolutionForm form) throws Exception {
        JSONArray comments = new JSONArray();
        for (Object o : form.getSolutionComments()) {
            // Each history entry is a positional list: index 0 status, 1 by, 2 time, 3
            // description, and index 6 a map of the notified users; indexes 4 and 5 are not read.
            ArrayList entry = (ArrayList) o;
            JSONObject comment = new JSONObject().put("status", entry.get(0)).put("by", entry.get(1)) //NO I18N
                    .put("time", entry.get(2)).put("description", entry.get(3) == null ? JSONObject.NULL : entry.get(3)); //NO I18N
            // Only entries with at least seven elements carry the notified map; shorter ones give
            // no notified key.
            if (entry.size() > 6) {
                comment.put("notified", new JSONObject((Map) entry.get(6))); //NO I18N
            }
            comments.put(comment);
        }
        return comments;
    }
}
