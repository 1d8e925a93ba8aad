/*
 * Manages knowledge-base topics: their rows in KB_Topics, their parent links in TopicHierarchy,
 * and the Solution rows attached to them. Request handlers copy request parameters into a
 * TopicForm through the two mapping tables below, check a solution permission, write through
 * ResourcesUtil, report outcomes with appended messages and return a view name. Read helpers build
 * JSON arrays, maps and a nested topic tree, several of them cached in CacheUtil under fixed keys
 * together with the tables they read. The shared MessageUtil is set only inside getInstance, so
 * handlers should be reached through getInstance rather than a direct constructor call. Descendant
 * lookups and the tree builder both assume TopicHierarchy has no cycles; changeTopicParent rejects
 * moves that would create one.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.kbase.form.TopicForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIReferEntityUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicUtil {

    private static final Logger LOGGER = Logger.getLogger(TopicUtil.class.getName());
    /**
     * Instance returned by getInstance. The first call may fill it with whatever ServiceDeskUtil
     * registers under TOPIC_UTIL (a TopicUtil or subclass), so handlers and hooks here can be
     * overridden by that class.
     */
    private static TopicUtil topicUtil = null;
    /**
     * Shared by every instance and assigned only in getInstance, on the call that creates the
     * instance; handlers that append messages dereference it.
     */
    private static MessageUtil messageUtil = null;

    // to make this singleton
    public static TopicUtil getInstance() throws Exception {
        // Only the first call does the lookup: it prefers the registered TOPIC_UTIL class and
        // falls back to a plain TopicUtil when none is returned. Later calls return the stored
        // object.
        if (topicUtil == null) {
            ServiceDeskUtil.getInstance();
            topicUtil = (TopicUtil) ServiceDeskUtil.getUtilClassInstance("TOPIC_UTIL", null);
            messageUtil = MessageUtil.getInstance();
            if (topicUtil == null) {
                topicUtil = new TopicUtil();
            }
        }
        return topicUtil;
    }

    /**
     * Handles the add-topic form post. Without the addTopicButton parameter nothing is read and
     * the list view is returned. Otherwise it checks AddSolution, fills a TopicForm from the
     * request and inserts only when the parent is null, -1 or an existing topic. Every path,
     * failures included, returns showTopicListView; the outcome is told through the appended
     * message.
     */
    public String addTopic(SDRequestWrapper request) throws Exception {
        TopicForm topicForm = new TopicForm();
        if (request.getParameter("addTopicButton") == null) {
            return "showTopicListView";
        }
        try {
            SolutionPermissionUtil.getInstance().checkIfUserAuthorized("AddSolution");
            SDFormUtil.getInstance().loadEntityhtmlTOJForm(topicForm, request, getTopichtmlTOJForm());
            LOGGER.log(Level.FINE, "topicName : {0}", topicForm.getTopicName());
            LOGGER.log(Level.FINE, "parentTopicID : {0}", topicForm.getParentTopicID());
            // isTopicExists returns true for -1 without a query, so -1 passes as the root marker;
            // any other parent ID with no KB_Topics row takes the noreference branch. Example:
            // parent 999 with no row gives the error and nothing is inserted.
            if (topicForm.getParentTopicID() == null || isTopicExists(topicForm.getParentTopicID())) {  //No I18N
                // The DataObject is built from getTopicDBToJForm, whose mapping includes
                // TopicHierarchy:PARENTID, so the form's parent value is part of what gets loaded.
                DataObject dob = SDFormUtil.getInstance().loadFormToDO(topicForm, getTopicDBToJForm());
                // A null or -1 parent marks a root topic, so the TopicHierarchy rows are dropped
                // from the DataObject before the insert; no hierarchy row with parent -1 is
                // stored.
                if (topicForm.getParentTopicID() == null || topicForm.getParentTopicID() == -1L) {
                    Criteria crit = null;
                    dob.deleteRows("TopicHierarchy", crit);
                }
                // The hook runs before ResourcesUtil.add, so any rows it adds or changes are part
                // of the same insert.
                dob = handleTopicAdd(dob);
                dob = ResourcesUtil.getInstance().add(dob);
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.solutions.newtopic.add.success"));  //No I18N
            } else {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.newtopic.add.failure.noreference"));//No I18N
            }
        } catch (Exception e) {
            // Failures from the permission check, form loading, the hook or the insert all end
            // here: they are logged, shown as the default error and then passed to
            // handleServiceDeskException.
            LOGGER.log(Level.SEVERE, " Exception while adding the topic details : ", e); //No I18N
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.newtopic.add.failure.defaulterror"));  //No I18N
            messageUtil.handleServiceDeskException(request, e);
        }
        return "showTopicListView";
    }

    /**
     * Hook that returns the DataObject unchanged in this class; addTopic feeds its result straight
     * into the insert, so a registered TOPIC_UTIL subclass can add or alter rows here.
     */
    public DataObject handleTopicAdd(DataObject dob) throws Exception {
        return dob;
    }

    /**
     * Prepares the delete confirmation page by loading the topic named in topicID and storing it
     * as delTopicForm. A missing or empty topicID skips loading and still returns the confirmation
     * view. When no KB_Topics row matches, getTopicDetails leaves TopicID null, which switches the
     * view to the list with a nodata error.
     */
    public String initiateDeleteTopic(SDRequestWrapper request) throws Exception {
        String returnTo = "showDeleteTopicConformation";
        try {
            if (request.getParameter("topicID") != null && !"".equals(request.getParameter("topicID"))) { //No I18N
                // new Long throws NumberFormatException for a value such as "abc"; the catch below
                // logs it and the confirmation view is still returned.
                TopicForm topicForm = getTopicDetails(new Long(request.getParameter("topicID"))); //No I18N
                if (topicForm.getTopicID() == null) {
                    returnTo = "showTopicListView"; //No I18N
                    messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.managetopics.deletetopic.failure.nodata")); //No I18N
                }
                // Set even when the topic was not found, so the page receives the empty form along
                // with the error message.
                request.setAttribute("delTopicForm", topicForm); //No I18N

                LOGGER.log(Level.FINE, "topicID : {0}", topicForm.getTopicID()); //No I18N
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occuered While Renaming Topic", e); //No I18N
            messageUtil.handleServiceDeskException(request, e);
        }
        return returnTo;
    }

    /**
     * Deletes one topic under the DeleteSolution permission. A cancel, or a missing or empty
     * topicID, returns the list view at once. callPreDeleteTopicOperations can first move the
     * topic's solutions and re-parent its direct children; a ServiceDeskException it throws stops
     * the delete and its message key becomes the error shown.
     */
    public String deleteTopic(SDRequestWrapper request) throws Exception {
        TopicForm topicForm = new TopicForm();
        String returnTo = "showTopicListView"; //No I18N
        try {
            SolutionPermissionUtil.getInstance().checkIfUserAuthorized("DeleteSolution");
            // The permission check above runs first, so a cancel also goes through it and a
            // refused permission ends in the catch block.
            if (request.getParameter("cancelButton") != null || request.getParameter("topicID") == null || "".equals(request.getParameter("topicID"))) {  //No I18N
                return returnTo;
            }
            SDFormUtil.getInstance().loadEntityhtmlTOJForm(topicForm, request, getTopichtmlTOJForm());
            Long topicID = topicForm.getTopicID();
            if (!isTopicExists(topicID)) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.managetopics.deletetopic.failure.nodata")); //No I18N
            } else {
                // If this throws, control jumps to the catch before the KB_Topics delete, so a
                // rejected target leaves the topic in place.
                callPreDeleteTopicOperations(topicForm);
                // Deletes by KB_Topics.TOPICID only; other tables are handled by
                // ResourcesUtil.delete, not by code here.
                Criteria deleteTopicCrit = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicID, 0);
                ResourcesUtil.getInstance().delete(deleteTopicCrit);
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.solutions.managetopics.deletetopic.success"));  //No I18N
            }
        } catch (Exception e) {
            // A non-empty exception message is used as the message key. The ServiceDeskExceptions
            // from callPreDeleteTopicOperations carry keys such as
            // sdp.solutions.managetopics.deletetopic.failure.sametopicchosen, so those reach the
            // user as specific errors; exceptions without a message fall back to the default key.
            String errorMsgStr = "sdp.solutions.managetopics.deletetopic.failure.defaulterror"; //No I18N
            if (e.getMessage() != null && !"".equals(e.getMessage())) {
                errorMsgStr = e.getMessage();
            }
            LOGGER.log(Level.SEVERE, "Error Occuered While Deleting Topic", e); //No I18N
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", errorMsgStr));
            returnTo = "showTopicListView"; //No I18N
        }
        if ("showDeleteTopicConformation".equals(returnTo)) { //No I18N
            topicForm.setChangeSolutionParent(null);
            topicForm.setMoveSubTopics(null);
            request.setAttribute("delTopicForm", topicForm); //No I18N
        }
        return returnTo;
    }

    /**
     * Repoints every TopicHierarchy row whose PARENTID is oldParentTopicID to newParentTopicID in
     * one update. Only direct children are rewritten; grandchildren keep their own rows, so whole
     * subtrees follow. Example: children 11 and 12 of topic 10 become children of 20, and 15 stays
     * under 11.
     */
    public void changeParentForSubTopics(Long oldParentTopicID, Long newParentTopicID) throws Exception {
        UpdateQuery subTopicsUpdateQuery = new UpdateQueryImpl("TopicHierarchy"); //No I18N
        subTopicsUpdateQuery.setUpdateColumn("PARENTID", newParentTopicID); //No I18N
        subTopicsUpdateQuery.setCriteria(new Criteria(Column.getColumn("TopicHierarchy", "PARENTID"), oldParentTopicID, 0)); //No I18N
        ResourcesUtil.getInstance().update(subTopicsUpdateQuery);
    }

    /**
     * Runs the optional moves chosen on the delete confirmation form, each gated on its checkbox
     * value being exactly "on". The solution move is issued first, so if a subtopic check then
     * throws, solutions have already been reassigned while the topic itself is not deleted.
     */
    private void callPreDeleteTopicOperations(TopicForm topicForm) throws Exception {
        Long topicID = topicForm.getTopicID();
        LOGGER.log(Level.INFO, "changeSolutionParent : {0}", topicForm.getChangeSolutionParent());  //No I18N
        LOGGER.log(Level.INFO, "moveSubTopics : {0}", topicForm.getMoveSubTopics());  //No I18N
        LOGGER.log(Level.INFO, "subTopicParentID : {0}", topicForm.getSubTopicParentID());  //No I18N
        LOGGER.log(Level.INFO, "solutionParentID : {0}", topicForm.getSolutionParentID());  //No I18N
        LOGGER.log(Level.FINE, "topicID : {0}", topicID);  //No I18N
        if (topicForm.getChangeSolutionParent() != null && topicForm.getChangeSolutionParent().equals("on")) {
            // Moving solutions onto the topic being deleted is rejected with a key that
            // deleteTopic shows as the error.
            if (topicID.equals(topicForm.getSolutionParentID())) {
                throw new ServiceDeskException("sdp.solutions.managetopics.deletetopic.failure.sametopicchosen");  //No I18N
            }
            changeTopicForSolutions(topicID, topicForm.getSolutionParentID());
        }
        if (topicForm.getMoveSubTopics() != null && topicForm.getMoveSubTopics().equals("on")) {
            // Same rule for the subtopics: they cannot be moved under the topic being removed.
            if (topicID.equals(topicForm.getSubTopicParentID())) {
                throw new ServiceDeskException("sdp.solutions.managetopics.deletetopic.failure.sametopicchosen");  //No I18N
            }
            ArrayList subTopics;
            // Collects all descendants, not only direct children, through the cached hierarchy.
            // Using a descendant as the new parent is rejected, because that descendant hangs
            // below the topic being deleted. Example: deleting 10 with descendants [11, 15]
            // rejects target 15 but accepts 20.
            subTopics = TopicUtil.getInstance().getSubTopicIds(topicID);
            if (subTopics.size() > 0 && subTopics.contains(topicForm.getSubTopicParentID())) {
                throw new ServiceDeskException("sdp.solutions.managetopics.deletetopic.failure.subtopicchosen");  //No I18N
            }
            changeParentForSubTopics(topicID, topicForm.getSubTopicParentID());
        }
    }

    /**
     * Moves every Solution row from topicID to solutionParentID with one update on
     * Solution.TOPICID; rows on other topics are untouched. Per-topic SOLUTION_COUNT values in
     * KB_Topics are not changed by this method.
     */
    public void changeTopicForSolutions(Long topicID, Long solutionParentID) throws Exception {
        UpdateQuery solutionParentUpdateQuery = new UpdateQueryImpl("Solution"); //No I18N
        solutionParentUpdateQuery.setUpdateColumn("TOPICID", solutionParentID); //No I18N
        solutionParentUpdateQuery.setCriteria(new Criteria(Column.getColumn("Solution", "TOPICID"), topicID, 0)); //No I18N
        ResourcesUtil.getInstance().update(solutionParentUpdateQuery);
    }

    /**
     * Saves a renamed topic; without a topicID parameter it returns the list view untouched. After
     * the UpdateSolution check and an existence check, the stored topic is read, overlaid with the
     * request values and written back as one update. Any exception sends the user back to
     * showRenameTopicForm with the default error.
     */
    public String renameTopic(SDRequestWrapper request) throws Exception {
        String returnTo = "showTopicListView"; //No I18N
        if (request.getParameter("topicID") == null) {
            return returnTo;
        }
        try {
            SolutionPermissionUtil.getInstance().checkIfUserAuthorized("UpdateSolution");
            Long topicID = new Long(request.getParameter("topicID")); //No I18N
            if (!isTopicExists(topicID)) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.managetopics.deletetopic.failure.nodata")); //No I18N
            } else {
                TopicForm topicForm = new TopicForm();
                // Order matters: the stored KB_Topics and TopicHierarchy rows are copied into the
                // form first, the request overlays them, and the form is written back into the
                // same DataObject, so the update starts from the stored topic rather than from
                // empty fields.
                DataObject dob = DataAccessUtil.getInstance().get(getTopicDetailsSelectQuery(topicID));
                SDFormUtil.getInstance().updateDOTOForm(dob, topicForm, getTopicDBToJForm());
                SDFormUtil.getInstance().loadEntityhtmlTOJForm(topicForm, request, getTopichtmlTOJForm());
                SDFormUtil.getInstance().updateFormToDO(dob, topicForm, getTopicDBToJForm());
                ResourcesUtil.getInstance().update(dob);
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.solutions.managetopics.renametopic.save.success"));  //No I18N
            }
        } catch (Exception e) {
            returnTo = "showRenameTopicForm"; //No I18N
            LOGGER.log(Level.SEVERE, "Error Occuered While Renaming Topic"); //No I18N
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.managetopics.renametopic.save.failure.defaulterror")); //No I18N
            messageUtil.handleServiceDeskException(request, e);
        }
        return returnTo;
    }

    /**
     * Prepares the rename form the same way initiateDeleteTopic prepares its page: loads the
     * topic, falls back to the list view with a nodata error when TopicID comes back null, and
     * stores the form as renameTopicForm. A non-numeric topicID is caught and the rename view is
     * still returned.
     */
    public String initiateRenameTopic(SDRequestWrapper request) throws Exception {
        String returnTo = "showRenameTopicForm"; //No I18N
        try {
            if (request.getParameter("topicID") != null && !"".equals(request.getParameter("topicID"))) { //No I18N
                TopicForm topicForm = getTopicDetails(new Long(request.getParameter("topicID"))); //No I18N
                if (topicForm.getTopicID() == null) {
                    returnTo = "showTopicListView"; //No I18N
                    messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.managetopics.deletetopic.failure.nodata")); //No I18N
                }
                request.setAttribute("renameTopicForm", topicForm); //No I18N
                LOGGER.log(Level.FINE, "topicID : {0}", topicForm.getTopicID());  //No I18N
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occuered While Renaming Topic", e); //No I18N
            messageUtil.handleServiceDeskException(request, e);
        }
        return returnTo;
    }

    /**
     * Prepares the change-parent form. Besides loading the topic, it sets the parent from
     * getParentTopic, so the page receives a concrete parent value for every topic it loads.
     */
    public String initiateChangeParent(SDRequestWrapper request) throws Exception {
        String returnTo = "showChangeParentTopicForm"; //No I18N
        try {
            if (request.getParameter("topicID") != null && !"".equals(request.getParameter("topicID"))) { //No I18N
                TopicForm topicForm = getTopicDetails(new Long(request.getParameter("topicID"))); //No I18N
                if (topicForm.getTopicID() == null) {
                    returnTo = "showTopicListView"; //No I18N
                    messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.managetopics.deletetopic.failure.nodata")); //No I18N
                }
                // Replaces the parent mapped by getTopicDetails; a topic without a hierarchy row
                // gets -1 here instead of null, matching the root marker used by addTopic and
                // changeParent.
                topicForm.setParentTopicID(getParentTopic(topicForm.getTopicID()));
                request.setAttribute("changeParentTopicForm", topicForm); //No I18N

                LOGGER.log(Level.INFO, "topicID : {0}", topicForm.getParentTopicID()); //No I18N
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occuered While Changing parent Topic", e); //No I18N
            messageUtil.handleServiceDeskException(request, e);
        }
        return returnTo;
    }

    /**
     * Replaces the topic's parent link: every TopicHierarchy row for the topic is deleted, then
     * one new row is added only when the new parent is neither null nor -1. Example: moving 10
     * from 5 to 20 deletes (10,5) and adds (10,20); moving it to -1 only deletes, making 10 a
     * root. The delete and the add are separate calls, so a failed add leaves the topic without a
     * parent.
     */
    public void changeParent(TopicForm topicForm) throws Exception {
        Criteria delCriteria = new Criteria(Column.getColumn("TopicHierarchy", "TOPICID"), topicForm.getTopicID(), 0); //No I18N
        ResourcesUtil.getInstance().delete(delCriteria);
        if (topicForm.getParentTopicID() != null && topicForm.getParentTopicID() != -1L) {
            DataObject dob = DataAccessUtil.getInstance().constructDataObject();
            Row topicHierarchyRow = new Row("TopicHierarchy"); //No I18N
            topicHierarchyRow.set("TOPICID", topicForm.getTopicID()); //No I18N
            topicHierarchyRow.set("PARENTID", topicForm.getParentTopicID()); //No I18N
            dob.addRow(topicHierarchyRow);
            ResourcesUtil.getInstance().add(dob);
        }
    }

    /**
     * Validates and saves a parent change under UpdateSolution. Checks run in a fixed order and a
     * later failing check overwrites the key set by an earlier one, so the last failing check is
     * the one reported. Validation errors go back to the list view with the reloaded form; a
     * failure inside changeParent goes back to the change-parent form.
     */
    public String changeTopicParent(SDRequestWrapper request) throws Exception {
        try {
            SolutionPermissionUtil.getInstance().checkIfUserAuthorized("UpdateSolution");
            String errorMsgKey = "";
            TopicForm topicForm = new TopicForm();
            SDFormUtil.getInstance().loadEntityhtmlTOJForm(topicForm, request, getTopichtmlTOJForm());
            Long topicID = topicForm.getTopicID();
            Long parentTopicID = topicForm.getParentTopicID();
            // A topic cannot be its own parent.
            if (topicID.equals(parentTopicID)) {
                errorMsgKey = "sdp.solutions.changeparent.save.failure.sametopic"; //No I18N
            }
            if (!isTopicExists(topicForm.getTopicID())) {
                errorMsgKey = "sdp.solutions.changeparent.viewdetails.failure.nodata";  //No I18N
            }
            // A descendant as the new parent would close a loop in TopicHierarchy (topic, then
            // parent, and back up to the topic), which getSubTopicsIds would recurse through, so
            // it is rejected. If reading the hierarchy fails, a separate key is set instead of
            // aborting.
            try {
                ArrayList subTopics = TopicUtil.getInstance().getSubTopicIds(topicID);
                if (subTopics.size() > 0 && subTopics.contains(parentTopicID)) {
                    errorMsgKey = "sdp.solutions.changeparent.save.failure.subtopic"; //No I18N
                }
            } catch (Exception e) {
                errorMsgKey = "sdp.solutions.changeparent.save.failure.topichierarchy";  //No I18N
            }
            // An empty key means every check passed.
            if (!"".equals(errorMsgKey)) {
                topicForm = getTopicDetails(topicID);
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", errorMsgKey));
                request.setAttribute("changeParentTopicForm", topicForm); //No I18N
                return "showTopicListView"; //No I18N
            }
            // changeParent has its own try so its failure returns the user to the form with the
            // default error instead of reaching the outer handler.
            try {
                changeParent(topicForm);
            } catch (Exception e) {
                topicForm = getTopicDetails(topicID);
                LOGGER.log(Level.SEVERE, "Exception while changing the parent topic : ", e); //No I18N
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.solutions.changeparent.save.failure.defaulterror")); //No I18N
                request.setAttribute("changeParentTopicForm", topicForm);
                return "showChangeParentTopicForm"; //No I18N
            }
        } catch (Exception e) {
            // The outer catch covers the permission check, form loading and the existence check;
            // it only hands the exception to handleServiceDeskException and the list view is
            // returned.
            messageUtil.handleServiceDeskException(request, e);
        }
        return "showTopicListView"; //No I18N
    }

    /**
     * Reads the topic and its hierarchy row into a new TopicForm using the DB-to-form map. Callers
     * treat a null TopicID on the result as "topic not found".
     */
    public TopicForm getTopicDetails(Long topicID) throws Exception {
        TopicForm topicForm = new TopicForm();
        DataObject dob = DataAccessUtil.getInstance().get(getTopicDetailsSelectQuery(topicID));
        SDFormUtil.getInstance().updateDOTOForm(dob, topicForm, getTopicDBToJForm());
        return topicForm;
    }

    public DataObject getTopicDetailsDob(Long topicID) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get(getTopicDetailsSelectQuery(topicID));
        return dob;
    }

    /**
     * Selects every KB_Topics column plus the TopicHierarchy columns joined on TOPICID, limited to
     * one topic, so a single read also yields the parent. There is no ISDELETED filter, so trashed
     * topics are found too.
     */
    private SelectQuery getTopicDetailsSelectQuery(Long topicID) throws Exception {
        SelectQuery topicQuery = new SelectQueryImpl(Table.getTable("KB_Topics")); //No I18N
        topicQuery.addSelectColumn(Column.getColumn("KB_Topics", "*")); //No I18N
        Join topicHierarchyJoin = new Join("KB_Topics", "TopicHierarchy", new String[]{"TOPICID"}, new String[]{"TOPICID"}, 1); //No I18N
        topicQuery.addJoin(topicHierarchyJoin);
        topicQuery.addSelectColumn(Column.getColumn("TopicHierarchy", "*")); //No I18N
        Criteria topicCriteria = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicID, 0); //No I18N
        topicQuery.setCriteria(topicCriteria);

        return topicQuery;
    }

    /**
     * null gives false; -1 gives true without a query because -1 is the root marker for "no
     * parent"; any other ID is true only when a KB_Topics row with that ID is returned. ISDELETED
     * is not checked, so trashed topics count as existing.
     */
    public Boolean isTopicExists(Long topicID) throws Exception {
        if (topicID == null) {
            return false;
        }
        if (new Long(-1L).equals(topicID)) {
            return true;
        }
        Criteria topicCriteria = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicID, 0); //No I18N
        DataObject dob = DataAccessUtil.getInstance().get("KB_Topics", topicCriteria); //No I18N 
        return dob.containsTable("KB_Topics");
    }

    /**
     * Mapping between "Table:COLUMN" keys and TopicForm property names, used by SDFormUtil in both
     * directions. The uvhFKList and uvhPKColumn entries name TopicHierarchy:TOPICID and
     * KB_Topics:TOPICID for SDFormUtil. A new Hashtable is built on each call, so a caller may
     * change its copy.
     */
    public Hashtable getTopicDBToJForm() throws Exception {
        Hashtable dbToJForm = new Hashtable();
        dbToJForm.put("KB_Topics:TOPICID", "TopicID");
        dbToJForm.put("KB_Topics:TOPICNAME", "TopicName");
        dbToJForm.put("TopicHierarchy:PARENTID", "ParentTopicID");
        dbToJForm.put("uvhFKList", new String[]{"TopicHierarchy:TOPICID"}); //No I18N
        dbToJForm.put("uvhPKColumn", "KB_Topics:TOPICID"); //No I18N
        return dbToJForm;
    }

    /**
     * Maps request parameter names to TopicForm property names; every handler here that loads a
     * TopicForm from the request uses this one map.
     */
    public Hashtable getTopichtmlTOJForm() throws Exception {
        Hashtable htmlTOJForm = new Hashtable();
        htmlTOJForm.put("changeSolutionParent", "ChangeSolutionParent"); //No I18N
        htmlTOJForm.put("topicID", "TopicID"); //No I18N
        htmlTOJForm.put("moveSubTopics", "MoveSubTopics"); //No I18N
        htmlTOJForm.put("solutionParentID", "SolutionParentID"); //No I18N
        htmlTOJForm.put("subTopicParentID", "SubTopicParentID"); //No I18N
        htmlTOJForm.put("topicName", "TopicName"); //No I18N
        htmlTOJForm.put("parentTopicID", "ParentTopicID");   //No I18N
        return htmlTOJForm;
    }

    /**
     * Looks up the hierarchy row through a Row template keyed on TOPICID and returns its PARENTID;
     * a topic with no hierarchy row is a root and gets -1. If several rows exist, getFirstValue
     * picks the first.
     */
    public Long getParentTopic(Long topicID) throws Exception {
        Row row = new Row("TopicHierarchy");
        row.set("TOPICID", topicID);
        DataObject topicDO = DataAccessUtil.getInstance().get("TopicHierarchy", row);
        if (topicDO.containsTable("TopicHierarchy")) {
            Long parentTopicID = (Long) topicDO.getFirstValue("TopicHierarchy", "PARENTID"); //No I18N
            LOGGER.log(Level.FINE, "topicID : {0} parent topicID : {1}", new Object[]{topicID, parentTopicID});
            return parentTopicID;
        }
        LOGGER.log(Level.FINE, "No parent topic for the topicID {0}", topicID);
        return new Long(-1L);
    }

    /**
     * Reads the single TOPICNAME value for the ID through DBUtilities; no ISDELETED filter, so
     * trashed topics still resolve.
     */
    public String getTopicName(Long topicID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicID, 0);  //No I18N
        String topicName = (String) DBUtilities.getInstance().getResultObject("KB_Topics", criteria, "TOPICNAME");  //No I18N
        LOGGER.log(Level.FINE, "topicID : {0} topicName : {1}", new Object[]{topicID, topicName});
        return topicName;
    }
    
    /**
     * Same result as getTopicID; both names lead to one lookup.
     */
    public Long getTopicIDFromName(String topicName) throws Exception {   
        return getTopicID(topicName);
    }
    
    /**
     * Reads the TOPICID for a name through DBUtilities, again with no ISDELETED filter on
     * KB_Topics.
     */
    public Long getTopicID(String topicName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("KB_Topics", "TOPICNAME"), topicName, 0, Boolean.FALSE); //No I18N 
        Long topicID = (Long) DBUtilities.getInstance().getResultObject("KB_Topics", criteria, "TOPICID");
        LOGGER.log(Level.FINE, "topicID : {0} topicName : {1}", new Object[]{topicID, topicName});
        return topicID;
    }

    /**
     * Returns every descendant of topicID, depth-first, from the cached hierarchy array; the topic
     * itself is not included. Example: links 11→10 and 12→11 give [11, 12] for topic 10, and a
     * leaf gives an empty list.
     */
    public ArrayList getSubTopicIds(Long topicID) throws Exception {
        ArrayList TopicIds = new ArrayList();
        TopicIds = getSubTopicsIds(getTopicsHierarchyDetails(), TopicIds, topicID);
        return TopicIds;
    }

    /**
     * Index 0 of the array holds the count and indexes 1..count hold topicID/parentID objects, as
     * built by getTopicsHierarchyDetails. For each row whose parent equals topicID the child is
     * added and its own subtree is collected before the scan goes on. An empty array leaves an
     * empty count object, optInt gives 0 and the loop does not run. The recursion relies on the
     * hierarchy having no cycle.
     */
    private ArrayList getSubTopicsIds(JSONArray topicsHierarchyDetails, ArrayList topicIds, Long topicID) throws Exception {
        JSONObject topicsHierarchyCount = new JSONObject();
        if (topicsHierarchyDetails.length() > 0) {
            topicsHierarchyCount = topicsHierarchyDetails.getJSONObject(0);
        }
        for (int i = 1; i <= topicsHierarchyCount.optInt("topicsHierarchyCount"); i++) {

            JSONObject topicsHierarchy = topicsHierarchyDetails.getJSONObject(i);

            // getLong returns a primitive long, so topicID is unboxed and the values are compared,
            // not the Long references.
            if (topicsHierarchy.getLong("parentID") == topicID) {
                topicIds.add(topicsHierarchy.getLong("topicID"));
                getSubTopicsIds(topicsHierarchyDetails, topicIds, topicsHierarchy.getLong("topicID"));
            }

        }
        return topicIds;
    }
    
    /**
     * Counts all descendants, not just direct children: with 11 and 12 under 10 and 15 under 11,
     * topic 10 gives 3.
     */
    public Long getSubTopicsCount(Long topicID) throws Exception {        
        Integer subTopicCount = (getSubTopicIds(topicID)).size();
        return subTopicCount.longValue();
    }

    /**
     * Runs the grouped count over the whole Solution table on each call and picks this topic's
     * entry. A topic with no solutions has no map entry and yields 0. There is no SolutionInfo
     * DELETEDTIME filter here, unlike getActiveSolutionCount.
     */
    public Long getSolutionCount(Long topicID) throws Exception {
        Map solutionsCount = allTopicsSolutionCount();
        if (solutionsCount.get(topicID) != null) {
            return (Long) solutionsCount.get(topicID); //No I18N
        }
        return 0L;
    }

    /**
     * Returns exactly what getTopicsDetailsAsJSONObj builds; no solution counts are added at this
     * point.
     */
    public JSONObject getTopicsDetailsWithSolutionsCountAsJSONObj() throws Exception {

        JSONObject allTopicDetails = getTopicsDetailsAsJSONObj();
        return allTopicDetails;
    }

    /**
     * Builds a TOPICID to solution-count map by grouping Solution on TOPICID; result column 1 is
     * the topic and column 2 its count. Example: three solutions on topic 5 give {5=3}.
     */
    private Map allTopicsSolutionCount() throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Solution"));
        sqImpl.addSelectColumn(Column.getColumn("Solution", "TOPICID")); //No I18N
        sqImpl.addSelectColumn(Column.getColumn("Solution", "TOPICID").count()); //No I18N
        sqImpl.addGroupByColumn(Column.getColumn("Solution", "TOPICID")); //No I18N
        Map solutionsCount = new HashMap();
        solutionsCount = (Map) SDQueryExecutor.execQuery(sqImpl,new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet ds) throws SQLException {
                Map js = new HashMap();
                while (ds.next()) {
                    js.put(ds.getAsLong(1), ds.getAsLong(2));
                }
                return js;
            }
        });
        return solutionsCount;
    }

    /**
     * Combines three parts under fixed keys: topicDetails (non-deleted topics from
     * getTopicDetails), topicHierarchyDetails (parent links, active or full depending on the
     * current API request) and personalizedTopics. The last is an object whose one key holds the
     * current account's SelectedTopicsId preference string, or JSON null when it is unset.
     */
    public JSONObject getTopicsDetailsAsJSONObj() throws Exception {
        JSONArray topicDetails = new JSONArray();
        JSONArray topicHierarchyDetails = new JSONArray();
        JSONObject allTopicDetails = new JSONObject();
        JSONObject personalizedTopicsJSON = new JSONObject();
        topicDetails = getTopicDetails();
        allTopicDetails.put("topicDetails", topicDetails); //No I18N
        topicHierarchyDetails = getTopicsHierarchyDetails();
        allTopicDetails.put("topicHierarchyDetails", topicHierarchyDetails); //No I18N
        String personalizedTopics = ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId().longValue(), "SelectedTopicsId"); //No I18N
        if (personalizedTopics != null) {
            personalizedTopicsJSON.put("personalizedTopics", personalizedTopics);
        } else {
            personalizedTopicsJSON.put("personalizedTopics", JSONObject.NULL);
        }

        allTopicDetails.put("personalizedTopics", personalizedTopicsJSON);
        return allTopicDetails;
    }

    /**
     * Reads the count stored at index 0 of getTopicDetails, so only topics with ISDELETED false
     * are counted.
     */
    public int getTopicsCount() throws Exception {
        JSONArray topicDetails = getTopicDetails();
        JSONObject topicsCountobj = topicDetails.getJSONObject(0);
        return topicsCountobj.getInt("topicsDetailsCount"); //No I18N
    }

    /**
     * Builds a JSONArray whose index 0 is {topicsDetailsCount: n} and whose indexes 1..n hold
     * {topicID, topicName} in TOPICNAME order, taken from the cached ALL_TOPICS DataObject. Index
     * 0 is written last, once n is known; until then JSONArray.put at index 1 on an empty array
     * pads index 0 with null.
     */
    protected JSONArray getTopicDetails() throws Exception {
        JSONArray topicDetails = new JSONArray();
        Map topicDetailsMap = new HashMap();
        DataObject topicDO = getTopicDetailsDataObject();
        LOGGER.log(Level.FINE, "Topic DO is {0}", topicDO);
        Iterator it = topicDO.getRows("KB_Topics");
        int topicsCount = 0;
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (row != null) {
                topicsCount++;
                topicDetailsMap.put("topicID", row.get("TOPICID")); //No I18N
                topicDetailsMap.put("topicName", row.get("TOPICNAME")); //No I18N
            }
            topicDetails.put(topicsCount, topicDetailsMap);
            // A fresh map each pass means the map left over after the loop is empty, so index 0
            // ends up holding only the count.
            topicDetailsMap = new HashMap();
        }
        topicDetailsMap.put("topicsDetailsCount", topicsCount); //No I18N
        topicDetails.put(0, topicDetailsMap);
        return topicDetails;
    }

    /**
     * Returns TopicHierarchy links in the same shape as getTopicDetails: index 0 is
     * {topicsHierarchyCount: n}, then {topicID, parentID} objects. Only an API request whose
     * list_info.filter_by.name is "trash" selects the full ALL_SUBTOPICS variant; any other or
     * missing input uses ACTIVE_SUBTOPICS, limited to ISDELETED false. The two variants are cached
     * under separate keys.
     */
    protected JSONArray getTopicsHierarchyDetails() throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        JSONObject inputdata = apiRequest != null ? apiRequest.inputData.getInputJSON() : null;
        JSONObject listInfo = inputdata != null ? inputdata.optJSONObject("list_info") : null;
        Boolean trashView = true;
        // Each null test guards the next lookup; when there is no current API request or no
        // list_info, the active variant is used.
        if (inputdata == null || listInfo == null || listInfo.optJSONObject("filter_by") == null || !listInfo.optJSONObject("filter_by").optString("name").equals("trash")) {
            trashView = false;
        }
        String cacheKey = trashView ? "ALL_SUBTOPICS" : "ACTIVE_SUBTOPICS";
        JSONArray topicHierarchyDetails = (JSONArray) CacheUtil.getFromCache(cacheKey);
        if (topicHierarchyDetails == null) {
            topicHierarchyDetails = new JSONArray();
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("KB_Topics")); //No I18N
            Join join = new Join("KB_Topics", "TopicHierarchy", new String[]{"TOPICID"}, new String[]{"TOPICID"}, 2); //No I18N
            sqImpl.addJoin(join);
            SortColumn sortCol = new SortColumn(Column.getColumn("KB_Topics", "TOPICNAME"), true);  //No I18N
            Criteria trashcriteria;
            if (!trashView) {
                trashcriteria = new Criteria(new Column("KB_Topics", "ISDELETED"), false, 0); //No I18N
                sqImpl.setCriteria(trashcriteria);
            }
            sqImpl.addSortColumn(sortCol);
            List<Column> colList = new ArrayList<>();
            colList.add(Column.getColumn("KB_Topics", "TOPICID")); //No I18N
            colList.add(Column.getColumn("TopicHierarchy", "*")); //No I18N
            sqImpl.addSelectColumns(colList);
            DataObject topicDO = DataAccessUtil.getInstance().get(sqImpl);
            Map topicDetailsMap = new HashMap();
            int topicsCount = 0;
            if (!topicDO.isEmpty()) {
                // Rows are read from TopicHierarchy, so a root topic with no hierarchy row
                // contributes no entry; the KB_Topics side of the query supplies the ISDELETED
                // filter and the name sort.
                Iterator it = topicDO.getRows("TopicHierarchy");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    if (row != null) {
                        topicsCount++;
                        topicDetailsMap.put("topicID", row.get("TOPICID")); //No I18N
                        topicDetailsMap.put("parentID", row.get("PARENTID")); //No I18N
                    }
                    topicHierarchyDetails.put(topicsCount, topicDetailsMap);
                    topicDetailsMap = new HashMap();
                }
            }
            topicDetailsMap.put("topicsHierarchyCount", topicsCount); //No I18N
            topicHierarchyDetails.put(0, topicDetailsMap);
            ArrayList tableNames = new ArrayList();
            tableNames.add("KB_Topics"); //No I18N
            tableNames.add("TopicHierarchy"); //No I18N
            // Stored together with the two tables it was read from, under the key chosen above.
            CacheUtil.addToCache(cacheKey, topicHierarchyDetails, tableNames);
        }
        return topicHierarchyDetails;
    }

    /**
     * Maps TOPICID to the upper-cased TOPICNAME for non-deleted topics, using the cached
     * ALL_TOPICS DataObject. Example: topic 5 named "Network" becomes 5 → "NETWORK".
     */
    public HashMap getTopicDetailsAsHashMAp() throws Exception {
        HashMap topicDetailsMap = new HashMap();
        DataObject topicDO = getTopicDetailsDataObject();
        LOGGER.log(Level.FINE, "Topic DO is {0}", topicDO);
        Iterator it = topicDO.getRows("KB_Topics"); //No I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (row != null) {
                String topicName = row.get("TOPICNAME").toString().toUpperCase();
                topicDetailsMap.put(row.get("TOPICID"), topicName); //No I18N
            }
        }
        return topicDetailsMap;
    }

    /**
     * Returns all non-deleted KB_Topics rows sorted by TOPICNAME from the ALL_TOPICS cache entry.
     * A missing or empty cached DataObject triggers a fresh query and re-caches it, so when there
     * are no active topics the query runs on every call.
     */
    public DataObject getTopicDetailsDataObject() throws Exception {
        DataObject topicDO = (DataObject) CacheUtil.getFromCache("ALL_TOPICS");
        if (topicDO == null || topicDO.isEmpty()) { //No I18N
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("KB_Topics")); //No I18N
            sqImpl.addSelectColumn(Column.getColumn(null, "*")); //No I18N
            SortColumn sc = new SortColumn("KB_Topics", "TOPICNAME", true);  //No I18N
            sqImpl.addSortColumn(sc);
            Criteria trashcriteria = new Criteria(new Column("KB_Topics", "ISDELETED"), false, 0);  //No I18N
            sqImpl.setCriteria(trashcriteria);
            topicDO = DataAccessUtil.getInstance().get(sqImpl);
            ArrayList tableNames = new ArrayList();
            tableNames.add("KB_Topics");  //No I18N
            CacheUtil.addToCache("ALL_TOPICS", topicDO, tableNames);  //No I18N
        }
        return topicDO;
    }

    /**
     * Not cached: reads non-deleted topics with their hierarchy rows and returns a flat array of
     * id/value objects from SDPAPIReferEntityUtil, each with a parent_topic_id added.
     */
    public JSONArray getAllTopicsJsonArray() throws Exception {
        SelectQueryImpl topiSql = new SelectQueryImpl(Table.getTable("KB_Topics")); //No I18N
        topiSql.addSelectColumn(Column.getColumn("KB_Topics", "*")); //No I18N
        Join join = new Join("KB_Topics", "TopicHierarchy", new String[]{"TOPICID"}, new String[]{"TOPICID"}, 1); //No I18N 
        topiSql.addJoin(join);
        Criteria trashcriteria = new Criteria(new Column("KB_Topics", "ISDELETED"), false, 0); //No I18N
        topiSql.setCriteria(trashcriteria);
        topiSql.addSelectColumn(Column.getColumn("TopicHierarchy", "*")); //No I18N
        DataObject topicDO = DataAccessUtil.getInstance().get(topiSql);
        JSONArray returnArray = new JSONArray();
        if (topicDO.containsTable("KB_Topics")) {
            Iterator iter = topicDO.getRows("KB_Topics");
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                String topicName = (String) row.get("TOPICNAME");
                Long topicID = (Long) row.get("TOPICID");
                JSONObject topicJson = SDPAPIReferEntityUtil.getInstance().getAsIDValueJson(topicID, topicName);
                Criteria crit = new Criteria(Column.getColumn("TopicHierarchy", "TOPICID"), topicID, 0); //No I18N
                // The parent is looked up in the TopicHierarchy rows already fetched, with no
                // extra query; a topic without a row gets JSON null.
                Row parentTopicRow = (Row) topicDO.getRow("TopicHierarchy", crit); //No I18N
                topicJson.put("parent_topic_id", parentTopicRow != null ? (Long) parentTopicRow.get("PARENTID") : JSONObject.NULL); //No I18N
                returnArray.put(topicJson);
            }
        }
        return returnArray;
    }

    /**
     * Returns {id, name} for a non-null ID and null for a null ID. Being static, it goes through
     * getInstance for the name lookup.
     */
    public static JSONObject getTopicAsJson(Long topicId) throws Exception {
        JSONObject topicObj = null;
        if (topicId != null) {
            topicObj = new JSONObject();
            String topicName = getInstance().getTopicName(topicId);
            topicObj.put("id", topicId); //No I18N
            topicObj.put("name", topicName); //No I18N
        }
        return topicObj;
    }
    
    /**
     * Adds the number of solutions currently on topicID to the stored SOLUTION_COUNT of
     * solutionParentID. Example: topic 10 has 4 solutions and topic 20 stores 6, so 20 becomes 10.
     * The count is read live, so this must run before the solutions are moved off topicID; after
     * changeTopicForSolutions topicID counts 0 and nothing is added. Exceptions are logged and not
     * rethrown.
     */
    public void updateTopicCount(Long topicID, Long solutionParentID) throws Exception {
        try {
        Long solutionCount = getSolutionCount(topicID);
        if (solutionParentID != null) {
            Criteria topiCrit = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), solutionParentID, 0); //No I18N
            Long solCount = (Long) DBUtilities.getInstance().getResultObject("KB_Topics", topiCrit, "SOLUTION_COUNT"); //No I18N
            UpdateQuery updateCount = new UpdateQueryImpl("KB_Topics"); //No I18N
            updateCount.setCriteria(topiCrit);
            updateCount.setUpdateColumn("SOLUTION_COUNT", solCount + solutionCount); //No I18N
            ResourcesUtil.getInstance().update(updateCount);
        }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating topic count", ex); //No I18N
        }
    }
    
    /**
     * Clears topicID from saved solutions_currentview personalizations that point at the given
     * topic. The query narrows rows by key and by a fragment "topicID":"<id>" built from the ID;
     * each returned row is then parsed as JSON, and topicID is removed only when its value equals
     * topicId. All fetched rows are written back in one update; exceptions are logged and not
     * rethrown.
     */
    public void updateUserPreference(Long topicId) throws Exception {
        try {
            Criteria userPersonalizedCriteria = new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), "solutions_currentview", 10);
            userPersonalizedCriteria = userPersonalizedCriteria.and(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEDDATA"), "\"topicID\":\"" +topicId+"\"", 12));
            DataObject personalizeDO = DataAccessUtil.getInstance().get("UserPersonalize", userPersonalizedCriteria);
            Iterator it = personalizeDO.getRows("UserPersonalize");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                if (row != null) {
                    JSONObject personalizedData = new JSONObject((String) row.get("PERSONALIZEDDATA")); //No I18N
                    Long personalizedTopicID = personalizedData.getLong("topicID"); //No I18N
                    if (personalizedTopicID.equals(topicId)) {
                        personalizedData.remove("topicID"); //No I18N
                    }
                    row.set("PERSONALIZEDDATA", personalizedData); //No I18N
                    personalizeDO.updateRow(row);
                }
            }
            ResourcesUtil.getInstance().update(personalizeDO);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while updating user preference", e); //No I18N
        }
    }

    /**
     * Returns null in this class; callers must handle a null list.
     */
    public ArrayList getTopicgroupsForSolution(Long solid) throws Exception {
        return null;
    }

   /**
    * Reads KB_Topics.ISDELETED for the ID through DBUtilities and returns it unboxed.
    */
   public boolean isTrashedTopic(Long topicID) throws Exception{
       Criteria crit = new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicID, 0); //No I18N
       Boolean isDeleted = (Boolean) DBUtilities.getInstance().getResultObject("KB_Topics", crit, "ISDELETED"); //No I18N
       return isDeleted;
   }

      /**
       * Walks upward from topicID through the map from getRequesterTopicsHierarchyDetails, adding
       * a copy of each topic's JSON under its ID and recursing on its parent. It stops at 0, which
       * optLong also returns when no parent is stored, or at an ID missing from the map. The copy
       * via toString keeps the children arrays added later by getAllTopicsJsonObj out of the
       * cached objects. Example: 15 with parent 10, which has parent 0, adds 15 then 10.
       */
      private LinkedHashMap<Long, JSONObject> getParenttopicIds(Map topicsHierarchyDetails, LinkedHashMap<Long, JSONObject> topicIds, Long topicID) {
        if (topicID != 0) {
        JSONObject topicObj = (JSONObject) topicsHierarchyDetails.get(topicID);
        if (topicObj == null) {
            return topicIds;
        }
        JSONObject clonedObj = new JSONObject(topicObj.toString());
        topicIds.put(topicID, clonedObj);
        if (topicObj.optLong("parent") != 0) {
            getParenttopicIds(topicsHierarchyDetails, topicIds, topicObj.optLong("parent"));
        }
      }
      return topicIds;
     }

    /**
     * Builds a map from TOPICID to {id, name, parent} for all non-deleted topics, plus a String
     * key TopicCount counting the topics with a non-zero parent. The cached ACTIVE_PARENTTOPICS
     * map is reused only when the logged-in user has no user groups; otherwise the query runs
     * again and its result replaces the cached entry. Lookups by Long topic ID cannot hit the
     * TopicCount key.
     */
    protected Map getRequesterTopicsHierarchyDetails() throws Exception {
        Map parentTopicDetails = (Map) CacheUtil.getFromCache("ACTIVE_PARENTTOPICS");
        if (parentTopicDetails != null && UserGroupUtil.getInstance().getUserGroupsForLoggedInUser().isEmpty()) {
            return parentTopicDetails;
        }
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("KB_Topics")); //No I18N
        Join join = new Join("KB_Topics", "TopicHierarchy", new String[]{"TOPICID"}, new String[]{"TOPICID"}, 1); //No I18N 
        sqImpl.addJoin(join);
        SortColumn sortCol = new SortColumn(Column.getColumn("KB_Topics", "TOPICNAME"), true);  //No I18N
        Criteria trashcriteria = new Criteria(new Column("KB_Topics", "ISDELETED"), false, 0); //No I18N
        sqImpl.setCriteria(trashcriteria);
        sqImpl.addSortColumn(sortCol);
        List<Column> colList = new ArrayList<>();
        colList.add(Column.getColumn("KB_Topics", "TOPICID")); //No I18N
        colList.add(Column.getColumn("KB_Topics", "TOPICNAME")); //No I18N
        colList.add(Column.getColumn("TopicHierarchy", "TOPICID")); //No I18N
        colList.add(Column.getColumn("TopicHierarchy", "PARENTID")); //No I18N
        sqImpl.addSelectColumns(colList);
        parentTopicDetails = (Map) SDQueryExecutor.execQuery(sqImpl, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet ds) throws SQLException {
                Map parentTopicMap = new HashMap();
                JSONObject topicObj;
                int topicCount = 0;
                while (ds.next()) {
                    topicObj = new JSONObject();
                    topicObj.put("id", ds.getAsLong(1)); //No I18N
                    topicObj.put("name", ds.getAsString(2)); //No I18N
                    // Column 4 is TopicHierarchy.PARENTID in the select order above; column 3,
                    // TopicHierarchy.TOPICID, is selected but not read here.
                    topicObj.put("parent", ds.getAsLong(4));
                    if (ds.getAsLong(4) != 0) {
                        topicCount++;
                    }
                    parentTopicMap.put(ds.getAsLong(1), topicObj);
                }
                parentTopicMap.put("TopicCount", topicCount);
                return parentTopicMap;
            }
        });
        ArrayList tableNames = new ArrayList();
        tableNames.add("KB_Topics"); //No I18N
        tableNames.add("TopicHierarchy"); //No I18N
        tableNames.add("SolutionInfo");  //No I18N
        tableNames.add("Solution");  //No I18N
        CacheUtil.addToCache("ACTIVE_PARENTTOPICS", parentTopicDetails, tableNames);
        return parentTopicDetails;
    }

    /**
     * Builds the topic tree as an array of root JSON objects with nested children arrays.
     * trashView includes deleted topics; isSolCountAndIsDeletedNeeded adds solution_count and
     * isdeleted to technician nodes. Technicians see every matching topic; other users see topics
     * that hold at least one non-deleted solution passing the requester criteria, plus those
     * topics' ancestors, so the tree stays connected.
     */
    public JSONObject[] getAllTopicsJsonObj(boolean trashView, boolean isSolCountAndIsDeletedNeeded) throws Exception {
        boolean isTech = ServiceDeskUtil.getInstance().isTechnician();
        // Three cache keys: TOPIC_TREE_DATA when trashView is set,
        // TOPIC_TREE_DATA_WITHOUT_SOL_COUNT for the active view without counts,
        // ACTIVE_TOPIC_TREE_DATA otherwise.
        String cacheKey = "ACTIVE_TOPIC_TREE_DATA";
        
        if (trashView) {
           cacheKey = "TOPIC_TREE_DATA";
        }
        else if (!isSolCountAndIsDeletedNeeded) {
           cacheKey = "TOPIC_TREE_DATA_WITHOUT_SOL_COUNT";
        }
        
        JSONObject treeData[] = (JSONObject[]) CacheUtil.getFromCache(cacheKey);
        treeData=null;
        if (treeData != null) {
            return treeData;
        }
        SelectQueryImpl topiSql = new SelectQueryImpl(Table.getTable("KB_Topics")); //No I18N
        List<Column> selectColumns = new ArrayList<>();
        selectColumns.add(Column.getColumn("KB_Topics", "TOPICID")); //No I18N
        selectColumns.add(Column.getColumn("KB_Topics", "TOPICNAME")); //No I18N
        selectColumns.add(Column.getColumn("KB_Topics", "ISDELETED")); //No I18N
        selectColumns.add(Column.getColumn("KB_Topics", "HELPDESKID")); //No I18N
        if (isSolCountAndIsDeletedNeeded) {
          selectColumns.add(Column.getColumn("KB_Topics", "SOLUTION_COUNT")); //No I18N
        }
        selectColumns.add(Column.getColumn("TopicHierarchy", "TOPICID")); //No I18N
        selectColumns.add(Column.getColumn("TopicHierarchy", "PARENTID")); //No I18N
        topiSql.addSelectColumns(selectColumns);
        Join join = new Join("KB_Topics", "TopicHierarchy", new String[]{"TOPICID"}, new String[]{"TOPICID"}, 1); //No I18N 
        topiSql.addJoin(join);
        ArrayList<SortColumn> sortColumns = new ArrayList<>();
        // Name order with TOPICID as the tie-break fixes sibling order: the LinkedHashMap keeps
        // row order and children are appended in that order.
        SortColumn sortCol1 = new SortColumn(Column.getColumn("KB_Topics", "TOPICNAME"), true); //No I18N
        SortColumn sortCol2 = new SortColumn(Column.getColumn("KB_Topics", "TOPICID"), true); //No I18N
        sortColumns.add(sortCol1);
        sortColumns.add(sortCol2);
        topiSql.addSortColumns(sortColumns);
        Criteria criteria = null;
        if (!trashView) {
            Criteria trashcriteria = new Criteria(new Column("KB_Topics", "ISDELETED"), false, 0); //No I18N
            criteria = APIFrameworkUtil.mergeCriteria(criteria, trashcriteria);
        }
        // For requesters, KB_Topics.TOPICID is further restricted against a subquery of
        // Solution.TOPICID over solutions joined to SolutionInfo with DELETEDTIME null and
        // matching SolutionUtil's requester criteria. SolutionUGMapping is joined in only when
        // isSCPLicense is false.
        if (!isTech) {
            SelectQuery solSql = new SelectQueryImpl(Table.getTable("Solution"));
            Join join1 = new Join("Solution", "SolutionInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, 2); //No I18N 
            solSql.addJoin(join1);
            if (!ServiceDeskUtil.isSCPLicense()) {
                Join join2 = new Join("SolutionInfo", "SolutionUGMapping", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, 1); //No I18N 
                solSql.addJoin(join2);
            }
            solSql.addSelectColumn(Column.getColumn("Solution", "TOPICID")); //No I18N
            Criteria crit = SolutionUtil.getInstance().getCriteriaForRequester(null);
            Criteria trashCriteria = new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"), null, 0); //No I18N
            crit = crit.and(trashCriteria);
            solSql.setCriteria(crit);
            DerivedColumn dc = new DerivedColumn("TOPICID", solSql);
            criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("KB_Topics", "TOPICID"), dc, 8)); //No I18N
        }
        topiSql.setCriteria(criteria);
        DataObject topicDO = DataAccessUtil.getInstance().get(topiSql);
        LinkedHashMap<Long, JSONObject> topicMap = new LinkedHashMap<>();
        if (topicDO.containsTable("KB_Topics")) { //No I18N
            Iterator iter = topicDO.getRows("KB_Topics"); //No I18N
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                String topicName = (String) row.get("TOPICNAME");
                Long topicID = (Long) row.get("TOPICID");
                Criteria crit = new Criteria(Column.getColumn("TopicHierarchy", "TOPICID"), topicID, 0); //No I18N
                Row parentTopicRow = (Row) topicDO.getRow("TopicHierarchy", crit); //No I18N
                JSONObject topicJson = new JSONObject();
                // Requester path: the row itself does not become a node. The topic and its
                // ancestors are copied from the requester hierarchy map instead, so these nodes
                // carry id, name and parent but no solution_count or isdeleted.
                if (!isTech) {
                    topicMap = getParenttopicIds(getRequesterTopicsHierarchyDetails(), topicMap, topicID);
                    continue;
                }
                topicJson.put("id", topicID);
                topicJson.put("name", topicName);
                if (isSolCountAndIsDeletedNeeded) {
                  Long solutionCount = row.getLong("SOLUTION_COUNT"); //No I18N
                  topicJson.put("solution_count", solutionCount);
                }
                // A topic with no hierarchy row gets parent null; JSONObject.put with null removes
                // the key, so optLong later reads 0 and the topic is treated as a root.
                Long parentID = parentTopicRow != null ? (Long) parentTopicRow.get("PARENTID") : null;
                topicJson.put("parent", parentID);
                if (isSolCountAndIsDeletedNeeded) {
                  topicJson.put("isdeleted", row.getBoolean("ISDELETED"));
                }
                topicMap.put(topicID, topicJson);
            }
        }
        // Linking pass: each node with a non-zero parent is appended to its parent's children
        // array when the parent is in the map. A parent outside the map, for example a deleted one
        // filtered out, makes the node a root by setting its parent to 0. Children arrays hold the
        // same JSONObjects, so a child linked before its own children are attached still shows
        // them; entry order does not matter.
        for (Map.Entry<Long, JSONObject> topic : topicMap.entrySet()) {
            Long parentId = topic.getValue().optLong("parent"); //No I18N
            if (parentId.longValue() != 0) {
                if (!topicMap.containsKey(parentId)) {
                    topic.getValue().put("parent", 0L); //No I18N
                } else {
                    JSONArray childrenArr = topicMap.get(parentId).optJSONArray("children"); //No I18N
                    if (childrenArr != null) {
                        // JSONObject.put returns the same object, so this re-stores the parent
                        // under its existing key. Replacing a value for an existing key is not a
                        // structural change, so the entrySet iteration carries on.
                        topicMap.put(parentId, topicMap.get(parentId).put("children", childrenArr.put(topic.getValue())));
                    } else {
                        topicMap.put(parentId, topicMap.get(parentId).put("children", new JSONArray().put(topic.getValue())));
                    }
                }
            }
        }
  
        // Removes every node whose parent is still non-zero, leaving only roots; removed nodes
        // stay reachable through their parents' children arrays. The key list is collected before
        // removeAll, so the map is not changed while the stream reads it.
        topicMap.keySet().removeAll(topicMap.entrySet().stream().filter(topic -> topic.getValue().
      optLong("parent") != 0L).map(e -> e.getKey()).collect(Collectors.toList()));
 
        JSONObject[] topicResult = topicMap.values().toArray(new JSONObject[0]);
        ArrayList tableNames = new ArrayList();
        tableNames.add("KB_Topics"); //No I18N
        tableNames.add("TopicHierarchy");  //No I18N
        CacheUtil.addToCache(cacheKey, topicResult, tableNames); //No I18N
        return topicResult;
    }
     /**
      * Same grouping as allTopicsSolutionCount, but joined to SolutionInfo and limited to rows
      * with DELETEDTIME null; topics with no such solutions are absent from the map.
      */
     private Map getActiveSolutionCount() throws Exception{
      SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Solution")); //No I18N
      Join join = new Join("Solution", "SolutionInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, 2); //No I18N 
      sqImpl.addJoin(join);
      sqImpl.addSelectColumn(Column.getColumn("Solution", "TOPICID")); //No I18N
      sqImpl.addSelectColumn(Column.getColumn("Solution", "TOPICID").count()); //No I18N
      sqImpl.addGroupByColumn(Column.getColumn("Solution", "TOPICID")); //No I18N
      Criteria trashCriteria = new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"), null, 0); //No I18N
      sqImpl.setCriteria(trashCriteria);
      Map solutionsCount = new HashMap();
      solutionsCount = (Map) SDQueryExecutor.execQuery(sqImpl, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet ds) throws SQLException {
                Map js = new HashMap();
                while (ds.next()) {
                    js.put(ds.getAsLong(1), ds.getAsLong(2));
                }
                return js;
            }
        });
        return solutionsCount;
     }
     
    /**
     * Deletes trashed topics (ISDELETED true) whose SOLUTION_COUNT is 0, in one bounded batch per
     * call, through the v3 API bulk delete run as the system user. Response entries whose status
     * is "failed", in any case, are collected, logged and written to the system log; other
     * statuses are not reported. Exceptions are logged and not rethrown, so a caller never sees a
     * failure.
     */
    public void cleanTrashedTopics() {
      List<Long> topicIDS = new ArrayList<>();
       try{
            SelectQuery sql = new SelectQueryImpl(Table.getTable("KB_Topics"));
            Criteria trashCriteria1 = new Criteria(Column.getColumn("KB_Topics", "SOLUTION_COUNT"),0,0);
            Criteria trashCriteria2 = new Criteria(Column.getColumn("KB_Topics", "ISDELETED"),true,0);
            Criteria trashCriteria = trashCriteria1.and(trashCriteria2);
            sql.addSelectColumn(Column.getColumn("KB_Topics", "TOPICID")); //No I18N
            sql.setCriteria(trashCriteria);
            // Range bounds how many topic rows one call fetches; matching topics beyond it are
            // left for a later call.
            sql.setRange(new Range(1, 5000));
            DataObject trashObject = DataAccessUtil.getInstance().get(sql);
         if(trashObject.containsTable("KB_Topics")) {
             Iterator trashRows = trashObject.getRows("KB_Topics");
         while(trashRows.hasNext()){
             Row row = (Row)trashRows.next();
             topicIDS.add(row.getLong("TOPICID"));
         }
         if (topicIDS.size() > 0) {
                    // The IDs are passed as one array, so one request covers the whole batch and
                    // its per-topic results are read from the response below.
                    APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("topic", topicIDS.toArray(new Long[0]), null, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null, false);
                    JSONObject deletedJson = apiRequest.result.getResultJSON(EntityOperation.DELETE);
                    // getJSONArray throws when response_status is missing; the outer catch then
                    // logs it like any other failure.
                    JSONArray responseArray = deletedJson.getJSONArray("response_status");
                    ArrayList<JSONObject> failedToDeleteList = new ArrayList<>();
                    int responseArrLen = responseArray.length();
                    if (responseArrLen > 0) {
                        for (int i = 0; i < responseArrLen; i++) {
                            JSONObject responseJson = responseArray.getJSONObject(i);
                            if (responseJson != null) {
                                String status = responseJson.optString("status"); //No I18N
                                if (status != null && status.equalsIgnoreCase("failed")) {
                                    failedToDeleteList.add(responseJson);
                                }
                            }
                        }
                    }
                    if (failedToDeleteList.size() > 0) {
                        LOGGER.log(Level.WARNING, "CleanUpSchedule: The following Topic Ids failed to delete from Trash: {0}", new Object[]{failedToDeleteList}); //No I18N
                        ServiceDeskUtil.getInstance().populateSystemLog("Solution", "Topic", "The following Topic Ids failed to delete from Trash: " + failedToDeleteList, "", 3, 3);
                    }
         }
        }
     } catch(Exception ex){
        LOGGER.log(Level.SEVERE, "Exception occurred while deleting trashed topics",ex);
     }
    }
    
    /**
     * Returns the IDs of every Solution row on the topic, read through ResourcesUtil; the list is
     * empty when none match. No SolutionInfo DELETEDTIME filter is applied, unlike
     * getActiveSolutionCount.
     */
    public ArrayList<Long> getSolutionIDs(Long topicID) throws Exception{
     SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Solution"));
     selectQuery.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
     Criteria crit = new Criteria(Column.getColumn("Solution", "TOPICID"), topicID, 0);
     selectQuery.setCriteria(crit);
     DataObject solutionDO = ResourcesUtil.getInstance().get(selectQuery);
     ArrayList<Long> solutionIDs = new ArrayList<>();
       if (!solutionDO.isEmpty()) {
        Iterator itr = solutionDO.getRows("Solution");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            solutionIDs.add(row.getLong("SOLUTIONID"));
         }
        }
       
      return solutionIDs;
   }
    
}
