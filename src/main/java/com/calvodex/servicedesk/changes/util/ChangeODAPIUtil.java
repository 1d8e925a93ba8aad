package com.calvodex.servicedesk.changes.util;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Column;

public class ChangeODAPIUtil {

    private static final ChangeODAPIUtil INSTANCE = new ChangeODAPIUtil();

    public static ChangeODAPIUtil getInstance() {
        return INSTANCE;
    }

    /** The change's site (ChangeDetails.SITEID), or null. */
    public Long getSIteIdForChange(Long changeId) throws DataAccessException {
        return (Long) DBUtilities.getInstance().getResultObject("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0), "SITEID"); //NO I18N
    }
}
