/*
 * Builds the database query behind the list of request-to-solution links, reading from archived
 * tables when the submit action is "associatedArcRequests" and from live tables for any other
 * action. fetchAndCacheSelectQuery takes the API form from the request, picks a base query, and
 * hands it to one of two private helpers. Each helper adds the joins, columns and criteria and
 * checks the caller's access. If a helper fails, it sets a MAPPINGID = -1 criterion before
 * rethrowing. The entry method then records or logs the exception and still returns the query
 * after passing it through RelationalAPI.getModifiedQuery.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.archive.util.SDArchiveQueryUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.project.util.ProjectRequestAssociationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SolutionToRequestListViewController extends SDTableRetrieverAction {

    private static final Logger LOGGER = Logger.getLogger(SolutionToRequestListViewController.class.getName());
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    /**
     * Shared instance, created lazily on the first getInstance call and reused afterwards.
     */
    private static SolutionToRequestListViewController solutionToRequestListViewController = null;

    public static SolutionToRequestListViewController getInstance() throws Exception {
        if( solutionToRequestListViewController == null ) {
            solutionToRequestListViewController = new SolutionToRequestListViewController();
        }
        return solutionToRequestListViewController;
    }

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        viewCtx.getModel().addCompiledData("COLUMN_OBJECTS",null);
        // The "apiForm" request attribute must be set before this method runs, because it is
        // dereferenced straight away; its submit action selects the archive or live branch.
        SDPAPIForm apiForm      = (SDPAPIForm)viewCtx.getRequest().getAttribute("apiForm");
        String submitAction     = apiForm.getModuleExecutor().getSubmitAction();
        // Sets the entity name on the form, which also receives any error status recorded in the
        // catch below.
        apiForm.setEntity("solution_to_request");

        SelectQuery sqImpl = null;

        try{

            if(submitAction.equals("associatedArcRequests")){
                sqImpl = SDArchiveQueryUtil.getInstance().getAssociatedIndicentsSQ();
                getArchiveSelectQuery(viewCtx, sqImpl);
            }else{
                // Any action other than "associatedArcRequests" starts from the "All_Requests"
                // query, built with an empty parameter map.
                sqImpl = HdSelectQueryUtil.getInstance().getSelectQuery("All_Requests", new HashMap());
                getActiveSelectQuery(viewCtx, sqImpl);
            }
        }catch(Exception e){
            // Exceptions are not propagated from here. A ServiceDeskException, such as the
            // not-authorized one the helpers throw, becomes operation status "0" with its message
            // form; anything else is logged at SEVERE. When the failure came from a helper, the
            // query keeps the MAPPINGID = -1 criterion that the helper set.
            if(e instanceof ServiceDeskException) {
                apiForm.addOperationStatus("0", ((ServiceDeskException) e).getStatusMessageForm());
            }else {
                LOGGER.log(Level.SEVERE, "Exception in get_all operation of solution to request association ---> ", e);
            }
        }

        // The caller gets the query returned by getModifiedQuery, not sqImpl itself.
        SelectQuery modifiedQuery = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sqImpl);
        RelationalAPI.getInstance().getSelectSQL(modifiedQuery);
        return modifiedQuery;
    }

    /**
     * Adds the joins, columns and criteria for listing the archived requests associated with a solution.
     * On any failure the criteria is set to match no rows and the exception is rethrown.
     *
     * @param viewCtx
     * @param sqImpl
     * @throws Exception
     */
     private void getArchiveSelectQuery(ViewContext viewCtx, SelectQuery sqImpl) throws Exception {

        // The user id is only used for the technician scope restriction added below.
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Criteria criteria = null;

        // The inner join on WORKORDERID = REQUESTID keeps only archived work orders that have a
        // mapping row to some solution.
        Join join1 = new Join("Arc_WorkOrder", "Arc_SolutionToRequest",
                new String[] {"WORKORDERID"}, new String[] {"REQUESTID"},
                "Arc_WorkOrder","Arc_SolutionToRequest",Join.INNER_JOIN);
        sqImpl.addJoin(join1);

        // The left join keeps mapping rows that have no matching Solution; for those rows,
        // SolutionTitle and SolutionDesc come back null.
        Join join2 = new Join("Arc_SolutionToRequest", "Solution",
                new String[] {"SOLUTIONID"}, new String[] {"SOLUTIONID"},
                "Arc_SolutionToRequest","Solution",Join.LEFT_JOIN);
        sqImpl.addJoin(join2);

        sqImpl.addSelectColumn(Column.getColumn("Arc_SolutionToRequest", "*"));
        sqImpl.addSelectColumn(new Column("Solution", "TITLE", "SolutionTitle"));
        sqImpl.addSelectColumn(new Column("Solution", "DESCRIPTION", "SolutionDesc"));
        sqImpl.addSelectColumn(new Column("Arc_WorkOrder","TITLE","WorkOrderTitle"));

        try{
            String userType = HdServiceDeskUtil.getInstance().getUserType();
            // Access needs all three conditions: user type "Technician" (any letter case), the
            // ViewSolutions role and the ViewRequests role. For example, a technician who has
            // ViewSolutions but not ViewRequests gets the not-authorized exception.
            if(!(userType.equalsIgnoreCase("Technician") && HdServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions") && HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))){
                LOGGER.log(Level.INFO,"UNAUTHORIZED ACCESS");
                throw messageUtil.constructNotAuthorizedSDException();
            }

            // A missing or non-numeric solutionID parameter makes the Long constructor throw,
            // which lands in the catch below.
            Long solutionID		    = new Long(viewCtx.getRequest().getParameter("solutionID"));

            criteria = new Criteria (Column.getColumn("Arc_SolutionToRequest","SOLUTIONID"), solutionID, QueryConstants.EQUAL);

            // The technician scope criterion is ANDed in only when it is non-null; a null result
            // adds no restriction.
            Criteria siteArcCriteria = ProjectRequestAssociationUtil.getInstance().getTechnicianScopeCriteria(userID);

            if(siteArcCriteria != null){
                criteria = criteria.and(siteArcCriteria);
            }

        } catch (Exception e) {
            // The fallback criterion is set on the query before rethrowing, so the caller never
            // receives the query with no criteria after a failed check.
            criteria = new Criteria(Column.getColumn("Arc_SolutionToRequest","MAPPINGID"), -1, QueryConstants.EQUAL);
            sqImpl.setCriteria(criteria);
            throw e;
        }
        sqImpl.setCriteria(criteria);
    }

    /**
     * Uses the same steps as the archive variant on the live tables, and also accepts a requestID
     * parameter to list the solutions linked to a single request.
     */
    private void getActiveSelectQuery(ViewContext viewCtx, SelectQuery sqImpl) throws Exception {

        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Criteria criteria = null;
        String status = null;

        // The work order table is aliased "wo"; the title column and the site restriction
        // criterion below both refer to that alias.
        Join join1 = new Join("WorkOrder", "SolutionToRequest",
                new String[]{"WORKORDERID"}, new String[]{"REQUESTID"},
                "wo", "SolutionToRequest", Join.INNER_JOIN);
        sqImpl.addJoin(join1);

        Join join2 = new Join("SolutionToRequest", "Solution",
                new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"},
                "SolutionToRequest", "Solution", Join.LEFT_JOIN);
        sqImpl.addJoin(join2);

        sqImpl.addSelectColumn(Column.getColumn("SolutionToRequest", "*"));
        sqImpl.addSelectColumn(new Column("wo", "TITLE", "WorkOrderTitle"));
        sqImpl.addSelectColumn(new Column("Solution", "TITLE", "SolutionTitle"));
        sqImpl.addSelectColumn(new Column("Solution", "DESCRIPTION", "SolutionDesc"));


        try {

            String userType = HdServiceDeskUtil.getInstance().getUserType();
            if (!(userType.equalsIgnoreCase("Technician") && HdServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions") && HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))) {
                LOGGER.log(Level.INFO, "UNAUTHORIZED ACCESS");
                throw messageUtil.constructNotAuthorizedSDException();
            }

            // When requestID is present it takes precedence over solutionID. The request's
            // mappings are listed only if the request is viewable, not in trash and not archived;
            // otherwise the MAPPINGID = -1 criterion is used. No site restriction is added on this
            // path.
            if (viewCtx.getRequest().getParameter("requestID") != null) {
                Long requestID = new Long(viewCtx.getRequest().getParameter("requestID"));
                if (SolutionAssociationUtil.getInstance().isRequestViewable(requestID) && !SolutionAssociationUtil.getInstance().isTrashRequest(requestID) && !SolutionAssociationUtil.getInstance().isArchiveRequest(requestID)) {
                    criteria = new Criteria(Column.getColumn("SolutionToRequest", "REQUESTID"), requestID, QueryConstants.EQUAL);
                } else {
                    criteria = new Criteria(Column.getColumn("SolutionToRequest", "MAPPINGID"), -1, QueryConstants.EQUAL);
                }
            } else {
                Long solutionID = new Long(viewCtx.getRequest().getParameter("solutionID"));
                criteria = new Criteria(Column.getColumn("SolutionToRequest", "SOLUTIONID"), solutionID, QueryConstants.EQUAL);

                // On the solutionID path, the solution's mappings are narrowed by the site
                // restriction on "wo" with the "IN" operator, when one is returned.
                Criteria siteCriteria = ProblemAndChangeUtil.getInstance().getOnlySiteRestrictionCritWithOper(userID, "wo", "IN");
                if (siteCriteria != null) {
                    criteria = criteria.and(siteCriteria);
                }
            }
        } catch (Exception e) {
            // Same fallback as the archive variant: any failure in the access check, the parameter
            // parsing or the criteria lookup leaves MAPPINGID = -1 on the query before rethrowing.
            criteria = new Criteria(Column.getColumn("SolutionToRequest", "MAPPINGID"), -1, QueryConstants.EQUAL);
            sqImpl.setCriteria(criteria);
            throw e;
        }
        sqImpl.setCriteria(criteria);
    }

    /**
     * The title is always the product name; the view context is not consulted.
     */
    public String getTitle(ViewContext vc) {
      return SDDataManager.getInstance().getProductName();
    }
}
