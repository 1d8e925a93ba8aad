/*
 * Works out when a stretch of working time, counted from a start instant, runs out. It passes the
 * site, group and override flags to OperationalHourUtil.addWorkingTime. When a log object is
 * given, it also asks for the per-day breakdown and writes that breakdown and the resulting time
 * into the log. Both overloads lead to the logging one.
 */
package com.calvodex.servicedesk.common.sla;

import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SLAUtil {

    /**
     * Eagerly built singleton; the class holds no state, so every caller shares this instance.
     */
    private static final SLAUtil INSTANCE = new SLAUtil();

    public static SLAUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The time at which the working time delta, counted from start in the operational hours of the
     * site and group, has passed (overriding the hours, holidays or weekends as asked).
     */
    public long findTime(long start, long delta, Long siteId, Long groupId, Boolean overrideOH, Boolean overrideHolidays, Boolean overrideWeekends) throws Exception {
        // Passing a null log means no day list is collected and nothing is recorded.
        return findTime(start, delta, siteId, groupId, overrideOH, overrideHolidays, overrideWeekends, null);
    }

    /**
     * As findTime, writing into the log (when given) the days counted ("due_by_calculation") and
     * the time found ("due_by_time").
     */
    public long findTime(long start, long delta, Long siteId, Long groupId, Boolean overrideOH, Boolean overrideHolidays, Boolean overrideWeekends, JSONObject log)
            throws Exception {
        // The day list is created only when there is a log to put it in, so the helper receives
        // null otherwise.
        JSONArray days = log == null ? null : new JSONArray();
        // Boolean.TRUE.equals turns a null flag into false. The weekends flag is passed here
        // before the holidays flag, the reverse of this method's own parameter order.
        long time = OperationalHourUtil.getInstance().addWorkingTime(start, delta, siteId, groupId, Boolean.TRUE.equals(overrideOH), Boolean.TRUE.equals(overrideWeekends),
                Boolean.TRUE.equals(overrideHolidays), days);
        if (log != null) {
            log.put("due_by_calculation", days); //NO I18N
            log.put("due_by_time", time); //NO I18N
        }
        return time;
    }
}
