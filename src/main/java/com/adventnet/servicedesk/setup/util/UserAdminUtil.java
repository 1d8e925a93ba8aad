/*
 * Edits a user's records for the admin pages and checks the technicians named in API input.
 * getUserDOForUpdate loads the user's joined rows and puts in the form's name and mail address.
 * The role, site and group methods replace link rows by deleting the user's old rows before adding
 * the form's, and setTechnicianKeyInfo adds a key only once. The API checks resolve a technician
 * from an id, mail address or name, then require the technician role and, when a site is given,
 * access to that site.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * The users' admin: a technician's roles, sites, groups and key, and the checks of a technician
 * given to the API.
 */
public class UserAdminUtil {

    private static final UserAdminUtil INSTANCE = new UserAdminUtil();

    public static UserAdminUtil getInstance() {
        return INSTANCE;
    }

    /** The user tables read for an edit, joined on the user's id. */
    private static final String[][] USER_EDIT_JOINS = {{"SDUser", "USERID"}, {"AaaLogin", "USER_ID"}, {"UserManager", "USERID"}, {"AaaUserContactInfo", "USER_ID"}}; //NO I18N

    /**
     * The rows of the form's user (AaaUser, SDUser, his login, manager role and mail address) with
     * the form's name and mail address put in, to be updated.
     */
    public DataObject getUserDOForUpdate(RequesterDefForm form) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaUser", "*")); //NO I18N
        for (String[] join : USER_EDIT_JOINS) {
            // Left joins keep the AaaUser row even when the user lacks an SDUser, login, manager
            // or contact row.
            sq.addJoin(new Join("AaaUser", join[0], new String[] {"USER_ID"}, new String[] {join[1]}, Join.LEFT_JOIN)); //NO I18N
            sq.addSelectColumn(Column.getColumn(join[0], "*")); //NO I18N
        }
        sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.LEFT_JOIN)); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*")); //NO I18N
        // The form's userID must be numeric; null or other text throws NumberFormatException
        // before any query runs.
        sq.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), Long.valueOf(form.getUserID()), 0)); //NO I18N
        DataObject userDO = DataAccessUtil.getInstance().get(sq);
        // Changes are only marked on the DataObject; nothing is stored until the caller updates
        // it.
        setValue(userDO, userDO.getRow("AaaUser"), "FIRST_NAME", form.getFullName()); //NO I18N
        setValue(userDO, userDO.getRow("SDUser"), "FIRSTNAME", form.getFullName()); //NO I18N
        // Only an existing contact row has its address overwritten; otherwise a new address is
        // added through UserAPIUtil.
        if (userDO.containsTable("AaaContactInfo")) { //NO I18N
            setValue(userDO, userDO.getRow("AaaContactInfo"), "EMAILID", form.getEmail()); //NO I18N
        } else {
            UserAPIUtil.getInstance().addMailAddress(userDO, userDO.getFirstValue("AaaUser", "USER_ID"), form.getEmail()); //NO I18N
        }
        return userDO;
    }

    private static void setValue(DataObject userDO, Row row, String column, Object value) throws DataAccessException {
        // A row missing from the query result, or a null form value, leaves the stored value
        // alone, so a null name never erases a stored name.
        if (row != null && value != null) {
            row.set(column, value);
            // updateRow marks the row as changed so that a later update of the DataObject writes
            // it.
            userDO.updateRow(row);
        }
    }

    /** Gives the account of the user's login (AaaAccount in the DataObject) the roles of the technician form; returns the DataObject. */
    public DataObject addUserRoleDetails(RequesterDefForm form, String userType, DataObject userDO) throws DataAccessException {
        // Requester forms, and DataObjects without an account row, pass through unchanged.
        if (form instanceof TechnicianDefForm && userDO.containsTable("AaaAccount")) { //NO I18N
            setRoles((Long) userDO.getFirstValue("AaaAccount", "ACCOUNT_ID"), ((TechnicianDefForm) form).getAssignedRoles()); //NO I18N
        }
        return userDO;
    }

    /** Replaces the account's roles (of the user's login) by those of the technician form, when it names any. */
    public void updateUserRoleDetails(RequesterDefForm form, String userType, DataObject userDO, boolean addDefaultSiteRoles) throws DataAccessException {
        // A null roles array leaves the account's roles alone, while an empty array deletes them
        // all and adds none.
        if (form instanceof TechnicianDefForm && ((TechnicianDefForm) form).getAssignedRoles() != null) {
            Object loginId = userDO.getFirstValue("AaaLogin", "LOGIN_ID"); //NO I18N
            // The account is looked up from the login in the database rather than taken from
            // userDO, which need not hold AaaAccount.
            Long accountId = (Long) DBUtilities.getInstance().getResultObject("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, 0), "ACCOUNT_ID"); //NO I18N
            // Old roles are deleted before the new ones are added, so a role kept on the form is
            // not added twice.
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountId, 0)); //NO I18N
            setRoles(accountId, ((TechnicianDefForm) form).getAssignedRoles());
        }
    }

    private void setRoles(Long accountId, String[] roleIds) throws DataAccessException {
        DataObject roles = DataAccessUtil.getInstance().constructDataObject();
        // Example: {"3", "", "null"} adds one SDAuthorizedRole row with ROLE_ID 3; the blank and
        // "null" entries are skipped.
        for (String roleId : roleIds == null ? new String[0] : roleIds) {
            if (!roleId.isEmpty() && !"null".equals(roleId)) { //NO I18N
                Row row = new Row("SDAuthorizedRole"); //NO I18N
                row.set("ACCOUNT_ID", accountId); //NO I18N
                row.set("ROLE_ID", Long.valueOf(roleId)); //NO I18N
                roles.addRow(row);
            }
        }
        // All the role rows go in one add call.
        DataAccessUtil.getInstance().add(roles);
    }

    /** Gives the login a technician key (TechnicianKey row) when it has none. */
    public void setTechnicianKeyInfo(RequesterDefForm form, Long loginId) throws DataAccessException {
        DataObject keys = DataAccessUtil.getInstance().get("TechnicianKey", new Criteria(Column.getColumn("TechnicianKey", "LOGIN_ID"), loginId, 0)); //NO I18N
        // An existing key is kept, so calling this again for the same login never changes it.
        if (keys.isEmpty()) {
            Row row = new Row("TechnicianKey"); //NO I18N
            row.set("LOGIN_ID", loginId); //NO I18N
            row.set("TECHNICIAN_KEY", UUID.randomUUID().toString().toUpperCase()); //NO I18N
            keys.addRow(row);
            DataAccessUtil.getInstance().add(keys);
        }
    }

    /** Replaces the technician's sites (TechnicianSite rows) by those of the form. */
    public void updateUserSiteDetails(RequesterDefForm form, DataObject userDO) throws DataAccessException {
        // There is no null guard here: a null associatedSites clears all of the technician's
        // sites, whereas groups are left alone on null.
        replaceLinks("TechnicianSite", "SITEID", (Long) userDO.getFirstValue("AaaUser", "USER_ID"), form.getAssociatedSites()); //NO I18N
    }

    /** Replaces the technician's groups (Queue_Technician rows) by those of the technician form, when it names any. */
    public void updateUserGroupDetails(RequesterDefForm form, DataObject userDO) throws DataAccessException {
        if (form instanceof TechnicianDefForm && ((TechnicianDefForm) form).getAssociatedGroups() != null) {
            replaceLinks("Queue_Technician", "QUEUEID", (Long) userDO.getFirstValue("AaaUser", "USER_ID"), ((TechnicianDefForm) form).getAssociatedGroups()); //NO I18N
        }
    }

    private void replaceLinks(String table, String column, Long technicianId, String[] ids) throws DataAccessException {
        // Every link of the technician in the table is deleted first and the given ids are then
        // added, so the result is exactly the form's list.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(table, "TECHNICIANID"), technicianId, 0)); //NO I18N
        DataObject links = DataAccessUtil.getInstance().constructDataObject();
        for (String id : ids == null ? new String[0] : ids) {
            // Null, blank and "null" entries are skipped; any other non-numeric entry throws
            // NumberFormatException after the delete has already run.
            if (id != null && !id.isEmpty() && !"null".equals(id)) { //NO I18N
                Row row = new Row(table);
                row.set("TECHNICIANID", technicianId); //NO I18N
                row.set(column, Long.valueOf(id));
                links.addRow(row);
            }
        }
        DataAccessUtil.getInstance().add(links);
    }

    /**
     * The technician given to the API ({id}, {email_id} or {name}) when he may work on the site's
     * records (of any site for a null site); the current technician passes as he is. Null otherwise.
     */
    public Long validateAndGetTechIdForAPI(JSONObject techJSON, Long siteId, Long currentTechId) throws Exception {
        Long techId = getTechId(techJSON);
        // The caller's own id passes without the technician and site checks.
        if (techId != null && techId.equals(currentTechId)) {
            return currentTechId;
        }
        return validateAndGetTechIdForWorkOrderAPI(techJSON, siteId);
    }

    /** The technician given to the API when he may work on the site's records (of any site for a null site), else null. */
    public Long validateAndGetTechIdForWorkOrderAPI(JSONObject techJSON, Long siteId) throws Exception {
        Long techId = getTechId(techJSON);
        // A technician who cannot be resolved, or a user who is not a technician, gives null.
        if (techId == null || !ServiceDeskUtil.getInstance().isTechnicianCheck(techId)) {
            return null;
        }
        // With no site any technician passes; otherwise the technician's access to that site
        // decides.
        return siteId == null || TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId, techId, null) ? techId : null;
    }

    private Long getTechId(JSONObject techJSON) throws DataAccessException {
        // Keys are tried in the order id, email_id, name, so {"id":5,"name":"x"} gives 5 and the
        // name is ignored.
        if (techJSON.has("id")) { //NO I18N
            // An id that is not a number reads as -1 and gives null, as does an id of -1 itself.
            return techJSON.optLong("id", -1L) == -1L ? null : techJSON.optLong("id"); //NO I18N
        }
        if (techJSON.has("email_id")) { //NO I18N
            return ServiceDeskUtil.getInstance().getUserIdForMail(techJSON.getString("email_id")); //NO I18N
        }
        // JSON with none of the three keys gives null.
        return techJSON.has("name") ? ServiceDeskUtil.getInstance().getUserIdForName(techJSON.getString("name")) : null; //NO I18N
    }

    /** The name with the account-manager icon when the user is an account manager (has the SDAccountManager role). */
    public String getAccMgrNameWithIcon(String userName, Long userId) throws DataAccessException {
        // The icon is plain concatenation: the name followed by a span element that carries the
        // icon class.
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId) //NO I18N
                ? userName + "<span title=\"Account manager\" class=\"acc-manager-icon\"></span>" : userName; //NO I18N
    }

    /** The name with the VIP icon for a VIP user. */
    public String getRequesterNameWithVIPIcon(String userName, Boolean isVIPUser) {
        // Boolean.TRUE.equals treats a null flag as not VIP.
        return Boolean.TRUE.equals(isVIPUser) ? userName + "<span title=\"VIP user\" class=\"vip-requester\"></span>" : userName; //NO I18N
    }

    /** Whether the user is a technician. */
    public boolean isTechnician(Long userId) throws DataAccessException {
        return ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
    }

    /** The id of the "all technicians" choice among the users a record can be shared with. */
    public static final Long ALL_TECH_ID = -1L;

    /** The id of the user of the login name in the domain (any domain for null), or null. */
    public Long getUserIdForUserDomainNames(String loginName, String domainName) throws DataAccessException {
        // The domain condition is added only when a domain is given, so a null domain matches the
        // login name in every domain.
        Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0, false); //NO I18N
        if (domainName != null) {
            crit = crit.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false)); //NO I18N
        }
        return (Long) DBUtilities.getInstance().getResultObject("AaaLogin", crit, "USER_ID"); //NO I18N
    }

    /** Adds the VIP icon to the cell's value when the row's user (USER_ID) is a VIP user. */
    public void setVIPIconWithName(TransformerContext context) throws DataAccessException {
        Object userId = context.getAssociatedPropertyValue("USER_ID"); //NO I18N
        // Without a USER_ID no lookup runs and the name is left without the icon.
        Object vip = userId == null ? null : DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0), "ISVIPUSER"); //NO I18N
        HashMap attributes = context.getRenderedAttributes();
        // The new value is written back into the map returned by getRenderedAttributes.
        attributes.put("VALUE", getRequesterNameWithVIPIcon(String.valueOf(attributes.get("VALUE")), (Boolean) vip)); //NO I18N
    }

    /**
     * Whether one of the addresses (trimmed, in any case) is a mail address of the requester
     * (any of the requester's AaaContactInfo rows).
     */
    public Boolean checkSecondaryReqEmail(Long requesterId, String[] mails) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUserContactInfo")); //NO I18N
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*")); //NO I18N
        sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN)); //NO I18N
        Criteria crit = null;
        for (String mail : mails) {
            if (mail != null && !mail.trim().isEmpty()) {
                Criteria one = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), mail.trim(), 0, false); //NO I18N
                crit = crit == null ? one : crit.or(one);
            }
        }
        // With no requester or no usable address the method answers FALSE without querying.
        if (requesterId == null || crit == null) {
            return Boolean.FALSE;
        }
        // The inner join and the USER_ID condition limit matches to contact rows linked to this
        // requester.
        sq.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), requesterId, 0).and(crit)); //NO I18N
        return !DataAccessUtil.getInstance().get(sq).isEmpty();
    }
}
