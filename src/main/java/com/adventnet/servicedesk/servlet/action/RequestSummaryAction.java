/*
 * Action methods behind the request summary panes. summary and change parse woID and check access
 * with WorkOrderUtil. They then load the request's WorkOrder and WorkOrderStates rows through
 * getRequestDO and hand them to RequestSummaryUtil, which fills a JSONObject. visibleRequests
 * parses the ids and an optional filter and asks RequestSummaryUtil which of them the list holds.
 * Every method forwards to result, except when the access check fails, which forwards to
 * AuthError.
 */
package com.adventnet.servicedesk.servlet.action;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.servlet.util.RequestSummaryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

/**
 * The summary panes of a request the user may see (woID): counts, linked requests, associations
 * and assets (summary), or one change association (change, with module request_initiated_change
 * or request_caused_by_change); and which of several requests (ids, comma-separated, with an
 * optional filter_by name) the user's request list holds (visibleRequests; only users who may
 * list requests). The answer is the request attribute result (error when it failed).
 */
public class RequestSummaryAction {

    public ActionForward summary(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A missing or non-numeric woID throws NumberFormatException before the access check.
        Long woId = Long.valueOf(request.getParameter("woID")); //NO I18N
        if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(woId)) {
            return mapping.findForward("AuthError"); //NO I18N
        }
        RequestSummaryUtil util = RequestSummaryUtil.getInstance();
        // The same DataObject is passed to all three summary calls below.
        DataObject personality = getRequestDO(woId);
        JSONObject result = new JSONObject();
        // Each util call writes its keys into the one result object, so a later call using the
        // same key overwrites an earlier one.
        util.populateRequestSummary(woId, result, personality);
        util.getLinkedRequestsDetails(woId, personality, result);
        util.getWOAssociation(woId.toString(), result, personality);
        JSONObject assets = util.getAssetDetails(request, woId);
        // Asset keys are copied in last, so an asset key equal to an earlier summary key replaces
        // it.
        for (String key : assets.keySet()) {
            result.put(key, assets.get(key));
        }
        // The attribute holds a Map converted from the JSONObject, not the JSONObject itself.
        request.setAttribute("result", result.toMap()); //NO I18N
        return mapping.findForward("result"); //NO I18N
    }

    public ActionForward change(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long woId = Long.valueOf(request.getParameter("woID")); //NO I18N
        if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(woId)) {
            return mapping.findForward("AuthError"); //NO I18N
        }
        JSONObject result = new JSONObject();
        // Any failure, including loading the rows, is caught and stored under the error key with
        // the exception message; the forward is still result.
        try {
            RequestSummaryUtil.getInstance().getWOAssociatedChanges(woId.toString(), request.getParameter("module"), result, getRequestDO(woId)); //NO I18N
        } catch (Exception ex) {
            result.put("error", ex.getMessage()); //NO I18N
        }
        request.setAttribute("result", result.toMap()); //NO I18N
        return mapping.findForward("result"); //NO I18N
    }

    public ActionForward visibleRequests(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ArrayList<Long> ids = new ArrayList<>();
        // The ids parameter must be present. Each comma-separated part is trimmed and parsed, so
        // "12, 15" gives 12 and 15, while an empty part throws NumberFormatException.
        for (String id : request.getParameter("ids").split(",")) { //NO I18N
            ids.add(Long.valueOf(id.trim()));
        }
        JSONObject listInfo = new JSONObject();
        if (request.getParameter("filter_by") != null) { //NO I18N
            // The filter is sent as {"filter_by": {"name": ...}} inside the ListInfo.
            listInfo.put("filter_by", new JSONObject().put("name", request.getParameter("filter_by"))); //NO I18N
        }
        try {
            request.setAttribute("result", RequestSummaryUtil.getInstance().validateSummaryAPIForRequests(new ListInfo(listInfo), ids)); //NO I18N
        } catch (org.json.JSONException ex) {
            request.setAttribute("error", "The request list is not open to this user"); //NO I18N
        }
        return mapping.findForward("result"); //NO I18N
    }

    /** The request's WorkOrder and WorkOrderStates rows. */
    private static DataObject getRequestDO(Long woId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder")); //NO I18N
        sq.addSelectColumn(Column.getColumn("WorkOrder", "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "*")); //NO I18N
        sq.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN)); //NO I18N
        sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0)); //NO I18N
        return DataAccessUtil.getInstance().get(sq);
    }
}
