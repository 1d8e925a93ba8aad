package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

/**
 * The sites a site admin manages.
 */
public class SiteUtil {

    private static final SiteUtil INSTANCE = new SiteUtil();

    public static SiteUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the current technician may manage the setting (2 holidays, 4 groups) of the site:
     * the site is one of his and site admins may manage that setting.
     */
    public boolean isTechRestrictedWithSite(Long siteId, int configId) throws DataAccessException {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        return siteId != null && sdUtil.getSiteAdminPermittedSettings().contains(configId)
                && TechSiteMappingUtil.getInstance().getAssociatedSites(sdUtil.getUserId()).contains(siteId);
    }
}
