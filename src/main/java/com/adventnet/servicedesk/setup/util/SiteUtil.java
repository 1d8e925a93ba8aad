package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;

public class SiteUtil {

    private static final SiteUtil INSTANCE = new SiteUtil();

    public static SiteUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the site exists and is not deleted. */
    public boolean isActiveSite(Long siteId) throws DataAccessException {
        return Boolean.FALSE.equals(DBUtilities.getInstance().getResultObject("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0), "ISDELETED")); //NO I18N
    }
}
