/*
 * Reads knowledge-base solutions and decides which ones a user may see. getSolutionDetails loads a
 * Solution row, its joined SolutionInfo row and its owners into a SolutionForm; the one-argument
 * form then asks SolutionPermissionUtil whether the current user may view it. The suggestion path
 * takes ids from the search index, loads each Solution row, and keeps the ones isVisibleTo allows,
 * building a JSON object keyed "key" plus the id. getCriteriaForRequester states the requester
 * rule as query criteria, while isVisibleTo applies the same rule row by row for a given user id.
 */
package com.adventnet.servicedesk.kbase.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import org.json.JSONObject;

/**
 * Knowledge-base solutions: who may see them and their details.
 */
public class SolutionUtil {

    private static final SolutionUtil INSTANCE = new SolutionUtil();

    /** The length a suggested solution's description is shortened to. */
    private static final int SUGGESTION_LENGTH = 200;

    /** Sol_StatusDefinition id of an approved solution. */
    private static final Long APPROVED = 3L;

    public static SolutionUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The solutions the current requester may see: public, approved and published to everyone or
     * to one of the requester's user groups. The query joins Solution, SolutionInfo and
     * SolutionUGMapping.
     */
    public Criteria getCriteriaForRequester(Object arg) throws Exception {
        // Public and approved are both required, and the group part is joined with "and", so it
        // can only narrow these rows further.
        Criteria crit = new Criteria(Column.getColumn("Solution", "ISPUBLIC"), Boolean.TRUE, 0) //NO I18N
                .and(new Criteria(Column.getColumn("Solution", "STATUSID"), APPROVED, 0)); //NO I18N
        // A null USERGROUPID stands for a solution published to everyone, so this part alone
        // admits those solutions to every requester.
        Criteria groups = new Criteria(Column.getColumn("SolutionUGMapping", "USERGROUPID"), null, 0); //NO I18N
        Collection<Long> userGroups = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
        // Without groups the alternative is left out entirely, so the group list criteria never
        // gets an empty array. A requester in no group then sees only the solutions published to
        // everyone.
        if (!userGroups.isEmpty()) {
            groups = groups.or(new Criteria(Column.getColumn("SolutionUGMapping", "USERGROUPID"), userGroups.toArray(), 8)); //NO I18N
        }
        return crit.and(groups);
    }

    /** The ids of the solution's owners (SolutionOwners). */
    public String[] getSolutionOwnersFromDB(Long solutionId) throws Exception {
        List<String> owners = new ArrayList<>();
        DataObject dobj = DataAccessUtil.getInstance().get("SolutionOwners", new Criteria(Column.getColumn("SolutionOwners", "SOLUTIONID"), solutionId, 0)); //NO I18N
        for (Iterator it = dobj.getRows("SolutionOwners"); it.hasNext();) { //NO I18N
            // Owner ids come back as text in row order, matching the String[] that
            // setSolutionOwnerID takes.
            owners.add(((Row) it.next()).get("OWNERID").toString()); //NO I18N
        }
        // Returns an empty array, not null, when the solution has no owners.
        return owners.toArray(new String[0]);
    }

    /**
     * The solution as a form, for the current user: one he may not view fails with the
     * not-authorized ServiceDeskException. Null when there is no such solution.
     */
    public SolutionForm getSolutionDetails(Long solutionId) throws Exception {
        // Loaded in system mode first, then checked. The permission check needs the loaded public
        // flag, status and id, so it can only run after loading.
        SolutionForm form = getSolutionDetails(solutionId, false);
        // A missing solution skips the check and returns null, so callers must tell a null result
        // apart from the not-authorized exception.
        if (form != null && !SolutionPermissionUtil.getInstance().isUserPermitted("ViewSolutions", form)) { //NO I18N
            throw MessageUtil.getInstance().constructNotAuthorizedSDException();
        }
        return form;
    }

    /**
     * The solution as a form (Solution and SolutionInfo rows, owners); in system mode without a
     * check of the current user. Null when there is no such solution.
     */
    public SolutionForm getSolutionDetails(Long solutionId, boolean systemMode) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Solution")); //NO I18N
        sq.addSelectColumn(Column.getColumn("Solution", "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn("SolutionInfo", "*")); //NO I18N
        // A left join, so a solution without a SolutionInfo row still loads. Its creation, update,
        // expiry and review fields are then left unset on the form.
        sq.addJoin(new Join("Solution", "SolutionInfo", new String[] {"SOLUTIONID"}, new String[] {"SOLUTIONID"}, Join.LEFT_JOIN)); //NO I18N
        sq.setCriteria(new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, 0)); //NO I18N
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        // A null row means no solution matched the id, which is the null return described above.
        Row sol = dobj.getRow("Solution"); //NO I18N
        if (sol == null) {
            return null;
        }
        // Can be null because of the left join, and is checked before use below.
        Row info = dobj.getRow("SolutionInfo"); //NO I18N
        SolutionForm form = new SolutionForm();
        form.setSolutionID(solutionId);
        form.setTitle(sol.get("TITLE")); //NO I18N
        form.setDescription(sol.get("DESCRIPTION")); //NO I18N
        form.setTopic(sol.getLong("TOPICID")); //NO I18N
        form.setKeywords(sol.get("KEYWORDS")); //NO I18N
        form.setIsPublic(sol.getBoolean("ISPUBLIC")); //NO I18N
        form.setApprovalStatusID(sol.getLong("STATUSID")); //NO I18N
        form.setSolutionType(sol.get("SOLUTIONTYPE")); //NO I18N
        form.setViewCount(sol.getLong("VIEWS")); //NO I18N
        if (info != null) {
            form.setCreatedBy(info.getLong("CREATEDBYID")); //NO I18N
            form.setCreatedTime(info.getLong("CREATEDTIME")); //NO I18N
            form.setLastModifiedBy(info.getLong("LASTUPDATEDBYID")); //NO I18N
            form.setUpdatedTime(info.getLong("LASTUPDATEDTIME")); //NO I18N
            form.setExpiryDate(info.getLong("EXPIRYDATE")); //NO I18N
            form.setReviewDate(info.getLong("REVIEWDATE")); //NO I18N
            form.setExpiryNotified(info.getBoolean("EXPIRY_NOTIFIED")); //NO I18N
            form.setReviewNotified(info.getBoolean("REVIEW_NOTIFIED")); //NO I18N
        }
        // Owners come from a separate query, so every loaded form gets an owner array, empty when
        // there are none.
        form.setSolutionOwnerID(getSolutionOwnersFromDB(solutionId));
        return form;
    }

    /**
     * Up to count solutions (-1: all) that the user may see whose text holds words of the search,
     * by relevance: {key&lt;id&gt;: {id (as text), title, description (plain text, shortened)}};
     * empty when none.
     */
    public JSONObject invokeSearchForSolutionSuggest(String search, int count, Long userId) throws Exception {
        LuceneIndexUtil lucene = LuceneIndexUtil.getInstance();
        // Passes trimmed as true and withAttachments as false, so descriptions come back as
        // shortened plain text.
        return suggestedSolutionsAsJsonObject(lucene.search(lucene.getSearchModuleID("Solution"), search), count, true, false, userId); //NO I18N
    }

    /**
     * The solutions of the ids that the user may see (at most count; -1: all), as
     * {key&lt;id&gt;: {id (as text), title, description}}; the description as plain text,
     * shortened when trimmed.
     */
    public JSONObject suggestedSolutionsAsJsonObject(ArrayList ids, int count, boolean trimmed, boolean withAttachments, Long userId) throws Exception {
        JSONObject result = new JSONObject();
        for (Object o : ids) {
            // Only solutions already added are counted, so hidden ones do not use up the count.
            // With count 2 and ids [5, 7, 9] where 7 is hidden, the result holds 5 and 9. A
            // negative count never stops the loop.
            if (count >= 0 && result.length() >= count) {
                break;
            }
            // Ids may be any objects whose text is a number; a non-numeric one fails with a
            // NumberFormatException.
            Long id = Long.valueOf(o.toString());
            // One query per id; an id with no Solution row is skipped without notice.
            Row sol = DataAccessUtil.getInstance().get("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), id, 0)).getRow("Solution"); //NO I18N
            if (sol != null && isVisibleTo(sol, userId)) {
                String desc = (String) sol.get("DESCRIPTION"); //NO I18N
                // The key is "key" plus the id, so id 42 gives "key42"; the id inside is also
                // text. When untrimmed, a null description is stored as "" because org.json's put
                // with a null value removes the key.
                result.put("key" + id, new JSONObject().put("id", id.toString()).put("title", sol.get("TITLE")) //NO I18N
                        .put("description", trimmed ? StringUtil.getInstance().getUnHTMLTrimmedString(desc, SUGGESTION_LENGTH) : (desc == null ? "" : desc))); //NO I18N
            }
        }
        return result;
    }

    /** A technician with ViewSolutions sees every solution; anyone else the public approved ones of his groups. */
    private static boolean isVisibleTo(Row sol, Long userId) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // The check uses userId throughout, including the groups lookup below, whereas
        // isUserPermitted works on the logged-in user.
        if (sdUtil.isTechnicianCheck(userId)) {
            return sdUtil.isUserContainsRole("ViewSolutions", userId); //NO I18N
        }
        // APPROVED is compared with equals, so a null STATUSID counts as not approved and a null
        // public flag as not public.
        if (!Boolean.TRUE.equals(sol.get("ISPUBLIC")) || !APPROVED.equals(sol.getLong("STATUSID"))) { //NO I18N
            return false;
        }
        Criteria crit = new Criteria(Column.getColumn("SolutionUGMapping", "SOLUTIONID"), sol.get("SOLUTIONID"), 0); //NO I18N
        // No group rows means the solution is published to everyone.
        if (DataAccessUtil.getInstance().get("SolutionUGMapping", crit).isEmpty()) { //NO I18N
            return true;
        }
        // These are the groups of the given user. A user in no group is refused once the solution
        // has group rows.
        Collection<Long> groups = UserGroupUtil.getInstance().getUserGroupsForUser(userId);
        return !groups.isEmpty() && !DataAccessUtil.getInstance().get("SolutionUGMapping", //NO I18N
                crit.and(new Criteria(Column.getColumn("SolutionUGMapping", "USERGROUPID"), groups.toArray(), 8))).isEmpty(); //NO I18N
    }
}
