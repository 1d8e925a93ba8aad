/*
 * Builds site-based access checks from TechnicianSite rows. The private getSites lookup feeds the
 * criteria builders, the shared-site test and the accessibility checks. ServiceDeskUtil supplies
 * the current user and decides whether access is restricted. Unrestricted users pass the site
 * checks without their sites being read. Group-membership checks against Queue_Technician sit here
 * too.
 */
package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.DBUtilities;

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
        // The technician's sites are read once; an empty result goes to the branch below.
        List<Object> sites = getSites(technicianId);
        Column column = Column.getColumn(tableName, columnName);
        if (sites.isEmpty()) {
            // For a technician without sites, this pairs an equal-null condition with a
            // not-equal-null condition on the same column. The two exclude each other, so no row
            // matches.
            return new Criteria(column, null, 0).and(new Criteria(column, null, 1));
        }
        return new Criteria(column, sites.toArray(), 8);
    }

    /** Criteria on the table's site column: one of the current user's sites when his access is restricted to them, else null. */
    public Criteria getSiteRestrictedCriteria(String tableName, String columnName) throws DataAccessException {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // A null result means no restriction. Callers must check for null before combining it with
        // other criteria.
        return sdUtil.isRestrictedAccess() ? getSiteRestrictedCriteria(sdUtil.getUserId(), tableName, columnName) : null;
    }

    /** Whether the technician is a member of the group (a Queue_Technician row). */
    public boolean validateGroupTech(Long groupId, Long technicianId) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianId, 0)); //NO I18N
        // Only the existence of a matching row is checked; the technician's status in the group is
        // not read.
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
        // The first list is narrowed to the sites both technicians have. For example, [1, 2] and
        // [2, 3] leave [2], which gives true.
        sites.retainAll(getSites(otherTechnicianId));
        return !sites.isEmpty();
    }

    /** Whether the user may see the site's data of the module: unrestricted, or one of his sites. */
    public boolean siteTechAccessibility(Long siteId, Long userId, String module) throws DataAccessException {
        // The site lookup runs only for restricted users, because the OR stops at the first true
        // operand.
        return !ServiceDeskUtil.getInstance().isRestrictedAccess(module, userId) || getSites(userId).contains(siteId);
    }

    /** The technician's sites (ids). */
    public Collection getAssociatedSites(Long technicianId) throws DataAccessException {
        return getSites(technicianId);
    }

    /** The technicians associated with the site, id to first name. */
    public Map<Long, String> getAssociatedTechNames(Long siteId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("TechnicianSite")); //NO I18N
        // This is an inner join, so a TechnicianSite row without a matching AaaUser row is dropped
        // from the result.
        sq.addJoin(new Join("TechnicianSite", "AaaUser", new String[] {"TECHNICIANID"}, new String[] {"USER_ID"}, Join.INNER_JOIN)); //NO I18N
        sq.addSelectColumn(Column.getColumn("TechnicianSite", "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaUser", "*")); //NO I18N
        sq.setCriteria(new Criteria(Column.getColumn("TechnicianSite", "SITEID"), siteId, 0)); //NO I18N
        DataObject dobj = DataAccess.get(sq);
        Map<Long, String> techs = new LinkedHashMap<>();
        for (Iterator it = dobj.getRows("TechnicianSite"); it.hasNext();) { //NO I18N
            Long techId = (Long) ((Row) it.next()).get("TECHNICIANID"); //NO I18N
            // The first name is looked up inside the fetched DataObject, so each technician costs
            // no extra query. The LinkedHashMap keeps the order of the rows, and a repeated
            // technician keeps one entry with the last name found.
            techs.put(techId, (String) dobj.getValue("AaaUser", "FIRST_NAME", new Criteria(Column.getColumn("AaaUser", "USER_ID"), techId, 0))); //NO I18N
        }
        return techs;
    }

    private List<Object> getSites(Long technicianId) throws DataAccessException {
        return DBUtilities.getInstance().getResultVector("TechnicianSite", new Criteria(Column.getColumn("TechnicianSite", "TECHNICIANID"), technicianId, 0), "SITEID"); //NO I18N
    }

    /** Whether the technician may work in the site (his access is not restricted, or it is one of his sites). */
    public Boolean siteTechAccessibility(Long siteId, Long techId) throws DataAccessException {
        // A null module is passed to the restriction check, and the primitive result is boxed into
        // Boolean.
        return siteTechAccessibility(siteId, techId, null);
    }

    /** The other technicians who share a site with the user (all other technicians when his access is not restricted). */
    public ArrayList getAllOtherTechsOfAssociatedSites(Long userId) throws DataAccessException {
        ArrayList techs = new ArrayList();
        // A null criteria reads every PortalTechnicians row. The contains check below drops
        // repeated ids and the user's own id.
        for (Iterator it = DataAccess.get("PortalTechnicians", null).getRows("PortalTechnicians"); it.hasNext();) { //NO I18N
            Long techId = (Long) ((Row) it.next()).get("USERID"); //NO I18N
            if (!techId.equals(userId) && !techs.contains(techId)
                    && (!ServiceDeskUtil.getInstance().isRestrictedAccess(null, userId) || isCommonSiteExistWithTechnicians(userId, techId))) {
                techs.add(techId);
            }
        }
        return techs;
    }

    /** Whether the current technician may act on the site's data. */
    public boolean siteTechAccessibility(Long siteId) throws DataAccessException {
        // The current user's id comes from ServiceDeskUtil, and a null module goes to the
        // restriction check.
        return siteTechAccessibility(siteId, ServiceDeskUtil.getInstance().getUserId(), null);
    }
}
