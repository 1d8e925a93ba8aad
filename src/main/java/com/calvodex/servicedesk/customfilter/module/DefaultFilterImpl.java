/*
 * Base for the per-module filter permission rules. Subclasses decide isUserPermitted, the
 * default-filter checks and what counts as default. This class supplies the shared scope tests on
 * the filter JSON. Scope is read from "scope": PUBLIC always passes, while CLOSELY_SHARED walks
 * "shared_to" and matches the user directly or through the groups TechAutoAssignUtil gives for the
 * technician. Any failure during the sharing check is logged and treated as not in scope.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The rules of a module's filters (saved views of its list): who may create, change, delete and
 * see a filter; each module's implementation decides. A filter is given as the JSON of CustomFilterUtil.getFilterInfo, with shared_to
 * (the users and groups a closely shared filter is shared with: {"user": {"id"}} or
 * {"group": {"id"}}) and is_advanced_search (a search not saved as a view).
 */
public abstract class DefaultFilterImpl {

    private static final Logger LOGGER = Logger.getLogger(DefaultFilterImpl.class.getName());

    /**
     * The entity and module name are kept for subclasses; nothing in this class reads them.
     */
    protected final Entity entity;

    protected final String module;

    public DefaultFilterImpl(Entity entity, String module) {
        this.entity = entity;
        this.module = module;
    }

    /** Whether the user may do the operation with the filter (null: no filter in particular). */
    public abstract boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails);

    /** Whether the user may change the default filter. */
    protected abstract boolean canUpdateDefaultFilter(JSONObject filterDetails, Long userID);

    /** Whether the filter is one of the module's default filters. */
    protected abstract boolean isDefaultFilter(JSONObject filterDetails);

    /** Whether the filter is active (is_active, true when not given). */
    protected boolean isActiveFilter(JSONObject filterDetails) {
        // A filter JSON without is_active counts as active.
        return filterDetails.optBoolean("is_active", true); //NO I18N
    }

    /** Whether the filter is a search not saved as a view. */
    protected boolean isAdvancedSearch(JSONObject filterDetails) {
        // optBoolean gives false when the key is missing, so only an explicit true marks a search.
        return filterDetails.optBoolean("is_advanced_search"); //NO I18N
    }

    /**
     * Whether the filter is in the user's scope: a public filter, or a closely shared one shared
     * with the user.
     */
    protected boolean isFilterInUserScope(Long userID, JSONObject filterDetails) {
        // optInt gives 0 when scope is missing, which matches neither constant, so such a filter
        // is out of scope.
        int scope = filterDetails.optInt("scope"); //NO I18N
        try {
            // The || short-circuit means the sharing lookup runs only for a closely shared filter.
            // A public one never touches TechAutoAssignUtil.
            return scope == CustomFilterUtil.PUBLIC || (scope == CustomFilterUtil.CLOSELY_SHARED
                    && isViewSharedForUser(filterDetails.optString("internal_name"), filterDetails.optJSONArray("shared_to"), userID)); //NO I18N
        } catch (Exception ex) {
            // Any exception from the sharing check, including a null userID in the comparisons,
            // denies access instead of propagating.
            LOGGER.log(Level.INFO, "Sharing check failed", ex); //NO I18N
            return false;
        }
    }

    /**
     * Whether the view is shared with the user: sharedTo names the user, or a group the user is a
     * technician of.
     */
    protected boolean isViewSharedForUser(String internalName, JSONArray sharedTo, Long userID) throws Exception {
        // A null or empty shared_to array falls straight through to false.
        for (int i = 0; sharedTo != null && i < sharedTo.length(); i++) {
            JSONObject entry = sharedTo.getJSONObject(i);
            JSONObject user = entry.optJSONObject("user"); //NO I18N
            JSONObject group = entry.optJSONObject("group"); //NO I18N
            // optLong gives 0 for a missing id, so an entry without an id matches only a userID of
            // 0. The user test comes first, so a direct match skips the group lookup.
            if ((user != null && userID.equals(user.optLong("id"))) //NO I18N
                    || (group != null && TechAutoAssignUtil.getInstance().getQueueForTech(userID).contains(group.optLong("id")))) { //NO I18N
                return true;
            }
        }
        LOGGER.log(Level.FINE, "View {0} is not shared with user {1}", new Object[] {internalName, userID}); //NO I18N
        return false;
    }
}
