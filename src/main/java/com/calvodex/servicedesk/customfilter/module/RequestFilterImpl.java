/*
 * Decides whether a user may create, update, delete, view or list request filters, and rewrites
 * request filter criteria before they are used. isUserPermitted first requires the ViewRequests
 * role and an enabled Requests module, then branches on the operation, with UPDATE_FILTER falling
 * through to the DELETE_FILTER rules and SHOW_ALL falling through to the VIEW_FILTER rules. The
 * static helpers pass date-field criteria through CustomFilterUtil with per-field tables, and
 * expand flow-instance waiting criteria into forked-statement children. They also append a
 * created-time lower bound for users who are not privileged. Whether that bound applies at all
 * comes from a global config switch read once when the class loads.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestFilterImpl extends DefaultFilterImpl {
    private static final Logger LOGGER = Logger.getLogger(RequestFilterImpl.class.getName());
    /**
     * Read once at class load; LOGGER must be declared above because static fields initialise in
     * textual order and isListViewFilterFixEnabled logs through it. When this is FALSE,
     * isPrivilegedUser treats every user as privileged, so no created-time bound is ever added.
     */
    private static final Boolean IS_LIST_VIEW_FILTER_FIX_ENABLED = isListViewFilterFixEnabled();
    private static final WFLogger WF_LOGGER = WFLogger.getLogger(RequestFilterImpl.class.getSimpleName());
    /**
     * Per-field values handed to CustomFilterUtil.modifyDateFieldCriteria as the empty-value
     * table: -1 for the two due-by fields and 0 for the other six.
     */
    private static final HashMap<String, Long> DATE_FIELD_EMPTY_VALUES_MAP = new HashMap();
    /**
     * Field names handed to modifyDateFieldCriteria as the time-difference list, alongside
     * DATE_FIELD_EMPTY_VALUES_MAP.
     */
    private static final ArrayList<String> TIME_DIFF_TYPE_FIELDS = new ArrayList();
    
    static {
        DATE_FIELD_EMPTY_VALUES_MAP.put("due_by_time", -1L);
        DATE_FIELD_EMPTY_VALUES_MAP.put("first_response_due_by_time", -1L);
        DATE_FIELD_EMPTY_VALUES_MAP.put("completed_time", 0L);
        DATE_FIELD_EMPTY_VALUES_MAP.put("resolved_time", 0L);
        DATE_FIELD_EMPTY_VALUES_MAP.put("responded_time", 0L);
        DATE_FIELD_EMPTY_VALUES_MAP.put("last_updated_time", 0L);
        DATE_FIELD_EMPTY_VALUES_MAP.put("ola_due_by_time", 0L);
        DATE_FIELD_EMPTY_VALUES_MAP.put("cancel_requested_time", 0L);
        TIME_DIFF_TYPE_FIELDS.add("time_elapsed");
        TIME_DIFF_TYPE_FIELDS.add("onhold_time");
        TIME_DIFF_TYPE_FIELDS.add("age_after_sla_response_violation");
        TIME_DIFF_TYPE_FIELDS.add("age_after_violation");
        TIME_DIFF_TYPE_FIELDS.add("total_unassigned_time");
    }

    public RequestFilterImpl(Entity entity, String module) {
        super(entity, module);
    }

    /**
     * userID is not used; the one-argument SDAdmin role check is made instead, and any exception
     * from it yields false.
     */
    protected boolean canCreatePublicFilter(Long userID) {
        boolean isAllowed = false;
        try {
            isAllowed = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "Exception occurred when check for authorization--->" + ex);
        }
        return isAllowed;
    }
    
    @Override
    public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails) {
        // Starts false so that every early return, and every operation the switch does not list,
        // denies access.
        boolean isAuthorized = false;
        // Gate for all operations: a user without ViewRequests, or a disabled Requests module, is
        // denied before the switch, and a failed check also denies.
        try {
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests",userID) 
                    || !ServiceDeskUtil.getInstance().isModuleEnabled("Requests")) {
                return isAuthorized;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception occurred when check for Module permission and 'ViewRequests' Role --->" + ex);
            return isAuthorized;
        }
        switch (operation) {
            case CREATE_PUBLIC_FILTER:
            case CREATE_CLOSELY_SHARED_FILTER:
                isAuthorized = canCreatePublicFilter(userID);
                break;
            case ADD_FILTER:
                isAuthorized = isTechnician(userID);
                break;
            // A default filter is decided by canUpdateDefaultFilter; any other filter has no break
            // here and falls into the DELETE_FILTER rules.
            case UPDATE_FILTER:
                if (isDefaultFilter(filterDetails)) {
                    isAuthorized = canUpdateDefaultFilter(filterDetails, userID);
                    break;
                }
                
            case DELETE_FILTER:
                isAuthorized = false;
                // Default filters are never deletable; the owner may delete their own, and a
                // public or closely shared filter may be deleted by anyone passing
                // canCreatePublicFilter.
                boolean isPublicOrShared = (filterDetails.optInt("scope") == CustomFilterUtil.PUBLIC) || (filterDetails.optInt("scope") == CustomFilterUtil.CLOSELY_SHARED);
                if (!isDefaultFilter(filterDetails) && (isOwnFilter(userID, filterDetails) || (isPublicOrShared && canCreatePublicFilter(userID))) ) {
                    isAuthorized = true;
                }
                break;
            // Listing hides UNAPPROVED on MSP or SCP setups and hides inactive filters, then falls
            // through to the same checks as VIEW_FILTER.
            case SHOW_ALL:
                String filterName = filterDetails.getString("name"); 
                if (ServiceDeskUtil.isMSPOrSCP() && "UNAPPROVED".equals(filterName)) {
                    return false;
                }
                if (!isActiveFilter(filterDetails)) {
                    return false;
                }
            case VIEW_FILTER:
                // With no filter details the view is allowed outright.
                if (filterDetails != null) {               
                    // An advanced-search filter breaks out with isAuthorized still false, so it is
                    // denied.
                    if (isAdvancedSearch(filterDetails)) {
                        break;
                    }
                    if (isDefaultFilter(filterDetails)) {
                        return isTheDefaultViewAllowedForUser(filterDetails);
                    }              
                    // Technicians see their own filters or those in their scope; a non-technician
                    // sees only a closely shared filter for which isViewSharedForUser holds, and
                    // any other scope stays denied.
                    if (isTechnician(userID)) {
                        isAuthorized = isOwnFilter(userID, filterDetails) || isFilterInUserScope(userID, filterDetails);
                    } else if (filterDetails.getInt("scope") == CustomFilterUtil.CLOSELY_SHARED) {
                        try {
                            isAuthorized = isViewSharedForUser(filterDetails.optString("internal_name"),filterDetails.optJSONArray("shared_to"),userID);
                        } catch (Exception e) {
                            isAuthorized = false;
                        }
                    }
                } else {
                    isAuthorized = true;
                }
                break;
        }
        return isAuthorized;
    }

    @Override
    protected boolean canUpdateDefaultFilter(JSONObject filterDetails, Long userID) {
        // Only views present in the default views map are editable; of those, Open_System and
        // All_Pending_Requester never are, and the rest need SDAdmin.
        if (isTheDefaultViewAllowedForUser(filterDetails)) {
            String internalName = filterDetails.optString("name");
            if (internalName.equals("Open_System") || internalName.equals("All_Pending_Requester")) {
                return false;
            }           
            return canCreatePublicFilter(userID);
        }
        return false;
    }

    /**
     * True only when the filter's name is a key of the default views map; the lookup failure is
     * wrapped in a RuntimeException so the outer catch turns it, like any other error, into false.
     */
    protected boolean isTheDefaultViewAllowedForUser(JSONObject filterDetails) {
        String internalName = filterDetails.optString("name");
        try {
            TreeMap filterMap = null;
            try {
                filterMap = WorkOrderUtil.getInstance().getDefaultViews(null, false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            ArrayList<String> allowedFiltersList = (ArrayList) filterMap.keySet().stream().collect(Collectors.toList());         
            if (allowedFiltersList.contains(internalName)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The user type is compared ignoring case; a null type or a lookup error ends in the catch and
     * yields false.
     */
    private boolean isTechnician(Long userId) {
        boolean isTechnician = false;
        try {
            String userType = ServiceDeskUtil.getInstance().getUserType(userId);
            if (userType.equalsIgnoreCase("Technician")) {
                isTechnician = true;
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception occurred when check for authorization--->" + ex);
        }
        return isTechnician;
    }

    /**
     * Returns the criteria WorkOrderAPIUtil builds for the named pending view and user; null when
     * filterDetails is null or the lookup throws.
     */
    public Object getDynamicFilterCriteria(JSONObject filterDetails, Long userID) {
        Criteria viewCriteria = null;
        try {
            if (filterDetails != null) {
                String name = filterDetails.getString("name");
                viewCriteria = WorkOrderAPIUtil.getInstance().getCriteriaForPendingViews(name, userID);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception occurred on getting criteria for pending views--->" + ex);
        }
        return viewCriteria;
    }

    /**
     * A filter is default when created_by.id equals the system user id; a missing created_by gives
     * a null createdBy and so false, and a created_by without id compares as 0.
     */
    @Override
    protected boolean isDefaultFilter(JSONObject filterDetails) {
        Long defaultVal = null;
        try {
            defaultVal = ServiceDeskUtil.getInstance().getSystemUser();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "unable to get system user id",e.getMessage());
        }
        Long createdBy = (filterDetails.optJSONObject("created_by") != null) ? Long.valueOf(filterDetails.optJSONObject("created_by").optLong("id")) : null;
        boolean isDef = defaultVal.equals(createdBy);
        return isDef;
    }
    
    /**
     * userId must be non-null; a missing created_by makes the filter not owned.
     */
    protected boolean isOwnFilter(Long userId,JSONObject filterDetails) {
        Long createdBy = (filterDetails.optJSONObject("created_by") != null) ? Long.valueOf(filterDetails.optJSONObject("created_by").optLong("id")) : null;
        boolean isOwn = userId.equals(createdBy);
        return isOwn;
    }
    
    /**
     * A single JSONObject is wrapped in a one-element array; a JSONArray has each element mapped
     * on its own; both then may get a created-time criterion appended. Any other type is returned
     * unchanged, and any exception returns the original input rather than a partly built array.
     * Example: {field: due_by_time} becomes [modified criterion] or [modified criterion,
     * created_time > now minus one quarter].
     */
    public static Object getModifiedDateFieldCriteria (Object filterCriteria, Entity entity, Boolean isFromSearchCriteria, JSONObject filterBy) {
        try {
            
            if (filterCriteria != null && filterCriteria instanceof JSONObject) {
                JSONObject origCriteria = CustomFilterUtil.modifyDateFieldCriteria((JSONObject) filterCriteria, entity, DATE_FIELD_EMPTY_VALUES_MAP, TIME_DIFF_TYPE_FIELDS);
                JSONArray critToRet = new JSONArray();
                critToRet.put(origCriteria);
                critToRet = appendCreatedTimeCriteria(critToRet, isFromSearchCriteria, filterBy);
                return critToRet;
                
            } else if (filterCriteria != null && filterCriteria instanceof JSONArray) {
                // Each criteria of the array is modified on its own
                JSONArray critToRet = new JSONArray();
                for (int i = 0; i < ((JSONArray) filterCriteria).length(); i++) {
                    JSONObject fieldCrit = ((JSONArray) filterCriteria).getJSONObject(i);
                    critToRet.put(CustomFilterUtil.modifyDateFieldCriteria(fieldCrit, entity, DATE_FIELD_EMPTY_VALUES_MAP,TIME_DIFF_TYPE_FIELDS));
                }
                critToRet = appendCreatedTimeCriteria(critToRet, isFromSearchCriteria, filterBy);
                return critToRet;
            }
        } catch (Exception e) {
            return filterCriteria;
        }
        return filterCriteria;
    }
    
    /**
     * Mutates filterCriteria in place and returns it; on an exception it is logged and the partly
     * changed object is returned.
     */
    public static Object getModifiedCriteriaForFlowInstance(JSONObject filterCriteria) {
        // Read outside the try, so a criterion without "field" throws to the caller.
        String field = filterCriteria.getString("field");
        try {
            if (field.contains("flow_instance.waiting_on_statement")) {
                String forkField = "";
                // Example: flow_instance.waiting_on_statement.type maps to
                // waiting_on_forked_statement.type; any other suffix maps to the forked name
                // field.
                if (field.endsWith("type")) {
                    forkField = "flow_instance.waiting_on_forked_statement.type";
                } else {
                    forkField = "flow_instance.waiting_on_forked_statement.name";
                }
                JSONObject forkedStatementsCrit = new JSONObject();
                forkedStatementsCrit.put("field",forkField);
                forkedStatementsCrit.put("logical_operator", "or");
                forkedStatementsCrit.put("condition", filterCriteria.getString("condition"));
                forkedStatementsCrit.put("values", filterCriteria.getJSONArray("values"));

                // Existing children move under the new forked criterion, and the node's own
                // children become that single OR child carrying the same condition and values.
                if (filterCriteria.has("children") && filterCriteria.optJSONArray("children") != null) {
                    JSONArray childCrit = filterCriteria.getJSONArray("children");
                    forkedStatementsCrit.put("children", childCrit);
                }
                filterCriteria.put("children", new JSONArray().put(forkedStatementsCrit));
            }
            // Recursion covers the new forked child too, but its field does not contain
            // waiting_on_statement, so it is not expanded again.
            if (filterCriteria.has("children") && filterCriteria.optJSONArray("children") != null) {
                JSONArray childCrit = filterCriteria.getJSONArray("children");
                JSONArray childrenToRet = new JSONArray();

                int childCritLen = childCrit.length();

                for (int i = 0; i < childCritLen; i++) {
                    childrenToRet.put(getModifiedCriteriaForFlowInstance(childCrit.getJSONObject(i)));
                }

                filterCriteria.put("children", childrenToRet);
            }
        } catch (Exception e) {
            WF_LOGGER.logSevere("Exception while modifying flow instance criteria.",e,true);
        }
        return filterCriteria;
    }
    
    /**
     * Needs an API request in APIContext. Privileged users get nothing added; search criteria
     * always get the bound; otherwise the filter is resolved from filterBy and bounded if it is
     * custom or one of four default list views.
     */
    private static JSONArray appendCreatedTimeCriteria(JSONArray critToRet, Boolean isFromSearchCriteria, JSONObject filterBy)
            throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (!isPrivilegedUser(apiRequest.userId)) {
            if (isFromSearchCriteria) {
                critToRet.put(getCreatedTimeCriteria());
            } else if(filterBy != null){
                Long filterID = null;
                // An id takes precedence; the name is resolved to an id only when no id is given,
                // and an unknown name leaves filterID null so nothing is added.
                if (((!filterBy.has("id")) && (filterBy.has("name")))) {
                    String filterName = filterBy.getString("name");
                    if ((filterName != null && !filterName.trim().isEmpty())) {
                        String filterIDString = CustomFilterUtil.getInstance().getFilterIDFromName("request", filterName);
                        if (filterIDString != null && !filterIDString.trim().isEmpty()) {
                            filterID = Long.valueOf(filterIDString);
                        }
                    }
                } else if (filterBy.has("id")) {
                    String filterIDString = filterBy.get("id").toString();
                    if ((filterIDString != null && !filterIDString.trim().isEmpty())) {
                        // A non-numeric id throws NumberFormatException, which reaches
                        // getModifiedDateFieldCriteria and makes it return the original criteria.
                        filterID = Long.valueOf(filterIDString);
                    }
                }
                if (filterID != null) {
                    if (isCustomFilter(filterID)) {
                        critToRet.put(getCreatedTimeCriteria());
                    } else {
                        // System-created filters get the bound only when their internal name is
                        // one of these four.
                        String filterName = CustomFilterUtil.getInstance().getInternalNameForFilterID("request", filterID);
                        ArrayList<String> defaultTableNames = new ArrayList<String>();
                        defaultTableNames.add("All_Requests");
                        defaultTableNames.add("Requests_All");
                        defaultTableNames.add("All_Completed");
                        defaultTableNames.add("Completed_All");
                        if (defaultTableNames.contains(filterName)) {
                            critToRet.put(getCreatedTimeCriteria());
                        }

                    }
                }
            }
        }
        return critToRet;
    }

    /**
     * Custom means created by a user other than the system user; a missing created_by maps to -1
     * and gives false.
     */
    private static Boolean isCustomFilter(Long filterID) throws Exception {
        JSONObject filterDetails = CustomFilterUtil.getInstance().getFilterInfo("request", filterID);
        Long createdBy = (filterDetails.optJSONObject("created_by") != null) ? filterDetails.optJSONObject("created_by").optLong("id") : -1L;
        Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
        return ((createdBy != -1L) && !createdBy.equals(systemUser));
    }
    
    public static JSONObject getCreatedTimeCriteria() {
        JSONObject createdTimeCriteria = new JSONObject();
        createdTimeCriteria.put("field", "created_time");
        createdTimeCriteria.put("logical_operator", "and");
        createdTimeCriteria.put("condition", Operation.Conditions.GT);
        
        //Subtracting three months (a quarter of 365.25 days) from System Time
        createdTimeCriteria.put("value",System.currentTimeMillis() - 7889400000L ); 
        return createdTimeCriteria;
    }
    
    public static Boolean isPrivilegedUser(Long userID) throws Exception {
        // An explicit FALSE switch disables the bound by treating everyone as privileged.
        if (IS_LIST_VIEW_FILTER_FIX_ENABLED != null && IS_LIST_VIEW_FILTER_FIX_ENABLED.equals(Boolean.FALSE)) {
            return true;
        }
        
        // The id list is cached under this key; on a miss it is built from the global config row
        // and cached, with an empty list cached when the row is absent.
        ArrayList<String> priviledgedUSer = (ArrayList<String>) CacheUtil.getFromCache("REQUEST_LIST_VIEW_PRIVILEGED_USER");
        
        if (priviledgedUSer == null) {
            priviledgedUSer = new ArrayList<>();
            Row row = GlobalConfigUtil.getInstance().getGlobalConfigRow("request_list_view_time_criteria", "privileged_user_ids");
            if (row != null) {
                String userIDS = (String) row.getString("PARAMVALUE");
                // Comma-separated ids are trimmed, so "12, 34" yields "12" and "34".
                String[] items = userIDS.split(",");
                priviledgedUSer = new ArrayList<String>();
                for (String item: items ) {
                    priviledgedUSer.add(item.trim());
                }
            }
            CacheUtil.addToCache("REQUEST_LIST_VIEW_PRIVILEGED_USER", priviledgedUSer,Arrays.asList("GlobalConfig"));
        }
        
        // The comparison is by string, so the config must hold plain decimal ids.
        if (priviledgedUSer.contains(userID.toString())) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Boolean.valueOf accepts only "true" ignoring case; a missing row, any other text, or a
     * lookup error gives FALSE.
     */
    public static Boolean isListViewFilterFixEnabled() {
        Row row = null;
        try {
            row = GlobalConfigUtil.getInstance().getGlobalConfigRow("request_list_view_time_criteria", "is_enabled");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error occurred on getting the GlobalConfig Row");
            e.printStackTrace();
            return Boolean.FALSE;
        }
        if (row != null) {
            Boolean paramValue = Boolean.valueOf((String) row.getString("PARAMVALUE"));
            if (null != paramValue && paramValue.equals(Boolean.TRUE)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
