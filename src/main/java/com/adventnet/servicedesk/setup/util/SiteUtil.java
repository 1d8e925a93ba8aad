package com.adventnet.servicedesk.setup.util;

import java.util.ArrayList;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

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
        ArrayList sites = new ArrayList();
        Iterator it = DataAccessUtil.getInstance().get("SiteConfigSettings", crit).getRows("SiteConfigSettings"); //NO I18N
        while (it.hasNext()) {
            sites.add(((Row) it.next()).get("SITEID")); //NO I18N
        }
        return sites;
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
