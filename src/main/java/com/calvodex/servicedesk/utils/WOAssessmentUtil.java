/*
 * Computes how much of a time span falls within operational hours for a request. It maps the -1
 * ids to null and reads the SLA details when an SLA is given. It passes the site, the group and
 * three SLA flags to WorkOrderTimerUtil.getOperationalHours. The workOrderId is not used in the
 * computation.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;

import java.util.HashMap;

/**
 * The time a group worked on a request.
 */
public class WOAssessmentUtil {

    private static final WOAssessmentUtil INSTANCE = new WOAssessmentUtil();

    private WOAssessmentUtil() {
    }

    public static WOAssessmentUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The working time from start to end in the operational hours of the site and group, as the
     * request's SLA overrides them (-1 stands for no SLA, site or group).
     */
    public Long getTimeSpent(Long workOrderId, Long start, Long end, long slaId, long siteId, long queueId) throws Exception {
        Long site = siteId == -1 ? null : siteId;
        Long group = queueId == -1 ? null : queueId;
        WorkOrderTimerUtil timer = WorkOrderTimerUtil.getInstance();
        // No SLA details are read for slaId -1. A null map also counts as having no SLA.
        HashMap details = slaId == -1 ? null : timer.getSLADetails(slaId, site, "SLA", null, false); //NO I18N
        // hasSla guards every details.get call below. Without an SLA, all three flags are false;
        // with one, a flag is true only when its value is Boolean.TRUE.
        boolean hasSla = details != null;
        return timer.getOperationalHours(start, end, site, group, hasSla && Boolean.TRUE.equals(details.get("IS24HourSLA")), //NO I18N
                hasSla && Boolean.TRUE.equals(details.get("ISHolidayEnableSLA")), hasSla && Boolean.TRUE.equals(details.get("ISWeekendEnableSLA"))); //NO I18N
    }
}
