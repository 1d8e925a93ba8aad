/*
 * Creates or links requesters for the current help desk: addOrAssociateUserIntoInstance reuses a
 * user found by mail address or builds new rows through constructUserDO, which puts AaaUser,
 * SDUser, the rows of addMailAddress and the row of addPortalUser into one DataObject added in a
 * single call. The help desk comes from MDHThreadLocal, so these calls need the calling thread's
 * help desk to be set. The remaining methods are single lookups.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.Arrays;
import java.util.Collection;
import org.json.JSONObject;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;

public class UserAPIUtil {

    private static final UserAPIUtil INSTANCE = new UserAPIUtil();

    public static UserAPIUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the technician is an AI agent (SDUser.ISAIAGENT). */
    public boolean isAIAgentTech(Long techId) throws DataAccessException {
        // Only a stored TRUE counts; a missing user or a null column gives false.
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), techId, 0), "ISAIAGENT")); //NO I18N
    }

    /** The fields of a user the API gives out. */
    public Collection<String> getAllowedAPIKeys() {
        // The list is fixed, and Arrays.asList makes it fixed-size, so adding to it throws.
        return Arrays.asList("id", "name", "email_id", "phone", "mobile", "department", "site", "is_technician", "is_vipuser"); //NO I18N
    }

    /**
     * Makes a requester of the current help desk from {"name", "email_id"} and returns the user's
     * id: a new user (AaaUser, SDUser, AaaContactInfo and a PortalUsers row), or, when
     * associateExisting and a user has the mail address, that user (given a PortalUsers row when
     * not yet a user of the help desk). Null when neither name nor address is given.
     */
    public Long addOrAssociateUserIntoInstance(JSONObject user, boolean associateExisting) throws Exception {
        String email = user.optString("email_id", null); //NO I18N
        // A blank name falls back to email_id, so an address alone names the user; with neither,
        // nothing is created.
        String name = user.optString("name", "").trim().isEmpty() ? email : user.optString("name"); //NO I18N
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        // The lookup by address runs only with associateExisting and an address; otherwise a new
        // user is made even if the address is already in use.
        Long userId = associateExisting && email != null ? ServiceDeskUtil.getInstance().getUserIdForMail(email) : null;
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        if (userId == null) {
            // USER_ID is read from the DataObject that add returns, not from the unsaved rows.
            dobj = DataAccessUtil.getInstance().add(constructUserDO(name.trim(), email));
            return (Long) dobj.getFirstValue("AaaUser", "USER_ID"); //NO I18N
        }
        // A user already on this help desk gets nothing written; otherwise only a PortalUsers row
        // is added to the empty DataObject.
        if (!MDHUsers.getInstance().isPortalUser(userId)) {
            addPortalUser(dobj, userId);
            DataAccessUtil.getInstance().add(dobj);
        }
        return userId;
    }

    /**
     * The rows of a new user of the current help desk, not yet added: AaaUser, SDUser, his mail
     * address when given (AaaContactInfo) and a PortalUsers row.
     */
    public DataObject constructUserDO(String name, String email) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row aaaUser = new Row("AaaUser"); //NO I18N
        aaaUser.set("FIRST_NAME", name); //NO I18N
        aaaUser.set("CREATEDTIME", System.currentTimeMillis()); //NO I18N
        dobj.addRow(aaaUser);
        Row sdUser = new Row("SDUser"); //NO I18N
        // SDUser, AaaUserContactInfo and PortalUsers take the USER_ID value of the unsaved AaaUser
        // row, so every row of the single add refers to the same user.
        sdUser.set("USERID", aaaUser.get("USER_ID")); //NO I18N
        sdUser.set("FIRSTNAME", name); //NO I18N
        dobj.addRow(sdUser);
        addMailAddress(dobj, aaaUser.get("USER_ID"), email); //NO I18N
        addPortalUser(dobj, aaaUser.get("USER_ID")); //NO I18N
        return dobj;
    }

    /** Adds the rows of the user's mail address (when given) to the DataObject. */
    public void addMailAddress(DataObject dobj, Object userId, String email) throws Exception {
        // A null address adds no rows; any other address is added trimmed, together with the row
        // that links it to the user.
        if (email != null) {
            Row contact = new Row("AaaContactInfo"); //NO I18N
            contact.set("EMAILID", email.trim()); //NO I18N
            dobj.addRow(contact);
            Row link = new Row("AaaUserContactInfo"); //NO I18N
            link.set("USER_ID", userId); //NO I18N
            link.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID")); //NO I18N
            dobj.addRow(link);
        }
    }

    private static void addPortalUser(DataObject dobj, Object userId) throws Exception {
        Row portalUser = new Row("PortalUsers"); //NO I18N
        portalUser.set("USERID", userId); //NO I18N
        // The help desk is whatever MDHThreadLocal holds for the calling thread.
        portalUser.set("HELPDESKID", MDHThreadLocal.getHelpdesk()); //NO I18N
        dobj.addRow(portalUser);
    }

    /**
     * Whether the users of the service provider's own organization may be requesters (contacts):
     * GlobalConfig RequesterFeatures / OrganizationUserAsContact "true".
     */
    public boolean isOrganizationUserAsContact() throws Exception {
        return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "OrganizationUserAsContact"); //NO I18N
    }
}
