/*
 * Looks up milestones by id with one read of MileStoneDetails per call; getParentProjectID reuses
 * the full lookup and keeps only the project id.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;

/**
 * The milestones of projects (MileStoneDetails rows: MILESTONEID, PROJECTID, OWNERID).
 */
public class MileStoneUtil {

    private static final MileStoneUtil INSTANCE = new MileStoneUtil();

    public static MileStoneUtil getInstance() {
        return INSTANCE;
    }

    /** The milestone's project and owner (both null for an unknown milestone). */
    public MileStoneForm getMileStoneDetails(Long milestoneId) throws DataAccessException {
        Row row = DataAccessUtil.getInstance().get("MileStoneDetails", new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), milestoneId, 0)).getRow("MileStoneDetails"); //NO I18N
        // An unknown id yields a form with null fields instead of null, so callers can call its
        // getters without checking for null first.
        return row == null ? new MileStoneForm(null, null) : new MileStoneForm((Long) row.get("PROJECTID"), (Long) row.get("OWNERID")); //NO I18N
    }

    /** The project of the milestone, or null. */
    public Long getParentProjectID(Long milestoneId) throws DataAccessException {
        // Returns null both for an unknown milestone and for a milestone with no project, and the
        // two cases cannot be told apart here.
        return getMileStoneDetails(milestoneId).getProjectid();
    }
}
