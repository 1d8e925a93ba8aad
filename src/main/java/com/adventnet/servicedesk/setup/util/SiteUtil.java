/*
 * Answers site questions from the database: which sites borrow a given site's configuration,
 * whether the current technician may manage a site's setting, and whether a site is live. Each
 * call runs its own queries and keeps no state.
 */
package com.adventnet.servicedesk.setup.util;

import java.util.ArrayList;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * The sites' settings and the sites a site admin manages.
 */
public class SiteUtil {

    private static final SiteUtil INSTANCE = new SiteUtil();

    public static SiteUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The sites whose setting of the configuration (4: groups) is this one ("refer": they use the
     * given site's), pointing to the site.
     */
    public ArrayList getSitesForConfig(int configId, String setting, Long siteId) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), setting, 0)) //NO I18N
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), siteId, 0)); //NO I18N
        // The SITEID values are copied into a new ArrayList that the caller is free to change.
        return new ArrayList(DBUtilities.getInstance().getResultVector("SiteConfigSettings", crit, "SITEID")); //NO I18N
    }

    /**
     * Whether the current technician may manage the setting (2 holidays, 4 groups) of the site:
     * the site is one of his and site admins may manage that setting.
     */
    public boolean isTechRestrictedWithSite(Long siteId, int configId) throws DataAccessException {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // A null site gives false before any lookup, and the site-mapping query only runs once the
        // setting is found among those that site admins may manage.
        return siteId != null && sdUtil.getSiteAdminPermittedSettings().contains(configId)
                && TechSiteMappingUtil.getInstance().getAssociatedSites(sdUtil.getUserId()).contains(siteId);
    }

    /** Whether the site exists and is not deleted. */
    public boolean isActiveSite(Long siteId) throws DataAccessException {
        // A missing row gives null and a deleted site gives TRUE; both fail equals(FALSE), so
        // unknown and deleted sites alike count as inactive.
        return Boolean.FALSE.equals(DBUtilities.getInstance().getResultObject("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0), "ISDELETED")); //NO I18N
    }
}
