package com.adventnet.servicedesk.utils;

import com.calvodex.servicedesk.common.util.CommonUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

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
        return !BILLING_FIELDS.contains(field) || CommonUtil.getInstance().isAllowedToViewCostPerHour();
    }
}
