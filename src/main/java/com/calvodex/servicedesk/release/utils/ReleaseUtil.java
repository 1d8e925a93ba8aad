/*
 * Helpers for a release's role assignments and records. getRolesUserArray keeps the roles that
 * have users, and getRoleUserIdMapping turns such an array into role ids mapped to user ids, so
 * the two can be chained. The class also builds history rows and reads a release's site through
 * shared database utilities. One instance is reached through getInstance.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Column;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;

/**
 * The roles of a release: its "roles" are [{role: {id}, users: [{id}]}].
 */
public class ReleaseUtil {

    private static final ReleaseUtil INSTANCE = new ReleaseUtil();

    private ReleaseUtil() {
    }

    public static ReleaseUtil getInstance() {
        return INSTANCE;
    }

    /** The release's roles that have users. */
    public JSONArray getRolesUserArray(EntityBeanObject release) {
        JSONArray withUsers = new JSONArray();
        JSONArray roles = release.optJSONArray("roles"); //NO I18N
        // A release without a roles array gives an empty array, never null.
        for (int i = 0; roles != null && i < roles.length(); i++) {
            JSONArray users = roles.getJSONObject(i).optJSONArray("users"); //NO I18N
            // A role with no users key, or with an empty users list, is dropped. Kept roles keep
            // their original order.
            if (users != null && !users.isEmpty()) {
                withUsers.put(roles.getJSONObject(i));
            }
        }
        return withUsers;
    }

    /** Each role's id to the ids of its users (none for null roles). */
    public HashMap<Long, Set<Long>> getRoleUserIdMapping(JSONArray roles, APIRequest apiRequest) {
        HashMap<Long, Set<Long>> mapping = new HashMap<>();
        for (int i = 0; roles != null && i < roles.length(); i++) {
            JSONObject role = roles.getJSONObject(i);
            // computeIfAbsent merges roles that share an id into one set, and the set drops
            // repeated user ids. Example:
            // [{role:{id:7},users:[{id:1}]},{role:{id:7},users:[{id:1},{id:2}]}] gives {7=[1,2]}.
            // A role without users still gets an empty set, and a missing role object or id throws
            // JSONException.
            Set<Long> userIds = mapping.computeIfAbsent(role.getJSONObject("role").getLong("id"), k -> new HashSet<>()); //NO I18N
            JSONArray users = role.optJSONArray("users"); //NO I18N
            for (int j = 0; users != null && j < users.length(); j++) {
                userIds.add(users.getJSONObject(j).getLong("id")); //NO I18N
            }
        }
        return mapping;
    }

    /**
     * A new history row of the release (ReleaseHistory: HISTORYID, RELEASEID, the operation, its
     * operator and time); not yet written.
     */
    public Row createHistoryRow(Long releaseId, Long operatorId, String operation) {
        return ProblemAndChangeUtil.getInstance().createHistoryRow(releaseId, operatorId, operation, "Release"); //NO I18N
    }

    /** The release's site (ReleaseDetails.SITEID), or null. */
    public Long getSIteIdForRelease(Long releaseId) throws DataAccessException {
        // Reads SITEID from the row whose RELEASEID matches. The cast requires that column to hold
        // a Long.
        return (Long) DBUtilities.getInstance().getResultObject("ReleaseDetails", new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), releaseId, 0), "SITEID"); //NO I18N
    }
}
