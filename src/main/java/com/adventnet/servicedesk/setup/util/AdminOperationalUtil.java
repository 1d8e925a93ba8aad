package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Admin settings of the sites. A site may use another site's settings of a module (groups are
 * module 4): a SiteConfigSettings row (SITEID, MODULEID, REFERREDSITEID) says which.
 */
public class AdminOperationalUtil {

    private static final AdminOperationalUtil INSTANCE = new AdminOperationalUtil();

    public static AdminOperationalUtil getInstance() {
        return INSTANCE;
    }

    /** The site whose settings of the module this site uses; the site itself when it refers to none. */
    public Long getReferedSiteID(Long siteId, int module) throws DataAccessException {
        if (siteId == null) {
            return null;
        }
        Criteria crit = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "MODULEID"), module, 0)); //NO I18N
        Long referred = (Long) DBUtilities.getInstance().getResultObject("SiteConfigSettings", crit, "REFERREDSITEID"); //NO I18N
        return referred != null ? referred : siteId;
    }
}
