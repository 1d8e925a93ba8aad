/*
 * Builds a criteria on Announcement.DATE_FROM and DATE_TO, compared against the current time, from
 * the name of a display window, for callers that filter announcement lists.
 */
package com.adventnet.servicedesk.home.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

/**
 * The announcements by when they are shown (from DATE_FROM to DATE_TO; a DATE_TO of 0 or less has
 * no end).
 */
public class AnnounceCriteria {

    /**
     * The criteria of alreadyShown (ended), currentlyShowing (started and not ended) or toBeShown
     * (not started yet), as of now; null for any other name.
     */
    public static Criteria getCriteria(String name) {
        // The time is read once per call, so a criteria kept and reused later still tests against
        // that earlier instant.
        long now = System.currentTimeMillis();
        Column from = Column.getColumn("Announcement", "DATE_FROM"); //NO I18N
        Column to = Column.getColumn("Announcement", "DATE_TO"); //NO I18N
        // Only alreadyShown uses this, so an announcement without an end is never counted as
        // ended.
        Criteria hasEnd = new Criteria(to, 0L, 5);
        if ("alreadyShown".equals(name)) { //NO I18N
            return hasEnd.and(new Criteria(to, now, 7));
        } else if ("currentlyShowing".equals(name)) { //NO I18N
            // The branch comparing DATE_TO with 0 admits announcements without an end, which then
            // show from their start onward.
            return new Criteria(from, now, 6).and(new Criteria(to, 0L, 6).or(new Criteria(to, now, 4)));
        } else if ("toBeShown".equals(name)) { //NO I18N
            return new Criteria(from, now, 5);
        }
        return null;
    }
}
