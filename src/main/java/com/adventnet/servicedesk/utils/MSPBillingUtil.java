/*
 * Decides which billed amounts the current user may see, and supplies the worklog API's hooks for
 * the edition. History fields listed in BILLING_FIELDS are shown only when CommonUtil allows
 * viewing costs; every other field passes. Of the hooks, only the role check decides anything; the
 * others leave the criteria, metainfo and DataObjects as they receive them.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The billing of the managed-service-provider edition: which billed amounts a user may see.
 */
public class MSPBillingUtil {

    private static final MSPBillingUtil INSTANCE = new MSPBillingUtil();

    /** The history fields that hold billed amounts. */
    private static final Set<String> BILLING_FIELDS = new HashSet<>(Arrays.asList("AdditionalCost", "total_cost", "owner_cost")); //NO I18N

    public static MSPBillingUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the current user may see this field of a history entry: a field that holds a
     * billed amount only when the user may see the costs.
     */
    public boolean hasBillingFieldsPermissionForHistoryView(String operation, String field) {
        // For example "total_cost" is hidden from a user without cost permission, while "status"
        // is always shown.
        return !BILLING_FIELDS.contains(field) || CommonUtil.getInstance().isAllowedToViewCostPerHour();
    }

    /*
     * The hooks of the worklog API for the accounts of the edition. This program bills no
     * account: the worklog's own rules stand.
     */

    /** Whether the caller has one of the defined roles (any when none are defined). */
    public boolean handleIsAuthorizedForMSP(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) {
        // The null test sits in the loop condition, so a null array ends the loop before length()
        // is called; the first role the user holds returns true.
        for (int i = 0; definedRoles != null && i < definedRoles.length(); i++) {
            if (ServiceDeskUtil.getInstance().isUserContainsRole(definedRoles.getString(i))) {
                return true;
            }
        }
        // Reached only when no listed role matched: a null or empty list lets everyone in, and a
        // non-empty list refuses.
        return definedRoles == null || definedRoles.length() == 0;
    }

    /** The criteria of the allowed values, unchanged: accounts narrow none. */
    public Criteria handleReferEntityCriteriaForMSP(Criteria criteria, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData,
            Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) {
        return criteria;
    }

    /** Adds no billing field to the metainfo. */
    public void handleMetaInfoForMSP(APIRequest apiRequest, JSONObject metaInfo) {
    }

    /** Adds no billing row to a new worklog. */
    public void handleConvertToDOForMSP(APIRequest apiRequest, DataObject dobj) {
    }

    /** Changes no billing row of an edited worklog. */
    public void handleUpdateDOForEditForMSP(APIRequest apiRequest, DataObject dobj) {
    }
}
