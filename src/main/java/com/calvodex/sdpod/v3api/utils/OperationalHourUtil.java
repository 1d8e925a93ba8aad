/*
 * Measures working time and moves times by working time. Each public method builds a WorkCalendar,
 * which reads the operational hours, the non-working weekdays and the holidays from the database.
 * It then walks day by day from a midnight in the calendar's time zone, asking window for each
 * day's worked interval and clipping it to the requested range. getWorkingHoursDeltaTime and
 * constructDayWiseHoldData add up the clipped windows; addWorkingTime walks forward and
 * subtractWorkingTime walks backward until the requested duration is used up.
 * convertMillisecondsToTime formats the per-day parts written to the calculation log.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The operational hours: the working window of each day (the OperationalHours row's WORKSTART to
 * WORKEND, minutes of the day) on the working weekdays (DaysOfOperation) that are not holidays
 * of the site or of all sites (HolidayDefinition, a recurring one every year). Working time is
 * counted in these windows; overriding the operational hours counts whole days, overriding
 * weekends or holidays counts those days too.
 */
public class OperationalHourUtil {

    private static final OperationalHourUtil INSTANCE = new OperationalHourUtil();

    private static final long MINUTE = 60000L;

    /**
     * The 24-hour window from midnight that window uses when the operational hours are overridden.
     */
    private static final long DAY = 24 * 60 * MINUTE;

    /** How many days a due time is searched ahead before the search gives up. */
    private static final int MAX_DAYS = 3660;

    private OperationalHourUtil() {
    }

    public static OperationalHourUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The operational hours that apply to the site and group: the first OperationalHours row
     * (sites and groups keep no hours of their own).
     */
    public static OHConf getAllOperationalHourData(Long siteId, Long groupId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("OperationalHours")); //NO I18N
        sq.addSelectColumn(Column.getColumn("OperationalHours", "*")); //NO I18N
        // Sorting ascending by OPERATIONALHOURSID makes the first row the one with the lowest id.
        sq.addSortColumn(new SortColumn(Column.getColumn("OperationalHours", "OPERATIONALHOURSID"), true)); //NO I18N
        Row row = DataAccessUtil.getInstance().get(sq).getRow("OperationalHours"); //NO I18N
        // With no row at all the whole day is worked, minutes 0 to 1440; WORKSTART and WORKEND are
        // read as minutes since midnight.
        OperationalHour hours = row == null ? new OperationalHour(0, 24 * 60)
                : new OperationalHour(((Number) row.get("WORKSTART")).intValue(), ((Number) row.get("WORKEND")).intValue()); //NO I18N
        return new OHConf(hours);
    }

    /** The operational hours of a site and group. */
    public static class OHConf {

        private final OperationalHour base;

        OHConf(OperationalHour base) {
            this.base = base;
        }

        public OperationalHour getBaseOperationalHours() {
            return base;
        }
    }

    /** A day's working window, from and to minutes of the day. */
    public static class OperationalHour {

        private final int startMinute;

        private final int endMinute;

        OperationalHour(int startMinute, int endMinute) {
            this.startMinute = startMinute;
            this.endMinute = endMinute;
        }

        /** The length of a working day. */
        public Long getStandardWorkTimeInMillis() {
            // Example: 540 to 1080 gives 540 minutes, or 32,400,000 ms; the int difference is
            // widened by the long MINUTE, so the product does not overflow an int.
            return (endMinute - startMinute) * MINUTE;
        }
    }

    /** The days of a site's calendar that are worked. */
    private static final class WorkCalendar {

        final OperationalHour hours;
        /**
         * Lower-cased English weekday names, matched against the same form of each day's display
         * name.
         */
        final Set<String> offWeekdays = new HashSet<>();
        /**
         * Non-recurring holidays, keyed by the full yyyy-MM-dd date.
         */
        final Set<String> holidays = new HashSet<>();
        /**
         * Recurring holidays, keyed by the MM-dd tail, so they match in every year.
         */
        final Set<String> recurring = new HashSet<>();
        final TimeZone timeZone;

        WorkCalendar(Long siteId, Long groupId, TimeZone timeZone) throws Exception {
            // A null time zone falls back to the site's zone.
            this.timeZone = timeZone != null ? timeZone : ServiceDeskUtil.getInstance().getTimeZone(siteId);
            hours = getAllOperationalHourData(siteId, groupId).getBaseOperationalHours();
            for (Object day : SDUtil.getNonWorkingDays()) {
                offWeekdays.add(((String) day).toLowerCase(Locale.ENGLISH));
            }
            // Holidays with no site, which apply to all sites, together with those of this site.
            Criteria crit = new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), null, 0) //NO I18N
                    .or(new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), siteId, 0)); //NO I18N
            DataObject dobj = DataAccessUtil.getInstance().get("HolidayDefinition", crit); //NO I18N
            for (Iterator it = dobj.getRows("HolidayDefinition"); it.hasNext();) { //NO I18N
                Row row = (Row) it.next();
                // Matching needs the stored date's text to begin with yyyy-MM-dd, the form date
                // writes; substring(5) drops the year and its dash, leaving MM-dd.
                String date = row.get("HOLIDAYDATE").toString(); //NO I18N
                if (Boolean.TRUE.equals(row.get("ISRECURRING"))) { //NO I18N
                    recurring.add(date.substring(5));
                } else {
                    holidays.add(date);
                }
            }
        }

        /**
         * Midnight of the day that contains time, in the calendar's zone; the loops add or
         * subtract whole days from it.
         */
        Calendar dayOf(long time) {
            Calendar day = Calendar.getInstance(timeZone, Locale.ENGLISH);
            day.setTimeInMillis(time);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            return day;
        }

        String date(Calendar day) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH); //NO I18N
            // The formatter gets the calendar's zone so that the text names the same day dayOf
            // chose.
            format.setTimeZone(timeZone);
            return format.format(day.getTime());
        }

        /** The working window of the day {start, end}, or null when the day is not worked. */
        long[] window(Calendar day, boolean overrideOH, boolean overrideWeekends, boolean overrideHolidays) {
            String weekday = day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH).toLowerCase(Locale.ENGLISH);
            String date = date(day);
            // A day is off when its weekday is non-working or its date is a one-off or recurring
            // holiday; each of the two tests is switched off by its own override.
            if ((!overrideWeekends && offWeekdays.contains(weekday)) || (!overrideHolidays && (holidays.contains(date) || recurring.contains(date.substring(5))))) {
                return null;
            }
            long start = day.getTimeInMillis();
            // Example with hours 540 to 1080: the window runs from midnight plus 9 hours to
            // midnight plus 18 hours; overriding the hours gives midnight to midnight plus 24
            // hours.
            return overrideOH ? new long[] {start, start + DAY} : new long[] {start + hours.startMinute * MINUTE, start + hours.endMinute * MINUTE};
        }
    }

    /**
     * The working time between the two times for the site and group (in the given time zone, else
     * the site's).
     */
    public Long getWorkingHoursDeltaTime(Long start, Long end, Long siteId, Long groupId, Boolean overrideOH, Boolean overrideWeekends, Boolean overrideHolidays,
            TimeZone timeZone) throws Exception {
        // Same calculation with no calculation log.
        return getWorkingHoursDeltaTime(start, end, siteId, groupId, overrideOH, overrideWeekends, overrideHolidays, timeZone, null);
    }

    /**
     * The working time between the two times; each worked day's part is added to the calculation
     * log when one is given ({"date", "time"}).
     */
    public long getWorkingHoursDeltaTime(Long start, Long end, Long siteId, Long groupId, Boolean overrideOH, Boolean overrideWeekends, Boolean overrideHolidays,
            TimeZone timeZone, JSONArray calculation) throws Exception {
        // Null bounds, or an empty or reversed range, return 0 before any database read.
        if (start == null || end == null || end <= start) {
            return 0;
        }
        WorkCalendar cal = new WorkCalendar(siteId, groupId, timeZone);
        long total = 0;
        // The first day visited is the midnight before start, and a day is visited while its
        // midnight is before end.
        for (Calendar day = cal.dayOf(start); day.getTimeInMillis() < end; day.add(Calendar.DAY_OF_MONTH, 1)) {
            // Boolean.TRUE.equals treats a null override as false.
            long[] window = cal.window(day, Boolean.TRUE.equals(overrideOH), Boolean.TRUE.equals(overrideWeekends), Boolean.TRUE.equals(overrideHolidays));
            // Example with 9 to 18 hours: start at 17:00 one day and end at 10:00 the next give 1
            // hour plus 1 hour; a window wholly before start or after end gives a non-positive
            // overlap, which is skipped.
            long worked = window == null ? 0 : Math.min(end, window[1]) - Math.max(start, window[0]);
            if (worked > 0) {
                total += worked;
                if (calculation != null) {
                    calculation.put(new JSONObject().put("date", cal.date(day)).put("time", convertMillisecondsToTime(worked))); //NO I18N
                }
            }
        }
        return total;
    }

    /**
     * The time at which the given working time, counted from the start, has passed; the search
     * fails after ten years without enough working days.
     */
    public long addWorkingTime(long start, long delta, Long siteId, Long groupId, boolean overrideOH, boolean overrideWeekends, boolean overrideHolidays,
            JSONArray calculation) throws Exception {
        // No zone is passed, so the site's time zone applies.
        WorkCalendar cal = new WorkCalendar(siteId, groupId, null);
        long left = delta;
        Calendar day = cal.dayOf(start);
        for (int i = 0; i < MAX_DAYS; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            long[] window = cal.window(day, overrideOH, overrideWeekends, overrideHolidays);
            // Off days, and windows that end by start, are passed over but still count toward
            // MAX_DAYS.
            if (window == null || window[1] <= start) {
                continue;
            }
            long from = Math.max(start, window[0]);
            long available = window[1] - from;
            if (calculation != null) {
                // The log gets the part of each day that is used, the smaller of what is left and
                // what the day offers, including the final day.
                calculation.put(new JSONObject().put("date", cal.date(day)).put("time", convertMillisecondsToTime(Math.min(left, available)))); //NO I18N
            }
            // Using <= makes a duration that exactly fills a window end at that window's end, not
            // at the next day's start, and a delta of 0 returns the first working moment at or
            // after start. Example with 9 to 18 hours and weekends off: start Friday 17:00 with 3
            // hours uses 1 hour on Friday, then Monday 9:00 plus 2 hours gives 11:00.
            if (left <= available) {
                return from + left;
            }
            left -= available;
        }
        throw new IllegalStateException("No working time in " + MAX_DAYS + " days from " + start); //NO I18N
    }

    /**
     * The time from which the given working time (in the operational hours, nothing overridden)
     * runs up to the end; the search fails after ten years without enough working days.
     */
    public long subtractWorkingTime(long end, long delta, Long siteId, Long groupId) throws Exception {
        // Always the site's zone, with nothing overridden.
        WorkCalendar cal = new WorkCalendar(siteId, groupId, null);
        long left = delta;
        Calendar day = cal.dayOf(end);
        for (int i = 0; i < MAX_DAYS; i++, day.add(Calendar.DAY_OF_MONTH, -1)) {
            long[] window = cal.window(day, false, false, false);
            // Windows that begin at or after end hold no time before it.
            if (window == null || window[0] >= end) {
                continue;
            }
            long to = Math.min(end, window[1]);
            // Example with 9 to 18 hours and weekends off: end Monday 11:00 with 3 hours takes 2
            // hours on Monday, then Friday 18:00 minus 1 hour gives 17:00.
            if (left <= to - window[0]) {
                return to - left;
            }
            left -= to - window[0];
        }
        throw new IllegalStateException("No working time in " + MAX_DAYS + " days before " + end); //NO I18N
    }

    /**
     * Adds the working time of each day of the hold (to now while it runs: end 0) to the day's
     * total in dayWise, by date.
     */
    public void constructDayWiseHoldData(Long start, Long end, JSONObject dayWise, Long siteId, Long groupId, Boolean overrideOH, boolean overrideWeekends,
            boolean overrideHolidays) throws Exception {
        WorkCalendar cal = new WorkCalendar(siteId, groupId, null);
        // A null or 0 end counts up to the current time, for a hold that is still running.
        long stop = end == null || end == 0 ? System.currentTimeMillis() : end;
        for (Calendar day = cal.dayOf(start); day.getTimeInMillis() < stop; day.add(Calendar.DAY_OF_MONTH, 1)) {
            // A null overrideOH counts as false; the other two overrides are primitives.
            long[] window = cal.window(day, Boolean.TRUE.equals(overrideOH), overrideWeekends, overrideHolidays);
            long worked = window == null ? 0 : Math.min(stop, window[1]) - Math.max(start, window[0]);
            if (worked > 0) {
                // optLong gives 0 for a date not yet in dayWise, so repeated holds add up per date
                // instead of replacing each other.
                dayWise.put(cal.date(day), dayWise.optLong(cal.date(day)) + worked);
            }
        }
    }

    /**
     * The duration as text: "2 Hrs 30 Mins" (hours may pass 24).
     */
    public Object convertMillisecondsToTime(long millis) {
        // Seconds are dropped: 119,999 ms gives 1 minute, and 93,600,000 ms gives "26 Hrs 0 Mins".
        long minutes = millis / MINUTE;
        return (minutes / 60) + " Hrs " + (minutes % 60) + " Mins"; //NO I18N
    }
}
