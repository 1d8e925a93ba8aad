package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Which sites a technician is associated with (TechnicianSite rows).
 */
public class TechSiteMappingUtil {

    private static final TechSiteMappingUtil INSTANCE = new TechSiteMappingUtil();

    public static TechSiteMappingUtil getInstance() {
        return INSTANCE;
    }

    /** Criteria on the table's site column: one of the technician's sites. */
    public Criteria getSiteRestrictedCriteria(Long technicianId, String tableName, String columnName) throws DataAccessException {
        return new Criteria(Column.getColumn(tableName, columnName), getSites(technicianId).toArray(), 8);
    }

    /** Whether the two technicians share a site. */
    public boolean isCommonSiteExistWithTechnicians(Long technicianId, Long otherTechnicianId) throws DataAccessException {
        List<Object> sites = getSites(technicianId);
        sites.retainAll(getSites(otherTechnicianId));
        return !sites.isEmpty();
    }

    /** Whether the user may see the site's data of the module: unrestricted, or one of his sites. */
    public boolean siteTechAccessibility(Long siteId, Long userId, String module) throws DataAccessException {
        return !ServiceDeskUtil.getInstance().isRestrictedAccess(module, userId) || getSites(userId).contains(siteId);
    }

    /** The technician's sites (ids). */
    public Collection getAssociatedSites(Long technicianId) throws DataAccessException {
        return getSites(technicianId);
    }

    private List<Object> getSites(Long technicianId) throws DataAccessException {
        List<Object> sites = new ArrayList<>();
        Iterator it = DataAccess.get("TechnicianSite", new Criteria(Column.getColumn("TechnicianSite", "TECHNICIANID"), technicianId, 0)).getRows("TechnicianSite"); //NO I18N
        while (it.hasNext()) {
            sites.add(((Row) it.next()).get("SITEID")); //NO I18N
        }
        return sites;
    }
}
