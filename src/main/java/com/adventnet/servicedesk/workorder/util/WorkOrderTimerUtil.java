/*
 * Computes request timing values: unpicked-notification and escalation moments, SLA and
 * first-response due-by times, time spent net of on-hold periods, and per-group OLA deadlines and
 * violations. Durations come from definitions given as days, hours and minutes. A day counts as
 * one standard operational day of the site's base hours unless operational hours are overridden,
 * in which case the SLA paths count it as 24 hours. Each deadline is found by passing a start
 * moment and that duration to SLAUtil.findTime, together with the operational-hour, holiday and
 * weekend override flags. Definitions are read through getSLADetails, which caches a flattened map
 * per key. On-hold intervals come from RequestOnHold rows and are measured as working time through
 * OperationalHourUtil.
 */
package com.adventnet.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.utils.WOAssessmentUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-call state beyond the lazily built singleton, and that instance also serves as the
 * lock in getSLADetails.
 */
public class WorkOrderTimerUtil {

    /**
     * Shared instance created on the first getInstance call; because getInstance is synchronized,
     * concurrent first calls still create only one.
     */
    private static WorkOrderTimerUtil wotUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderTimerUtil.class.getName());

    private WorkOrderTimerUtil() {
    }

    public static synchronized WorkOrderTimerUtil getInstance() {
        if (wotUtil == null) {
            wotUtil = new WorkOrderTimerUtil();
        }
        return wotUtil;
    }

    /**
     * Returns the moment an unpicked request should trigger notification. The first
     * QueueEscalation row's days, hours and minutes become a duration, which findTime adds to the
     * creation time with all three overrides off, so the offset follows operational hours,
     * holidays and weekends. Returns 0 when escalateDO is empty or the duration is zero.
     */
    public long getUnpickNotificationTime(DataObject escalateDO, Long longCreatedTime, Long siteId, Long groupId) throws Exception {
        logger.log(Level.FINE, "in getUnpickNotificationTime for group ");
        long unpickedDueTime = 0;
        if (!escalateDO.isEmpty()) {
            long unpickByDelta = 0;
            Row queueRow = escalateDO.getFirstRow("QueueEscalation");
            Long dueByDays = (Long) queueRow.get("ESCAFTERDAYS");
            Long dueByHours = (Long) queueRow.get("ESCAFTERHOURS");
            Long dueByMinutes = (Long) queueRow.get("ESCAFTERMINUTES");
            ServiceDeskUtil.getInstance().getTimeZone(siteId);
            OperationalHourUtil.OHConf oh = OperationalHourUtil.getAllOperationalHourData(siteId, groupId);
            OperationalHourUtil.OperationalHour siteOH = oh.getBaseOperationalHours();
            // Days are always measured in standard operational days here, never in 24-hour days.
            // For example, 2 days on an 8-hour day (28,800,000 ms) plus 30 minutes gives
            // 57,600,000 + 1,800,000 = 59,400,000 ms.
            long operTime = dueByDays.intValue() * siteOH.getStandardWorkTimeInMillis();
            unpickByDelta = (operTime) + ((dueByHours.intValue() * 60 * 60) + (dueByMinutes.intValue() * 60))*1000L;
            if (unpickByDelta != 0) {
                unpickedDueTime = SLAUtil.getInstance().findTime(longCreatedTime, unpickByDelta, siteId, groupId,Boolean.FALSE,Boolean.FALSE,Boolean.FALSE);
            }
        }
        return unpickedDueTime;
    }

    /**
     * Holiday and weekend overrides default to false.
     */
    public long getSLAEscalationNotificationTime(HashMap escalateHashMap, Long longDueByTime, Long siteId, Long groupId, boolean isOverRideOH) throws Exception {
        return getSLAEscalationNotificationTime(escalateHashMap, longDueByTime, siteId, groupId, isOverRideOH, false, false);
    }

    /**
     * Returns the escalation moment measured from longDueByTime, using escAfterDays, escAfterHrs
     * and escAfterMins from the map. All three must be present as Long whenever the map is not
     * empty. Returns 0 when the map is empty or the offset is zero.
     */
    public long getSLAEscalationNotificationTime(HashMap escalateHashMap, Long longDueByTime, Long siteId, Long groupId, boolean isOverRideOH, boolean overRideHoliday, boolean overRideWeekend) throws Exception {
        logger.log(Level.FINE, "in getSLAEscalationNotificationTime.. ");
        long escDueTime = 0;
        if (!escalateHashMap.isEmpty()) {
            long escDelta = 0;
            Long escByDays = (Long) escalateHashMap.get("escAfterDays");
            Long escByHours = (Long) escalateHashMap.get("escAfterHrs");
            Long escByMinutes = (Long) escalateHashMap.get("escAfterMins");
            ServiceDeskUtil.getInstance().getTimeZone(siteId);
            // With operational hours overridden a day is 24 hours, so 1 day and 2 hours gives
            // (86,400 + 7,200) * 1000 = 93,600,000 ms. Otherwise a day is one standard operational
            // day of the site's base hours.
            if (isOverRideOH) {
                logger.log(Level.FINE, " inside getSLAEscalationNotificationTime {0}", isOverRideOH);
                escDelta = ((escByDays.intValue() * 24 * 60 * 60) + (escByHours.intValue() * 60 * 60) + (escByMinutes.intValue() * 60))*1000L;
                logger.log(Level.FINE, " inside getSLAEscalationNotificationTime escDelta {0}", escDelta);
            } else {
                OperationalHourUtil.OHConf oh = OperationalHourUtil.getAllOperationalHourData(siteId, groupId);
                OperationalHourUtil.OperationalHour siteOH = oh.getBaseOperationalHours();
                long operTime = escByDays.intValue() * siteOH.getStandardWorkTimeInMillis();
                logger.log(Level.FINE, "operTime:{0} escByHours:{1} escByMinutes:{2}", new Object[]{operTime,escByHours,escByMinutes});
                escDelta = (operTime) + ((escByHours.intValue() * 60 * 60) + (escByMinutes.intValue() * 60))*1000L;
                logger.log(Level.FINE, "escDelta: {0}", escDelta);
            }
            if (escDelta != 0) {
                logger.log(Level.FINE, " dueByTime-in-dateformat {0}, siteID {1} , escDelta: {2}", new Object[]{new Date(longDueByTime),siteId,escDelta});
                // The same override flags go to findTime, so the offset is laid out on the same
                // calendar that measured it.
                escDueTime = SLAUtil.getInstance().findTime(longDueByTime, escDelta, siteId, groupId,isOverRideOH, overRideHoliday, overRideWeekend);
                logger.log(Level.FINE, " escDueTime in Date format {0}", new Date(escDueTime));
            }
        }
        return escDueTime;
    }

    /**
     * Computes the due-by moment for an SLA or first-response SLA and returns -1 when nothing is
     * computed. That happens when the definition is not found (the delta is then zero), when a
     * non-'SLA' type lacks first response, or when the delta is zero. A non-null fromKey turns on
     * a JSON record of the calculation, which is stored as a DueByTimeLog row through
     * setDueByTimeLogToTrans.
     */
    public long getDueByTime(Long slaID, Long longCreatedTime, Long siteId, Long groupId, Long woID, String slaType, DataObject slaDO, boolean isCatalogTemplate, String fromKey) throws Exception {
        logger.log(Level.FINE, "Inside getDueByTime for SLA ID: {0}", new Object[]{slaID});

        long createdTime = longCreatedTime;
        long dueByTime = -1;
        long dueByDelta = 0;

        boolean isOverRideOH = false;
        boolean isOverRideHolidays = false;
        boolean isOverRideWeekends = false;
        boolean is_fr_enabled = false;

        DataObject logDataObject = null;
        JSONObject dueByTimeLog = null;

        // dueByTimeLog stays null unless fromKey is given, and that null is passed on to the
        // on-hold and findTime calls.
        if (fromKey != null) {
            dueByTimeLog = new JSONObject();
        }

        HashMap slaDetails = getSLADetails(slaID, siteId, slaType, slaDO, isCatalogTemplate);
        // When no definition is found, the three override flags stay false.
        if (slaDetails != null) {
            isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
            isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
            isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");
            is_fr_enabled = (Boolean) slaDetails.get("IS_FR_ENABLED");
        } else {
            logger.log(Level.FINE, "SLAID :{0} do not exists under the given siteID {1} called from getDueByTime()", new Object[]{slaID, siteId});
        }

        // Type 'SLA' is always computed; any other type, such as 'FR_SLA', is computed only when
        // the definition has first response enabled.
        if (is_fr_enabled || "SLA".equals(slaType)) {
            TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
            OperationalHourUtil.OHConf oh = OperationalHourUtil.getAllOperationalHourData(siteId, groupId);
            dueByDelta = getSLADeltaTime(slaDetails, oh.getBaseOperationalHours());

            if (fromKey != null) {
                // The bare SLA duration is logged before on-hold time is added, so the log shows
                // both the original and the extended allowance.
                dueByTimeLog.put("sla_time_without_onhold", dueByDelta);
            }

            if (dueByDelta != 0) {
                // On-hold working time is added to the allowance, which pushes the deadline later
                // by the time spent on hold. For example, a 4-hour SLA with 1 hour on hold becomes
                // 5 hours of allowance from creation.
                dueByDelta += getTotalOnHoldTime(woID, timeZone, siteId, groupId, isOverRideOH, isOverRideHolidays, isOverRideWeekends, dueByTimeLog);
                dueByTime = SLAUtil.getInstance().findTime(createdTime, dueByDelta, siteId, groupId, isOverRideOH, isOverRideHolidays, isOverRideWeekends, dueByTimeLog);
                logger.log(Level.FINE, "DueByTime from WorkOrderTimerUtil : {0}", dueByTime);
                // The row is always built, but it is filled and handed on only when fromKey is
                // set.
                Row dueRow = new Row("DueByTimeLog");
                if (fromKey != null) {
                    JSONObject slaDetailsData = new JSONObject();
                    if (slaType.equals("SLA")) {
                        slaDetailsData = WorkOrderAPIUtil.getInstance().populateSLADetailsForLog(slaID, slaDetails, "SLA", siteId, slaDO, isCatalogTemplate);
                    } else {
                        slaDetailsData = WorkOrderAPIUtil.getInstance().populateSLADetailsForLog(slaID, slaDetails, "FR_SLA", siteId, slaDO, isCatalogTemplate);
                    }
                    dueByTimeLog.put("created_time", createdTime);
                    dueByTimeLog.put("sla_details", slaDetailsData);
                    dueByTimeLog.put("sla_time", dueByDelta);
                    // sla_updated_time is recorded only for the 'update' operation.
                    if ("update".equals(fromKey)) {
                        dueByTimeLog.put("sla_updated_time", System.currentTimeMillis());
                    }
                    dueRow.set("OPERATION", fromKey);
                    dueRow.set("LOGJSON", dueByTimeLog);
                    dueRow.set("TYPE", slaType);
                    dueRow.set("DUEBYTIME", dueByTime);
                    logDataObject = DataAccessUtil.getInstance().constructDataObject();
                    logDataObject.addRow(dueRow);
                    WorkOrderAPIUtil.getInstance().setDueByTimeLogToTrans(logDataObject);
                }

            }
        }
        return dueByTime;
    }

    /**
     * Deducts on-hold time by default.
     */
    public long getTimeSpentOnReq(long createdTime, long completedTime, Long woID, Long siteId, Long groupId, Long slaID) throws Exception {
        return getTimeSpentOnReq(createdTime, completedTime, woID, siteId, groupId, slaID, true);
    }

    /**
     * Returns working time between createdTime and completedTime, using the SLA's
     * operational-hour, holiday and weekend overrides when slaID resolves to a definition and no
     * overrides otherwise. When includeOnHold is true, the request's whole on-hold working time is
     * subtracted. A negative result is logged as an error and 0 is returned; for example,
     * 3,600,000 ms worked minus 4,000,000 ms on hold gives 0.
     */
    public long getTimeSpentOnReq(long createdTime, long completedTime, Long woID, Long siteId, Long groupId, Long slaID, Boolean includeOnHold) throws Exception {
        boolean overRideOH = false;
        boolean isOverRideHolidays = false;
        boolean isOverRideWeekends = false;
        // Whether the request is a service request decides which definition set getSLADetails
        // loads.
        boolean isCatalogTemplate = HdServiceDeskUtil.getInstance().isServiceRequest(woID);
        if (slaID != null) {
            HashMap slaDetails = getSLADetails(slaID, siteId, "SLA", null, isCatalogTemplate);
            if (slaDetails != null) {
                overRideOH = (Boolean) slaDetails.get("IS24HourSLA");
                isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
                isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");
            } else {
                logger.log(Level.FINE, "SLAID :{0} do not exists under the given siteID {1} called from getTimeSpentOnReq()", new Object[]{slaID, siteId});
            }
        }
        TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
        Long timeSpent = getOperationalHours(createdTime, completedTime, siteId, groupId, overRideOH, isOverRideHolidays, isOverRideWeekends);
        if (includeOnHold) {
            // A start of 0 and a null end mean no window, so every hold row of the request counts,
            // and open holds are measured up to now.
            long onHoldTime = getTotalOnHoldTime(woID, timeZone, siteId, groupId, overRideOH, isOverRideHolidays, isOverRideWeekends, (Long) (0L), null, null);
            timeSpent -= onHoldTime;
            if (timeSpent < 0) {
                ServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", "Negative timespent present for this request:" + woID, "");
                return 0;
            }
        }
        return timeSpent;
    }

    /**
     * The callee takes the weekend flag before the holiday flag, so the two are passed in that
     * order.
     */
    public Long getOperationalHours(Long createdTime, Long completedTime, Long siteId, Long groupId, Boolean overRideOH, Boolean isOverRideHolidays, Boolean isOverRideWeekends) throws Exception {
        return OperationalHourUtil.getInstance().getWorkingHoursDeltaTime(createdTime, completedTime, siteId, groupId, overRideOH, isOverRideWeekends, isOverRideHolidays, null);
    }

    /**
     * Counts every hold of the request, with no time window.
     */
    public long getTotalOnHoldTime(Long requestId, TimeZone timeZone, Long siteId, Long groupId, Boolean overRideOH, boolean overRideHolidays, boolean overRideWeekends, JSONObject dueByTimeLog) throws Exception {
        return getTotalOnHoldTime(requestId, timeZone, siteId, groupId, overRideOH, overRideHolidays, overRideWeekends, (Long) (0L), null, dueByTimeLog);
    }

    /**
     * Sums the working time a request spent on hold, optionally clipped to the window from
     * startTime to endTime. Both bounds must be given and positive, or neither; giving only one
     * throws. Each hold row is measured through getWorkingHoursDeltaTime with the given overrides.
     * Returns 0 for a null requestId or when no hold rows are found.
     */
    public long getTotalOnHoldTime(Long requestId, TimeZone timeZone, Long siteId, Long groupId, Boolean overRideOH, boolean overRideHolidays, boolean overRideWeekends, Long startTime, Long endTime, JSONObject dueByTimeLog) throws Exception {
        long timeInOnHold = 0;
        if (requestId != null) {
            boolean hasStart = (startTime != null && startTime > 0L);
            boolean hasEnd = (endTime != null && endTime > 0L);

            if ((hasStart && !hasEnd) || (!hasStart && hasEnd)) {
                throw new Exception("Invalid time range: start time and end time must be provided together for total onhold calculation.");
            }

            // Rows are first restricted to the request's WORKORDERID.
            Criteria holdCriteria = new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), requestId, 0);
            // With a window, rows are narrowed by comparing STARTTIME with endTime and ENDTIME
            // with startTime. Rows whose ENDTIME is 0 are always admitted; the loop treats them as
            // holds that are still open.
            if (hasStart && hasEnd) {
                holdCriteria = holdCriteria.and(new Criteria(Column.getColumn("RequestOnHold", "STARTTIME"), endTime, 7));
                holdCriteria = holdCriteria.and(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"), startTime, 5).or(new Criteria(Column.getColumn("RequestOnHold", "ENDTIME"), 0L, 0)));
            }

            DataObject reqHoldDO = ResourcesUtil.getInstance().get("RequestOnHold", holdCriteria);
            if (reqHoldDO.containsTable("RequestOnHold")) {
                JSONArray onHoldCalculation = null;
                if (dueByTimeLog != null) {
                    onHoldCalculation = new JSONArray();
                }
                Iterator it = reqHoldDO.getRows("RequestOnHold");
                // Per-date hold totals, filled by constructDayWiseHoldData.
                JSONObject onHoldData = new JSONObject();
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Long start = (Long) row.get("STARTTIME");
                    Long end = (Long) row.get("ENDTIME");
                    // Called before clipping, so the per-date breakdown covers the whole hold even
                    // when a window is given.
                    OperationalHourUtil.getInstance().constructDayWiseHoldData(start, end, onHoldData, siteId, groupId, overRideOH, overRideWeekends, overRideHolidays);
                    // An open hold (end 0) or a hold ending after the window is cut at endTime,
                    // and a hold starting earlier is cut at startTime. For example, with a window
                    // of 1,000 to 5,000, a hold from 500 to 0 becomes 1,000 to 5,000.
                    if(endTime != null && ((end > endTime) || end == 0)){
                        end = endTime;
                    }
                    if(startTime != null && startTime >0 && start < startTime){
                        start = startTime;
                    }
                    // A clipped interval of zero or negative length adds nothing. An end of 0
                    // reaches this check only when no window was given.
                    if(end > start) {
                        timeInOnHold += OperationalHourUtil.getInstance().getWorkingHoursDeltaTime(start, end, siteId, groupId, overRideOH, overRideWeekends, overRideHolidays ,null, onHoldCalculation);
                    } else if(end == 0){
                        // hold still active: count up to now
                        timeInOnHold += OperationalHourUtil.getInstance().getWorkingHoursDeltaTime(start, System.currentTimeMillis(), siteId, groupId, overRideOH, overRideWeekends, overRideHolidays ,null, onHoldCalculation);
                    }
                }
                // Each date's millisecond total is converted into a readable time value before
                // logging.
                if(dueByTimeLog != null) {
                    for (String date : onHoldData.keySet()) {
                        long val = onHoldData.optLong(date);
                        onHoldData.put(date,OperationalHourUtil.getInstance().convertMillisecondsToTime(val));
                    }
                    dueByTimeLog.put("new_onhold_daywise", onHoldData);
                }
                // onHoldCalculation is non-null only when a log was supplied. The summary is
                // written only when at least one interval recorded its calculation.
                if(onHoldCalculation != null && !onHoldCalculation.isEmpty()) {
                    JSONObject onHoldObject = new JSONObject();
                    onHoldObject.put("total_hold_time", OperationalHourUtil.getInstance().convertMillisecondsToTime(timeInOnHold));
                    onHoldObject.put("calculations", onHoldCalculation);
                    dueByTimeLog.put("onHold_calculation", onHoldObject);
                }

            }

        }
        return timeInOnHold;
    }

    /**
     * Turns a definition map's DAYS, HOURS and MINUTES into milliseconds. A day is 24 hours when
     * IS24HourSLA is true, otherwise siteOH's standard working day. For example, 1 day, 2 hours
     * and 30 minutes is 95,400,000 ms as a 24-hour SLA, or 32,400,000 + 9,000,000 = 41,400,000 ms
     * on a 9-hour day. A null or empty map gives 0.
     */
    public long getSLADeltaTime(HashMap slaDetails, OperationalHourUtil.OperationalHour siteOH) throws Exception {
        Long slaSiteID = null;
        long dueByDelta = 0;
        Long dueByDays = new Long(0);
        Long dueByHours = new Long(0);
        Long dueByMinutes = new Long(0);
        boolean overRideOH = false;
        if (slaDetails != null && !slaDetails.isEmpty()) {
            dueByDays = (Long) slaDetails.get("DAYS");
            dueByHours = (Long) slaDetails.get("HOURS");
            dueByMinutes = (Long) slaDetails.get("MINUTES");
            overRideOH = (Boolean) slaDetails.get("IS24HourSLA");
            logger.log(Level.FINE, " ******************************************************** ");
            logger.log(Level.FINE, " dueByDays {0} **** {1}", new Object[]{dueByDays, (dueByDays * 24 * 60 * 60)});
            logger.log(Level.FINE, " dueByHours {0} **** {1}", new Object[]{dueByHours, (dueByHours * 60 * 60)});
            logger.log(Level.FINE, " dueByMinutes {0} **** {1}", new Object[]{dueByMinutes, (dueByMinutes * 60)});
            if (overRideOH) {
                dueByDelta = ((dueByDays * 24 * 60 * 60) + (dueByHours * 60 * 60) + (dueByMinutes * 60))*1000L;
            } else {
                Long dayOperationalTime = siteOH.getStandardWorkTimeInMillis();
                long operTime = dueByDays * dayOperationalTime;
                dueByDelta = (operTime) + ((dueByHours * 60 * 60) + (dueByMinutes * 60))*1000L;
            }
            logger.log(Level.FINE, " dueByDelta Time{0}", dueByDelta);
        }
        return dueByDelta;
    }

    /**
     * Passes no OLA id; used for SLA and FR_SLA lookups.
     */
    public HashMap getSLADetails(Long slaID, Long siteId, String slaType, DataObject slaDO, boolean isCatalogTemplate) throws Exception {
        return getSLADetails(slaID, siteId, slaType, slaDO, isCatalogTemplate, null);
    }

    /**
     * Returns a flattened map of an SLA or OLA definition, taken from the cache or built and then
     * cached. Returns null when the definition DO is empty, lacks SLADefinition, lacks the SLA
     * row, or for 'OLA' lacks the OLA row; these misses are not cached. The override flags and
     * IS_FR_ENABLED always come from the SLA row. DAYS, HOURS and MINUTES come from the SLA due-by
     * columns (type null or 'SLA'), the first-response columns ('FR_SLA') or the OLA row ('OLA').
     */
    public HashMap getSLADetails(Long slaID, Long siteId, String slaType, DataObject slaDO, boolean isCatalogTemplate, Long olaId) throws Exception {

        // SLA keys combine the id and the type, so SLA and FR_SLA values are cached separately;
        // OLA keys use only the OLA id.
        String key = "SLA_DETAILS_" + slaID + "_" + slaType;
        if ("OLA".equalsIgnoreCase(slaType)) {
            key = "OLA_DETAILS_" + olaId;
        }

        // The same two table names are passed on lookup and on store.
        List tableNames = new ArrayList();
        tableNames.add("SLADefinition");
        tableNames.add("OLADefinition"); 
        HashMap slaDetails = (HashMap) CacheUtil.getFromCache(key, tableNames, false);
        if (slaDetails == null) {
            // The cache is read again under the singleton's lock, so only one thread builds a
            // missing entry and a thread that waited returns the entry the first one stored.
            synchronized(this){
            slaDetails = (HashMap) CacheUtil.getFromCache(key, tableNames, false);
            if(slaDetails != null){
                return slaDetails;
            }
            slaDetails = new HashMap();
            // A caller-supplied DO is used only for non-catalog requests. Catalog templates always
            // load the service-template DO by slaID, and otherwise the site's SLA DO is loaded.
            if (slaDO == null) {
                if (!isCatalogTemplate) {
                    slaDO = WorkOrderUtil.getInstance().getSLADO(siteId);
                } else {
                    slaDO = WorkOrderUtil.getInstance().getSLADOForServiceTemplate(slaID);
                }
            } else if (isCatalogTemplate) {
                slaDO = WorkOrderUtil.getInstance().getSLADOForServiceTemplate(slaID);
            }
            if (!slaDO.isEmpty() && slaDO.containsTable("SLADefinition")) {
                Row slaRow = slaDO.getRow("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaID, 0));
                if (slaRow != null) {
                    slaDetails.put("IS24HourSLA", slaRow.get("OVERRIDEOH"));
                    slaDetails.put("ISHolidayEnableSLA", slaRow.get("OVERRIDEHOLIDAYS"));
                    slaDetails.put("ISWeekendEnableSLA", slaRow.get("OVERRIDEWEEKENDS"));
                    slaDetails.put("IS_FR_ENABLED", slaRow.get("IS_FR_ENABLED"));
                    // Types other than null, 'SLA', 'FR_SLA' and 'OLA' leave DAYS, HOURS and
                    // MINUTES out of the map.
                    if(slaType==null||slaType.equals("SLA")){
                        slaDetails.put("DAYS", slaRow.get("DUEBYDAYS"));
                        slaDetails.put("HOURS", slaRow.get("DUEBYHOURS"));
                        slaDetails.put("MINUTES", slaRow.get("DUEBYMINUTES"));
                    }
                    else if(slaType.equals("FR_SLA")){
                        slaDetails.put("DAYS", slaRow.get("FR_DUEBYDAYS"));
                        slaDetails.put("HOURS", slaRow.get("FR_DUEBYHOURS"));
                        slaDetails.put("MINUTES", slaRow.get("FR_DUEBYMINUTES"));
                    }else if ("OLA".equalsIgnoreCase(slaType)) {
                        // The OLA row is looked up in the same DO, so that DO must also carry
                        // OLADefinition rows for the OLA to be found.
                        Row olaRow = slaDO.getRow("OLADefinition", new Criteria(Column.getColumn("OLADefinition", "OLAID"), olaId, 0));
                        if (olaRow == null) {
                            return null;
                        }
                        slaDetails.put("DAYS", olaRow.get("DUEBYDAYS"));
                        slaDetails.put("HOURS", olaRow.get("DUEBYHOURS"));
                        slaDetails.put("MINUTES", olaRow.get("DUEBYMINUTES"));
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
            CacheUtil.addToCache(key, slaDetails, tableNames);
            return slaDetails;
            }
        }
        return slaDetails;
    }

    /**
     * Reads the request's SLAID from the WorkOrder table. Returns null for a null id, a missing
     * row or an unset SLA.
     */
    public Long getWorkOrderSlaID(Long workorderID) throws Exception {
        if (workorderID == null) {
            return null;
        }
        Criteria slaCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderID, 0);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "SLAID"));
        sql.setCriteria(slaCriteria);

        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable("WorkOrder")) {
            Row row = dob.getFirstRow("WorkOrder");
            if (row != null && row.get("SLAID") != null) {
                return (Long) row.get("SLAID");
            }
        }
        return null;
    }

    // For OLA ...
    public Long updateRequestOLAInfo(Long woId, DataObject woDO, Long olaId, Long queueId, Long currentTime, DataObject groupInfoDO, DataObject groupAssessDO, Boolean isCurrentGroup, DataObject historyDO, Boolean isStatusChangedFromCompletedToPending) throws Exception {

        // Recomputes one group's OLA deadline and violation state for a request and records it in
        // WO_Group_OLA_Info. The allowance comes from the OLA definition, and work this group
        // already spent in earlier assessments is subtracted from it. findTime then lays out the
        // remainder from the moment the group's clock starts or restarts. Returns that deadline,
        // or 0 when the OLA or its duration is missing or woDO has no WorkOrder table.
        Row woGroupOLAInfo = null;
        if (woDO != null && woDO.containsTable("WorkOrder")) {
            Long siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
            Long slaId = (Long) woDO.getFirstValue("WorkOrder", "SLAID");
            Boolean isCatalogTemplate = (Boolean) woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");

            // The moment the request entered its current group; it decides whether earlier
            // assessments predate the present assignment. Null when woDO has no WorkOrder_Queue
            // rows.
            Long currentGroupAssignedTime = woDO.containsTable("WorkOrder_Queue") ? (Long) woDO.getFirstValue("WorkOrder_Queue", "CREATEDTIME") : null;

            // startTime stays 0 until the clock start is found, so throughout the loop 0 means not
            // yet set.
            Long assessStartTime = 0L;
            Long startTime = 0L;
            Long completedTime = 0L;
            Long createdTime = (Long) woDO.getFirstValue("WorkOrder", "CREATEDTIME");

            logger.log(Level.FINE, "Inside getDueByTime for SLA Id : {0}, OLA Id : {1}", new Object[]{slaId,olaId});

            Long dueByTime = 0L;
            long dueByDelta = 0;

            boolean isOverRideOH = false;
            boolean isOverRideHolidays = false;
            boolean isOverRideWeekends = false;

            // For 'OLA', the map combines the SLA row's override flags with the OLA row's
            // durations.
            HashMap slaDetails = getSLADetails(slaId, siteId, "OLA", null, isCatalogTemplate, olaId);
            if (slaDetails != null) {

                isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
                isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
                isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");

                ServiceDeskUtil.getInstance().getTimeZone(siteId);
                // Operational hours are resolved with queueId in the group position.
                OperationalHourUtil.OHConf oh = OperationalHourUtil.getAllOperationalHourData(siteId, queueId);
                // olaTime keeps the full allowance, while dueByDelta becomes the remainder after
                // earlier work is subtracted.
                Long olaTime =  getSLADeltaTime(slaDetails, oh.getBaseOperationalHours()); //For checking violation
                dueByDelta = olaTime;

                Long groupAssignedTime = null;
                Long groupWorkedTime = 0L;
                // Walks this group's assessments in the order the DO returns them.
                // groupAssignedTime becomes the earliest EXECUTEDTIME and completedTime the latest
                // ENDTIME.
                if (groupAssessDO != null) {
                    Criteria groupCriteria = new Criteria(Column.getColumn("WO_Group_Info", "GROUPID"), queueId, 0);
                    Iterator<Row> groupIter = groupAssessDO.getRows("WO_Group_Info", groupCriteria);
                    while (groupIter.hasNext()) {
                        Row groupRow = groupIter.next();
                        Long assessmentId = (Long) groupRow.get("ASSESSMENTID");

                        Long endTime = (Long) groupRow.get("ENDTIME");
                        Long timeSpent = (Long) groupRow.get("TIMESPENT");

                        Row assessRow = groupAssessDO.getRow("WO_Assessment", new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, 0));
                        Long executedTime = (Long) assessRow.get("EXECUTEDTIME");
                        assessStartTime = executedTime;
                        if (groupAssignedTime == null || executedTime < groupAssignedTime) {
                            groupAssignedTime = executedTime;
                        }

                        if (endTime != null && endTime > completedTime) {
                            completedTime = endTime;
                        }

                        // With hold periods, each work segment runs from the assessment start, or
                        // from the previous hold's end, to the next hold's start. A hold with no
                        // end is treated as ending at currentTime.
                        Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessmentId, 0);
                        Iterator<Row> holdRowIter = groupAssessDO.getRows("Hold_Period_Group", holdCriteria);
                        if (holdRowIter.hasNext()) {
                            Long workStartTime = assessStartTime;

                            while (holdRowIter.hasNext()) {
                                Row holdPeriodRow = holdRowIter.next();
                                Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
                                Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");

                                if(holdOffTime == null){
                                    holdOffTime = currentTime;
                                }

                                // -1 is passed in place of a null SLA, site or queue id.
                                timeSpent = WOAssessmentUtil.getInstance().getTimeSpent(woId, workStartTime, holdTime, slaId == null ? -1 : slaId, siteId == null ? -1 : siteId, queueId == null ? -1 : queueId);
                                groupWorkedTime = groupWorkedTime + timeSpent;

                                // While the clock start is unset, a segment shorter than the
                                // remainder is subtracted and the next segment starts at the
                                // hold's end. The first segment that uses up the remainder fixes
                                // startTime at its own start.
                                if (startTime.equals(0L)) {
                                    if (timeSpent < dueByDelta) {
                                        assessStartTime = holdOffTime;
                                        dueByDelta -= timeSpent;
                                    } else {
                                        startTime = workStartTime;
                                    }
                                }

                                workStartTime = holdOffTime;
                            }
                        } else {
                            if(endTime == null){
                                endTime = currentTime; 
                            }

                            timeSpent = WOAssessmentUtil.getInstance().getTimeSpent(woId, assessStartTime, endTime, slaId == null ? -1 : slaId, siteId == null ? -1 : siteId, queueId == null ? -1 : queueId);
                            groupWorkedTime = groupWorkedTime + timeSpent;

                            if (startTime.equals(0L)) {
                                if (timeSpent < dueByDelta) {
                                    // Without holds, a segment is subtracted only when later
                                    // assessments follow, or, for the current group, when the
                                    // assessment predates the current assignment or the request
                                    // was reopened from completed. Otherwise the remainder is not
                                    // reduced by that segment.
                                    if (groupIter.hasNext() || (isCurrentGroup && (assessStartTime < currentGroupAssignedTime || isStatusChangedFromCompletedToPending))) {
                                        dueByDelta -= timeSpent;
                                    }
                                } else {
                                    startTime = assessStartTime;
                                }
                            }
                        }

                        // For the current group's last assessment with allowance left, a reopened
                        // request restarts the clock now. Otherwise, an assessment older than the
                        // current assignment restarts the clock at the assignment time.
                        if (isCurrentGroup && !groupIter.hasNext() && dueByDelta > 0 && startTime.equals(0L)) {
                            if(isStatusChangedFromCompletedToPending){
                                startTime = currentTime;
                            }
                            else{
                                if (assessStartTime < currentGroupAssignedTime) {
                                    startTime = currentGroupAssignedTime;
                                }
                            }
                        }

                        // If nothing else set it, the last assessment's start becomes the clock
                        // start.
                        if (!groupIter.hasNext() && startTime.equals(0L)) {
                            startTime = assessStartTime;
                        }
                    }
                }

                // With no clock start found, the current group's clock starts at its
                // WorkOrder_Queue creation time.
                if(startTime.equals(0L) && isCurrentGroup){
                    startTime = (Long) woDO.getFirstValue("WorkOrder_Queue", "CREATEDTIME");
                }
                // Example: a 4-hour OLA, one earlier assessment of 1 hour, and a final ongoing one
                // of 30 minutes for the current group that began after the assignment. The first
                // reduces the remainder to 3 hours, the second is not subtracted, startTime
                // becomes the second one's start, and the deadline is 3 operational hours after
                // it.
                if (dueByDelta != 0) {
                    dueByTime = SLAUtil.getInstance().findTime(startTime, dueByDelta, siteId, queueId, isOverRideOH, isOverRideHolidays, isOverRideWeekends);
                }

                // Looks up the existing info row for this request and queue.
                if (groupInfoDO != null && groupInfoDO.containsTable("WO_Group_OLA_Info")) {
                    Criteria olaInfoCriteria = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woDO.getFirstValue("WorkOrder", "WORKORDERID"), 0);
                    olaInfoCriteria = olaInfoCriteria.and(new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), queueId, 0));
                    woGroupOLAInfo = groupInfoDO.getRow("WO_Group_OLA_Info", olaInfoCriteria);
                }

                // A new row is only added to woDO, so it is stored when the caller persists woDO.
                // The existing-row branch below writes groupInfoDO itself.
                if (woGroupOLAInfo == null) {
                    woGroupOLAInfo = new Row("WO_Group_OLA_Info");
                    woGroupOLAInfo.set("WORKORDERID", woDO.getFirstValue("WorkOrder", "WORKORDERID"));
                    woGroupOLAInfo.set("QUEUEID", queueId);
                    woGroupOLAInfo.set("VIOLATION_TIME", dueByTime);
                    woGroupOLAInfo.set("IS_CURRENT_GROUP", isCurrentGroup);
                    if(isCurrentGroup){
                        groupAssignedTime = groupAssignedTime != null ? groupAssignedTime : (Long) woDO.getFirstValue("WorkOrder_Queue", "CREATEDTIME");
                    }
                    woGroupOLAInfo.set("ASSIGNED_TIME", groupAssignedTime);
                    woGroupOLAInfo.set("ALLOWED_TIME", olaTime);

                    // Marked violated only when the deadline has passed and the group's measured
                    // work exceeds the allowance. The request's OLA_STATUS is then set on woDO,
                    // and for the current group an OLA_VIOLATION history row naming the queue goes
                    // into historyDO, which is built here when null.
                    if (dueByTime < currentTime && olaTime < groupWorkedTime) {
                        woGroupOLAInfo.set("IS_VIOLATED", Boolean.TRUE);
                        woDO.set("WorkOrderStates", "OLA_STATUS", HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"));
                        if(isCurrentGroup){
                            Row historyRow = WorkOrderUtil.getInstance().createHistoryRow((Long) woDO.getFirstValue("WorkOrder", "WORKORDERID"), ServiceDeskUtil.getInstance().getSystemUser(), "OLA_VIOLATION");
                            historyRow.set("DESCRIPTION", QueueUtil.getInstance().getQueueName(queueId));
                            if (historyDO == null) {
                                historyDO = DataAccessUtil.getInstance().constructDataObject();
                            }
                            historyDO.addRow(historyRow);
                        }
                    }

                    // TIMESPENT and COMPLETED_TIME are set only when a non-zero value was
                    // measured.
                    if(groupWorkedTime > 0){
                        woGroupOLAInfo.set("TIMESPENT", groupWorkedTime);
                    }
                    if (!completedTime.equals(0L)) {
                        woGroupOLAInfo.set("COMPLETED_TIME", completedTime);
                    }
                    woDO.addRow(woGroupOLAInfo);
                } else {
                    // Existing rows get a refreshed deadline, allowance and current-group flag,
                    // while ASSIGNED_TIME is left as it was.
                    woGroupOLAInfo.set("VIOLATION_TIME", dueByTime);
                    woGroupOLAInfo.set("ALLOWED_TIME", olaTime);
                    woGroupOLAInfo.set("IS_CURRENT_GROUP", isCurrentGroup);

                    Boolean isAlreadyViolated = (Boolean) woGroupOLAInfo.get("IS_VIOLATED");

                    // A row already marked violated is neither flagged nor recorded again.
                    if (!isAlreadyViolated && dueByTime < currentTime && olaTime < groupWorkedTime) {
                        woGroupOLAInfo.set("IS_VIOLATED", Boolean.TRUE);
                        woDO.set("WorkOrderStates", "OLA_STATUS", HdServiceDeskUtil.getInstance().getOLAStatusId("Violated"));
                        if(isCurrentGroup){
                            Row historyRow = WorkOrderUtil.getInstance().createHistoryRow((Long) woDO.getFirstValue("WorkOrder", "WORKORDERID"), ServiceDeskUtil.getInstance().getSystemUser(), "OLA_VIOLATION");
                            historyRow.set("DESCRIPTION", QueueUtil.getInstance().getQueueName(queueId));
                            if (historyDO == null) {
                                historyDO = DataAccessUtil.getInstance().constructDataObject();
                            }
                            historyDO.addRow(historyRow);
                        }
                    }

                    if(groupWorkedTime > 0){
                        woGroupOLAInfo.set("TIMESPENT", groupWorkedTime);
                    }
                    if (!completedTime.equals(0L)) {
                        woGroupOLAInfo.set("COMPLETED_TIME", completedTime);
                    }
                    // The updated row is written to the store right away through groupInfoDO.
                    groupInfoDO.updateRow(woGroupOLAInfo);
                    DataAccessUtil.getInstance().update(groupInfoDO);
                }
            }
            return dueByTime;
        }
        return 0L;
    }
}
