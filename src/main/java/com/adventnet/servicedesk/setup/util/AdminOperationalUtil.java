/*
 * Finds which site a site borrows module settings from, and keeps the holiday copies of borrowing
 * sites in step with their source site. Borrowing is stored as SiteConfigSettings rows and read
 * through SiteUtil.getSitesForConfig with configuration 2. addConfigToReferedSites copies new
 * holidays out, updateReferredSitesSettings rewrites the copies after an edit, and
 * deleteReferingSiteConfigs removes them. Every write goes through DataAccessUtil as one batch per
 * call.
 */
package com.adventnet.servicedesk.setup.util;

import java.util.ArrayList;
import java.util.Iterator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Admin settings of the sites. A site may use another site's settings of a module (holidays are
 * module 2, groups 4): a SiteConfigSettings row (SITEID, CONFIGID, SETTINGDETAIL "refer",
 * REFER_TO_SITE_ID) says which.
 */
public class AdminOperationalUtil {

    /**
     * One shared instance; the class keeps no fields, so concurrent callers share nothing but the
     * database.
     */
    private static final AdminOperationalUtil INSTANCE = new AdminOperationalUtil();

    public static AdminOperationalUtil getInstance() {
        return INSTANCE;
    }

    /** The site whose settings of the module this site uses; the site itself when it refers to none. */
    public Long getReferedSiteID(Long siteId, int module) throws DataAccessException {
        // A null site returns null at once, with no query.
        if (siteId == null) {
            return null;
        }
        Criteria crit = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, 0) //NO I18N
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), module, 0)) //NO I18N
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", 0)); //NO I18N
        Long referred = (Long) DBUtilities.getInstance().getResultObject("SiteConfigSettings", crit, "REFER_TO_SITE_ID"); //NO I18N
        // Example: site 5 with a "refer" row pointing at 3 for the module gives 3; with no such
        // row it gives 5 itself.
        return referred != null ? referred : siteId;
    }

    /** The holidays (HolidayDefinition rows) that meet the criteria, of the site when one is given. */
    public DataObject getHolidayDefDO(Object siteId, Criteria criteria) throws DataAccessException {
        // With no site the caller's criteria are used alone; otherwise they are ANDed behind a
        // SITEID match.
        Criteria crit = siteId == null ? criteria : new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), siteId, 0).and(criteria); //NO I18N
        return DataAccessUtil.getInstance().get("HolidayDefinition", crit); //NO I18N
    }

    /**
     * Gives each site that uses another site's holidays ("Holidays", setting 2) a copy of that
     * site's holidays among the given ones, unless the site already has a holiday that meets the
     * criteria (the date).
     */
    public void addConfigToReferedSites(DataObject configDO, String configName, Criteria criteria) throws DataAccessException {
        // Copies from every holiday are gathered into one DataObject and added in a single call at
        // the end.
        DataObject copies = DataAccessUtil.getInstance().constructDataObject();
        for (Iterator it = configDO.getRows("HolidayDefinition"); it.hasNext();) { //NO I18N
            Row holiday = (Row) it.next();
            for (Object site : getReferringSites((Long) holiday.get("SITEID"))) { //NO I18N
                // The same criteria are checked for each referring site, so a site that already
                // has a matching holiday is skipped and gets no duplicate.
                if (getHolidayDefDO(site, criteria).isEmpty()) {
                    Row copy = new Row("HolidayDefinition"); //NO I18N
                    // Only date, description and recurrence are copied; the copy's SITEID is then
                    // set to the referring site.
                    for (String col : new String[] {"HOLIDAYDATE", "DESCRIPTION", "ISRECURRING"}) { //NO I18N
                        copy.set(col, holiday.get(col));
                    }
                    copy.set("SITEID", site); //NO I18N
                    copies.addRow(copy);
                }
            }
        }
        DataAccessUtil.getInstance().add(copies);
    }

    /**
     * Carries an edited holiday (found by the first criteria) over to the copies of the sites that
     * use its site's holidays: their holidays that meet the second criteria (its old date).
     */
    public void updateReferredSitesSettings(DataObject oldDO, String configName, Criteria byId, Criteria byOldDate, Object extra) throws DataAccessException {
        Row edited = DataAccessUtil.getInstance().get("HolidayDefinition", byId).getRow("HolidayDefinition"); //NO I18N
        // Referring sites are found from the old row's SITEID, the site that owns the edited
        // holiday.
        ArrayList sites = getReferringSites((Long) oldDO.getFirstValue("HolidayDefinition", "SITEID")); //NO I18N
        // Nothing is written when the edited holiday is no longer found or when no site borrows
        // its holidays.
        if (edited == null || sites.isEmpty()) {
            return;
        }
        // Copies are matched by the old values in byOldDate plus a SITEID among the referring
        // sites, so copies whose date no longer matches are left alone.
        DataObject copies = getHolidayDefDO(null, byOldDate.and(new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), sites.toArray(), 8))); //NO I18N
        for (Iterator it = copies.getRows("HolidayDefinition"); it.hasNext();) { //NO I18N
            Row copy = (Row) it.next();
            for (String col : new String[] {"HOLIDAYDATE", "DESCRIPTION", "ISRECURRING"}) { //NO I18N
                copy.set(col, edited.get(col));
            }
            // Each row is marked updated so that the single update call at the end writes all of
            // them.
            copies.updateRow(copy);
        }
        DataAccessUtil.getInstance().update(copies);
    }

    /** Deletes the holidays that meet the criteria (a date) of the sites that use the holidays of no site. */
    public void deleteReferingSiteConfigs(Criteria criteria, String configName) throws DataAccessException {
        // Passing null asks getSitesForConfig for the rows whose REFER_TO_SITE_ID is matched
        // against null.
        ArrayList sites = getReferringSites(null);
        if (!sites.isEmpty()) {
            // Skipped when no site is found, so no delete runs at all.
            DataAccessUtil.getInstance().delete(criteria.and(new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), sites.toArray(), 8))); //NO I18N
        }
    }


    /** The sites that use the holidays (setting 2) of the site (of no site for null). */
    private ArrayList getReferringSites(Long referredSite) throws DataAccessException {
        return SiteUtil.getInstance().getSitesForConfig(2, "refer", referredSite); //NO I18N
    }
}
