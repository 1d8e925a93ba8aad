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

    /** Criteria on the table's site column: one of the current user's sites when his access is restricted to them, else null. */
    public Criteria getSiteRestrictedCriteria(String tableName, String columnName) throws DataAccessException {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        return sdUtil.isRestrictedAccess() ? getSiteRestrictedCriteria(sdUtil.getUserId(), tableName, columnName) : null;
    }

    /** Whether the technician is a member of the group (a Queue_Technician row). */
    public boolean validateGroupTech(Long groupId, Long technicianId) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianId, 0)); //NO I18N
        return !DataAccess.get("Queue_Technician", crit).isEmpty(); //NO I18N
    }

    /**
     * Whether the technician is a member of the group. The AI agent is a member of groups like any
     * technician, so the flag that counts it in changes nothing.
     */
    public boolean validateGroupTech(Long groupId, Long technicianId, boolean includeAIAgent) throws DataAccessException {
        return validateGroupTech(groupId, technicianId);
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
