/*
 * Collects the worklog helpers of the v3 API on one shared instance: lookups of a worklog's task
 * and a task's milestone, per-parent configuration switches, conversion between start, end and
 * time spent, and the totals of a record's worklogs. The time methods take the site and group ids
 * that getParentSiteAndGroupID yields for the worklog's owner, so callers resolve those first and
 * then pass them to calculateTimeSpent, calculateEndTime or calculateStartTime. Cost visibility is
 * decided in three places (getSummary, scopeHistoryDiff and the rule validator), each gated on
 * isAllowedToViewCostPerHour, so a change to who may see costs must reach all three.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Worklogs: their parents, the worklog configuration of each parent module (the "worklogs"
 * configuration of /v3api/subentity_config.json), their times in operational hours, the totals of
 * a record's worklogs.
 */
public class WorklogUtil {

    /**
     * Built eagerly when the class loads; the class has no mutable fields, so the one instance can
     * be shared by every caller.
     */
    private static final WorklogUtil INSTANCE = new WorklogUtil();

    /**
     * Only the rule validator reads this list; getSummary and scopeHistoryDiff name their cost
     * fields themselves, so a new cost field added here does not reach them.
     */
    private static final List<String> COST_FIELDS = Arrays.asList("owner_cost", "total_cost", "other_cost"); //NO I18N

    private WorklogUtil() {
    }

    public static WorklogUtil getInstance() {
        return INSTANCE;
    }

    /** The task the worklog was added to (TaskToCharge), or null. */
    public Long getParentTaskID(Long worklogId) throws Exception {
        // The worklog id is matched against TaskToCharge's CHARGEID, so worklog ids and charge ids
        // are the same key here.
        return (Long) DBUtilities.getInstance().getResultObject("TaskToCharge", new Criteria(Column.getColumn("TaskToCharge", "CHARGEID"), worklogId, 0), "TASKID"); //NO I18N
    }

    /** The milestone of the project task (MilestoneToTask), or null. */
    public Long getParentMilestoneID(Long taskId) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("MilestoneToTask", new Criteria(Column.getColumn("MilestoneToTask", "TASKID"), taskId, 0), "MILESTONEID"); //NO I18N
    }

    /** Whether the parent module's configuration of the sub-entity lists the setting. */
    public Boolean isConfigSupported(String setting, String parentEntity, String subEntity) {
        // Written with the full class name because the imported CommonUtil is a different class;
        // the lookup reads the "configuration" section of the parent's entry for the sub-entity.
        return com.calvodex.servicedesk.utils.CommonUtil.getInstance().isConfigSupported(setting, "configuration", parentEntity, subEntity); //NO I18N
    }

    /** Whether the worklogs of the current call's parent may take no time (allow_null_time_entry). */
    public boolean isNullTimeEntryAllowed(EntityBeanObject worklog) {
        // Decided by the API request bound to the current thread: with no request, or a request
        // without navigation info, the answer is false and no configuration is read.
        NavigationInfo navigation = APIContext.getAPIRequest() == null ? null : APIContext.getAPIRequest().navigationInfo;
        return navigation != null && isConfigSupported("allow_null_time_entry", navigation.getParentEntity().getName(), "worklogs"); //NO I18N
    }

    /**
     * The operational hours a worklog's times are counted in: those of the owner's site ("site",
     * his first site) and group ("group", his first group); null when he has none.
     */
    public HashMap<String, Long> getParentSiteAndGroupID(Long ownerId) throws Exception {
        // Both keys are always present; a value is null when the owner has no matching row, and
        // the time methods hand that null on to the operational-hours utilities as it is.
        HashMap<String, Long> ids = new HashMap<>();
        ids.put("site", (Long) DBUtilities.getInstance().getResultObject("TechnicianSite", new Criteria(Column.getColumn("TechnicianSite", "TECHNICIANID"), ownerId, 0), "SITEID")); //NO I18N
        ids.put("group", (Long) DBUtilities.getInstance().getResultObject("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), ownerId, 0), "QUEUEID")); //NO I18N
        return ids;
    }

    /** The time from start to end: all of it with the non-operational hours, else the operational time. */
    public Long calculateTimeSpent(Long start, Long end, boolean includeNonOpHours, Long siteId, Long groupId) throws Exception {
        // A missing bound counts as no time rather than failing, so a worklog with only a start
        // yields 0.
        if (start == null || end == null) {
            return 0L;
        }
        // With non-operational hours the result is the plain difference, e.g. start 1000 and end
        // 5000 give 4000; otherwise only the operational part between them is counted for the
        // given site and group.
        return includeNonOpHours ? end - start : WorkOrderTimerUtil.getInstance().getOperationalHours(start, end, siteId, groupId, false, false, false);
    }

    /** The end of a worklog of this time spent from the start. */
    public Long calculateEndTime(Long start, Long timeSpent, boolean includeNonOpHours, Long siteId, Long groupId) throws Exception {
        // Inverse of calculateTimeSpent: with non-operational hours it is plain addition (start
        // 1000 plus 4000 gives 5000), else SLAUtil walks forward through operational time. Start
        // and time spent are unboxed in the first branch, so both must be non-null there.
        return includeNonOpHours ? start + timeSpent : SLAUtil.getInstance().findTime(start, timeSpent, siteId, groupId, false, false, false);
    }

    /** The start of a worklog of this time spent up to the end. */
    public Long calculateStartTime(Long end, Long timeSpent, boolean includeNonOpHours, Long siteId, Long groupId) throws Exception {
        // Mirror of calculateEndTime going backwards: end 5000 less 4000 gives 1000, or working
        // time is subtracted through OperationalHourUtil for the site and group.
        return includeNonOpHours ? end - timeSpent : OperationalHourUtil.getInstance().subtractWorkingTime(end, timeSpent, siteId, groupId);
    }

    /**
     * The totals of the worklogs of the module's record (its "worklogs" sub-entity): their count,
     * time spent, other cost and, for the users who may see the costs, owner and total costs.
     */
    public APIResult getSummary(String module, Long id) throws Exception {
        Entity worklogs = Entity.getByName(module).getChildByPluralName("worklogs"); //NO I18N
        if (worklogs == null) {
            throw new SDPAPIException(4001, "module"); //NO I18N
        }
        String table = worklogs.getTableName();
        // A task's worklogs have no parent column: they reach their task through TaskToCharge.
        SelectQuery charges = new SelectQueryImpl(Table.getTable("TaskToCharge")); //NO I18N
        charges.addSelectColumn(Column.getColumn("TaskToCharge", "CHARGEID")); //NO I18N
        charges.setCriteria(new Criteria(Column.getColumn("TaskToCharge", "TASKID"), id, 0)); //NO I18N
        // Worklogs with a parent column are selected by the record id directly; otherwise their
        // CHARGEID is compared with the charges subquery of the task, so a task with no
        // TaskToCharge rows reads no worklogs.
        DataObject dobj = DataAccessUtil.getInstance().get(table, worklogs.getParentColumn() != null ? new Criteria(Column.getColumn(table, worklogs.getParentColumn()), id, 0)
                : new Criteria(Column.getColumn(table, "CHARGEID"), new DerivedColumn("CHARGEID", charges), QueryConstants.IN)); //NO I18N
        long spent = 0;
        // Costs are summed as doubles, so totals carry floating-point rounding; time spent is read
        // through the same double helper and cast back to long.
        double owner = 0;
        double other = 0;
        int count = 0;
        // count grows in the loop's update clause, once per row; when the table is absent from the
        // result, the empty iterator leaves count at 0 and every total at zero.
        for (Iterator it = dobj.containsTable(table) ? dobj.getRows(table) : Collections.emptyIterator(); it.hasNext(); count++) {
            Row row = (Row) it.next();
            spent += (long) value(row, worklogs, "time_spent"); //NO I18N
            owner += value(row, worklogs, "owner_cost"); //NO I18N
            other += value(row, worklogs, "other_cost"); //NO I18N
        }
        // Only time_spent is formatted for display, by the TIMEDIFF field type; count and the
        // costs go out as raw numbers.
        JSONObject summary = new JSONObject().put("count", count).put("time_spent", FieldType.TIMEDIFF.getValueToDisplay(spent, null)) //NO I18N
                .put("other_cost", other); //NO I18N
        if (CommonUtil.getInstance().isAllowedToViewCostPerHour()) {
            // total_cost is owner plus other cost, e.g. 30.0 and 12.5 give 42.5; other_cost is
            // written for every user, above, whatever their cost access.
            summary.put("owner_cost", owner).put("total_cost", owner + other); //NO I18N
        }
        return APIResult.of(null, "worklog_summary", summary); //NO I18N
    }

    /**
     * Reads the field through the entity's column mapping; a null cell counts as 0 and any Number
     * is widened to double. The entity must define the field, or getFieldByName's result cannot be
     * used.
     */
    private static double value(Row row, Entity entity, String fieldName) {
        Object value = row.get(entity.getFieldByName(fieldName).getColumnName());
        return value == null ? 0 : ((Number) value).doubleValue();
    }

    /**
     * A recorded change as one who may not see the costs reads it: none (null) for a worklog's
     * owner or total cost (by field or column name), a worklog's values recorded with its add or
     * delete without them; as it is for the others.
     */
    public JSONObject scopeHistoryDiff(JSONObject histDiff) {
        // optString never gives null, so the toLowerCase and endsWith calls below need no null
        // check.
        String field = histDiff.optString("field"); //NO I18N
        if (CommonUtil.getInstance().isAllowedToViewCostPerHour()) {
            return histDiff;
        } else if (Arrays.asList("owner_cost", "total_cost", "tech_charge", "total_charge").contains(field.toLowerCase())) { //NO I18N
            return null;
        }
        // Only the object values of a worklog entry are trimmed, and the input object is changed
        // in place and also returned; entries whose values are not objects come back unchanged.
        for (String key : Arrays.asList("previous_value", "current_value")) { //NO I18N
            if (field.endsWith("worklog") && histDiff.optJSONObject(key) != null) { //NO I18N
                histDiff.getJSONObject(key).remove("owner_cost"); //NO I18N
                histDiff.getJSONObject(key).remove("total_cost"); //NO I18N
            }
        }
        return histDiff;
    }

    /** Offers the current user as the owner of a new worklog when he is a technician. */
    public void addDefaultValueForOwner(APIRequest apiRequest, JSONObject ownerField) throws Exception {
        Long user = APIContext.getLoggedInUserId();
        // Users of any other type get no default, and ownerField is left as it was.
        if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType(user))) { //NO I18N
            Entity technician = Entity.getByName("technician"); //NO I18N
            // The handler of the technician entity is cast to AbstractEntityHandler to render the
            // user's partial data as the field's default_value.
            ownerField.put("default_value", ((AbstractEntityHandler) technician.getHandlerInstance()).getPartialData(user)); //NO I18N
        }
    }

    /**
     * The validator of rules on worklogs: the cost fields may be searched only by users who may
     * see the costs.
     */
    public RuleValidator getRuleValidator(Entity entity, EntityBeanObject bean, String ruleContext) {
        return new RuleValidator(entity) {
            @Override
            protected boolean isSearchable(Field field) {
                // Non-cost fields always pass this check; cost fields pass only while the current
                // user may view cost per hour.
                return !COST_FIELDS.contains(field.getName()) || CommonUtil.getInstance().isAllowedToViewCostPerHour();
            }
        };
    }
}
