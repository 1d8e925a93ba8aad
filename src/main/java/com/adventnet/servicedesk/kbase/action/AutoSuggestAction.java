/*
 * Three action methods that each read request parameters, call SuggestUtil, store the results as
 * request attributes, and forward to "suggestions", so one view renders every answer. The
 * suggestions for written text depend on the current user from ServiceDeskUtil. The acknowledgment
 * mail's suggestions are built from one request loaded with its category, subcategory and item.
 */
package com.adventnet.servicedesk.kbase.action;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.kbase.util.SuggestUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

/**
 * Suggestions while a request is written: announcements and solutions for the text
 * (searchString, count), the request given up thanks to one (module announcement or solution),
 * and the suggestions of a request's acknowledgment mail (woID).
 */
public class AutoSuggestAction {

    /**
     * Number of suggestions used when the count parameter is absent.
     */
    private static final int DEFAULT_COUNT = 5;

    public ActionForward suggest(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        SuggestUtil util = SuggestUtil.getInstance();
        String search = request.getParameter("searchString"); //NO I18N
        int count = request.getParameter("count") == null ? DEFAULT_COUNT : Integer.parseInt(request.getParameter("count")); //NO I18N
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        ArrayList<Long> announcements = util.getAnnouncementIds(search, count, userId);
        // A null list from getAnnouncementIds leaves the attribute null; otherwise the JSON
        // details are passed to the view as a map.
        request.setAttribute("announcements", announcements == null ? null : util.getAnnouncementDetailsAsJSON(announcements, true).toMap()); //NO I18N
        ArrayList<String> solutions = new ArrayList<>();
        // The ids come back as text: a bracketed, comma-and-space list, or "null" when there are
        // none. For example, "[12, 40]" loses its brackets and splits into "12" and "40".
        String ids = util.getSolutionIds("submit", search, count, userId); //NO I18N
        if (!"null".equals(ids)) { //NO I18N
            for (String id : ids.substring(1, ids.length() - 1).split(", ")) { //NO I18N
                solutions.add(id);
            }
        }
        // A null attribute, not an empty map, tells the view that no solution matched.
        request.setAttribute("solutions", solutions.isEmpty() ? null : util.getSolutionDetailsAsJSON(solutions, userId).toMap()); //NO I18N
        return mapping.findForward("suggestions"); //NO I18N
    }

    public ActionForward cancelRequest(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The current time and module are passed on, and whatever SuggestUtil returns is exposed
        // to the view as recorded.
        request.setAttribute("recorded", SuggestUtil.getInstance().setRequestCancellationTime(System.currentTimeMillis(), request.getParameter("module"))); //NO I18N
        return mapping.findForward("suggestions"); //NO I18N
    }

    public ActionForward ackMailSuggestions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder")); //NO I18N
        for (String table : new String[] {"WorkOrder", "WorkOrderStates", "CategoryDefinition", "SubCategoryDefinition", "ItemDefinition"}) { //NO I18N
            sq.addSelectColumn(Column.getColumn(table, "*")); //NO I18N
        }
        sq.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN)); //NO I18N
        // Left joins keep a request that has no category, subcategory or item.
        sq.addJoin(new Join("WorkOrderStates", "CategoryDefinition", new String[] {"CATEGORYID"}, new String[] {"CATEGORYID"}, Join.LEFT_JOIN)); //NO I18N
        sq.addJoin(new Join("WorkOrderStates", "SubCategoryDefinition", new String[] {"SUBCATEGORYID"}, new String[] {"SUBCATEGORYID"}, Join.LEFT_JOIN)); //NO I18N
        sq.addJoin(new Join("WorkOrderStates", "ItemDefinition", new String[] {"ITEMID"}, new String[] {"ITEMID"}, Join.LEFT_JOIN)); //NO I18N
        // A missing or non-numeric woID makes Long.valueOf throw NumberFormatException before any
        // query runs.
        sq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(request.getParameter("woID")), 0)); //NO I18N
        request.setAttribute("content", SuggestUtil.getInstance().getSuggestionsForAckMail(DataAccessUtil.getInstance().get(sq))); //NO I18N
        return mapping.findForward("suggestions"); //NO I18N
    }
}
