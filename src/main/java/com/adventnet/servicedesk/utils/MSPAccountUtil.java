/*
 * Looks up customer accounts in the database: the account of a user or a site, the provider's own
 * organization, an account's name, and whether the current user may work in an account. Each
 * lookup builds one Criteria and hands it to DBUtilities or DataAccessUtil, so the class holds no
 * state beyond its one shared instance. getSiteHashWithAccountName chains the site and name
 * lookups for each entry to relabel a site map.
 */
package com.adventnet.servicedesk.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;

/**
 * Customer accounts: an account is the AccountDefinition row of an organization; its users are
 * AccountUsers rows. The provider's own organization is the account marked ISMSPORG.
 */
public class MSPAccountUtil {

    /**
     * Created when the class loads; with the private constructor this is the only instance,
     * reached through getInstance.
     */
    private static final MSPAccountUtil INSTANCE = new MSPAccountUtil();

    private MSPAccountUtil() {
    }

    public static MSPAccountUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The account of the user (its organization id), or null when the user belongs to none.
     */
    public Long getRequesterAccount(Long userId) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("AccountUsers", "USERID"), userId, 0); //NO I18N
        return (Long) DBUtilities.getInstance().getResultObject("AccountUsers", crit, "ORG_ID"); //NO I18N
    }

    /**
     * Whether the current user may work in the account: an administrator in any account that
     * exists, any other user in the accounts they belong to.
     */
    public boolean isUserAuthorizedForAccount(String accId) {
        Long orgId;
        try {
            // Long.valueOf throws NumberFormatException for a null, empty or non-numeric id, so
            // "12a" or " 12" (parseLong does not trim) gives false rather than an error.
            orgId = Long.valueOf(accId);
        } catch (NumberFormatException ex) {
            return false;
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        if (userId == null) {
            return false;
        }
        try {
            // The administrator test comes first, and that role needs only the account to exist;
            // its AccountUsers rows are never read.
            if (sdUtil.isUserContainsRole("SDAdmin")) { //NO I18N
                Criteria account = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), orgId, 0); //NO I18N
                return !DataAccessUtil.getInstance().get("AccountDefinition", account).isEmpty(); //NO I18N
            }
            // The user and the organization must match on the same AccountUsers row, so membership
            // in some other account does not count.
            Criteria member = new Criteria(Column.getColumn("AccountUsers", "USERID"), userId, 0) //NO I18N
                    .and(new Criteria(Column.getColumn("AccountUsers", "ORG_ID"), orgId, 0)); //NO I18N
            return !DataAccessUtil.getInstance().get("AccountUsers", member).isEmpty(); //NO I18N
        } catch (DataAccessException ex) {
            // The method declares no checked exception, so a database failure surfaces unchecked
            // instead of being read as a refusal.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The provider's own organization id, or null when no account is marked as it.
     */
    public Long getMSPOrganization() throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("AccountDefinition", "ISMSPORG"), Boolean.TRUE, 0); //NO I18N
        return (Long) DBUtilities.getInstance().getResultObject("AccountDefinition", crit, "ORG_ID"); //NO I18N
    }

    /** The account the site belongs to (AccountSiteMapping), or null. */
    public Long getAccountForSite(Long siteId) throws DataAccessException {
        return (Long) DBUtilities.getInstance().getResultObject("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteId, 0), "ACCOUNTID"); //NO I18N
    }

    /** The account's name (its organization's), or null. */
    public String getAccountName(Long accountId) throws DataAccessException {
        return ServiceDeskUtil.getInstance().getSiteName(accountId);
    }

    /** The sites (id to name) with each name prefixed by its account's name ("Account - Site") when it belongs to one. */
    public Map getSiteHashWithAccountName(Map sites) throws DataAccessException {
        Map named = new LinkedHashMap();
        for (Object o : sites.entrySet()) {
            Map.Entry site = (Map.Entry) o;
            // A key that is not a Long gets no account and keeps its name; each Long key costs one
            // site lookup, plus one name lookup when an account is found.
            Long account = site.getKey() instanceof Long ? getAccountForSite((Long) site.getKey()) : null;
            // For example site 5 named "Main" in an account named "North" becomes "North - Main";
            // a site with no account keeps "Main".
            named.put(site.getKey(), account == null ? site.getValue() : getAccountName(account) + " - " + site.getValue()); //NO I18N
        }
        return named;
    }
}
