/*
 * Removes availability state from TechnicianStatus through a shared instance, and names the STATUS
 * text that marks a technician online.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The technicians' availability: their TechnicianStatus rows (online or not).
 */
public class TechnicianAvailabilityUtil {

    /** The STATUS of a technician who is online. */
    public static final String STATUS_ONLINE = "Online"; //NO I18N

    private static final TechnicianAvailabilityUtil INSTANCE = new TechnicianAvailabilityUtil();

    private TechnicianAvailabilityUtil() {
    }

    public static TechnicianAvailabilityUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Drops the technician's availability status.
     */
    public void deleteTechAvailabilityStatus(Long technicianId) throws DataAccessException {
        // Every TechnicianStatus row of the technician is removed. A technician without rows
        // leaves the table unchanged.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("TechnicianStatus", "TECHNICIANID"), technicianId, 0)); //NO I18N
    }
}
