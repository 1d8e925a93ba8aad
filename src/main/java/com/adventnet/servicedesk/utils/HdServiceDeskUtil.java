package com.adventnet.servicedesk.utils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

/**
 * The help-desk module's utilities, over those of {@link ServiceDeskUtil}.
 */
public class HdServiceDeskUtil extends ServiceDeskUtil {

    private static HdServiceDeskUtil hdUtil = null;

    protected HdServiceDeskUtil() {
    }

    public static synchronized HdServiceDeskUtil getInstance() {
        if (hdUtil == null) {
            hdUtil = new HdServiceDeskUtil();
        }
        return hdUtil;
    }

    /**
     * Queues a success message for the page that answers the request: the request attribute
     * successMessages lists them.
     */
    public static void addSuccessMessage(HttpServletRequest request, String message) {
        List<String> messages = (List<String>) request.getAttribute("successMessages"); //NO I18N
        if (messages == null) {
            messages = new ArrayList<>();
            request.setAttribute("successMessages", messages); //NO I18N
        }
        messages.add(message);
    }

    /**
     * Queues a failure message for the page that answers the request: the request attribute
     * failureMessages lists them (escaped when escape is set).
     */
    public static void addFailureMessage(HttpServletRequest request, String message, boolean escape) {
        List<String> messages = (List<String>) request.getAttribute("failureMessages"); //NO I18N
        if (messages == null) {
            messages = new ArrayList<>();
            request.setAttribute("failureMessages", messages); //NO I18N
        }
        messages.add(escape ? com.adventnet.iam.xss.IAMEncoder.encodeHTML(message) : message);
    }

    /**
     * The id of the user who signed in for the request, which is served on this thread.
     */
    public Long getLoggedInUserID(HttpServletRequest request) {
        return getUserId();
    }

    /**
     * Whether the status keeps a request open (StatusDefinition.ISPENDING); false for an unknown
     * status.
     */
    public boolean getIsPending(Long statusId) throws DataAccessException {
        Object pending = DataAccessUtil.getInstance().get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, 0)) //NO I18N
                .getFirstValue("StatusDefinition", "ISPENDING"); //NO I18N
        return Boolean.TRUE.equals(pending);
    }

    /** Whether the status stops the request's clock (StatusDefinition.STATUSSTOPCLOCK). */
    public boolean getStatusStopClock(Long statusId) throws DataAccessException {
        Object stop = DataAccessUtil.getInstance().get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, 0)) //NO I18N
                .getFirstValue("StatusDefinition", "STATUSSTOPCLOCK"); //NO I18N
        return Boolean.TRUE.equals(stop);
    }

    /** The host (and port) of the help desk's address, as in http://host:port. */
    public String getSDWebUrl() {
        return URI.create(getWebURL()).getRawAuthority();
    }

    /**
     * Whether the edition has the ITIL modules (changes, problems, sites in the rule criteria);
     * no licence is installed, so the plain edition runs and this is false.
     */
    public boolean isITILEnabled() {
        return false;
    }

    /** The site's name, or null for an unknown site. */
    public String getSiteName(Long siteId) throws DataAccessException {
        return (String) DBUtilities.getInstance().getResultObject("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, 0), "NAME"); //NO I18N
    }

    /** The site of the support group, or null for a group of no site. */
    public Long getSiteForGroup(Long groupId) throws DataAccessException {
        return (Long) DBUtilities.getInstance().getResultObject("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, 0), "SITEID"); //NO I18N
    }

    /** The site of the department, or null for a department of no site. */
    public Long getSiteOfDepartment(Long departmentId) throws DataAccessException {
        return (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), departmentId, 0), "SITEID"); //NO I18N
    }

    /** The live sites, id to name. */
    public Map getAllSite() throws DataAccessException {
        Map sites = new LinkedHashMap();
        JSONObject model = getSiteGroupModel();
        for (String id : model.keySet()) {
            if (!"0".equals(id)) { //NO I18N
                sites.put(Long.valueOf(id), model.getJSONArray(id).getString(0));
            }
        }
        return sites;
    }

    /** The holidays (HolidayDefinition rows) of the site; null means those of no site. */
    public DataObject getHolidayDO(Long siteId) throws DataAccessException {
        return DataAccessUtil.getInstance().get("HolidayDefinition", new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), siteId, 0)); //NO I18N
    }

    /** The technicians of the comma-separated ids (all technicians when none are given), id to name. */
    public Map getTechnicians(String technicianIds) throws DataAccessException {
        Criteria crit = null;
        if (technicianIds != null && !technicianIds.trim().isEmpty()) {
            List<Long> ids = new ArrayList<>();
            for (String id : technicianIds.split(",")) {
                ids.add(Long.valueOf(id.trim()));
            }
            crit = new Criteria(Column.getColumn("PortalTechnicians", "USERID"), ids.toArray(), 8); //NO I18N
        }
        Map techs = new LinkedHashMap();
        Iterator it = DataAccessUtil.getInstance().get("PortalTechnicians", crit).getRows("PortalTechnicians"); //NO I18N
        while (it.hasNext()) {
            Long id = (Long) ((Row) it.next()).get("USERID"); //NO I18N
            techs.put(id, getUserName(id));
        }
        return techs;
    }

    /** The departments of the site (of all sites for null), id to name. */
    public Map getDepartmentsForSLA(Long siteId) throws DataAccessException {
        Criteria crit = siteId == null ? null : new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 0); //NO I18N
        Map depts = new LinkedHashMap();
        Iterator it = DataAccessUtil.getInstance().get("DepartmentDefinition", crit).getRows("DepartmentDefinition"); //NO I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            depts.put(row.get("DEPTID"), row.get("DEPTNAME")); //NO I18N
        }
        return depts;
    }

    /** The name of the approval status (ApprovalStatusDefinition), or defaultValue for an unknown one. */
    public String getApprStatusName(Long statusId, String defaultValue) throws DataAccessException {
        Object name = DBUtilities.getInstance().getResultObject("ApprovalStatusDefinition", new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSID"), statusId, 0), "STATUSNAME"); //NO I18N
        return name == null ? defaultValue : (String) name;
    }

    /**
     * The id of the OLA status of this name (OLAStatusDefinition), or null.
     */
    public Long getOLAStatusId(String name) throws DataAccessException {
        return (Long) DataAccessUtil.getInstance().get("OLAStatusDefinition", new Criteria(Column.getColumn("OLAStatusDefinition", "NAME"), name, 0)) //NO I18N
                .getFirstValue("OLAStatusDefinition", "OLASTATUSID"); //NO I18N
    }

    /**
     * The id of the status of this name (StatusDefinition.STATUSNAME, else INTERNALNAME), or null.
     */
    public Long getStatusID(String name) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), name, 0) //NO I18N
                .or(new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), name, 0)); //NO I18N
        return (Long) DataAccessUtil.getInstance().get("StatusDefinition", crit).getFirstValue("StatusDefinition", "STATUSID"); //NO I18N
    }

    /**
     * The technicians of the group (Queue_Technician rows): their ids to their names.
     */
    public java.util.Hashtable getQueueTechnicians(String groupId) throws DataAccessException {
        java.util.Hashtable techs = new java.util.Hashtable();
        DataObject dobj = DataAccessUtil.getInstance().get("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), Long.valueOf(groupId), 0)); //NO I18N
        for (Iterator it = dobj.isEmpty() ? new ArrayList().iterator() : dobj.getRows("Queue_Technician"); it.hasNext();) { //NO I18N
            Long techId = (Long) ((Row) it.next()).get("TECHNICIANID"); //NO I18N
            techs.put(techId, getUserName(techId));
        }
        return techs;
    }

    /** The map with its keys and values swapped. */
    public Map reverseMap(Map map) {
        Map reversed = new HashMap();
        for (Object key : map.keySet()) {
            reversed.put(map.get(key), key);
        }
        return reversed;
    }

    /** Whether the help desk has sites besides the default one. */
    public boolean isSiteEnabled() throws DataAccessException {
        return getAllSite(Boolean.TRUE).size() > 1;
    }

    /** Whether the request was raised from a service catalog template (WorkOrder.IS_CATALOG_TEMPLATE). */
    public boolean isServiceRequest(Long workOrderId) throws DataAccessException {
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("WorkOrder", //NO I18N
                new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, 0), "IS_CATALOG_TEMPLATE")); //NO I18N
    }

    /**
     * Whether the user holds all (when all) or any of the roles.
     */
    public boolean isUserContainsRole(String[] roles, Long userId, boolean all) throws DataAccessException {
        for (String role : roles) {
            if (isUserContainsRole(role, userId) != all) {
                return !all;
            }
        }
        return all;
    }

    /**
     * Whether a user of the type may change the request: 1 yes; for a requester -1 when its
     * approval is approved and -2 when it is completed (not pending).
     */
    public Long allowedToModifyRequest(Long workOrderId, String userType, DataObject woDO) throws DataAccessException {
        return allowedToModifyRequest(workOrderId, userType, woDO, true);
    }

    /**
     * As allowedToModifyRequest; the flag does not change it.
     */
    public Long allowedToModifyRequest(Long workOrderId, String userType, DataObject woDO, boolean flag) throws DataAccessException {
        if (!"Requester".equals(userType)) { //NO I18N
            return 1L;
        }
        Row states = woDO.getRow("WorkOrderStates"); //NO I18N
        Object approval = states == null ? null : states.get("APPR_STATUSID"); //NO I18N
        if (approval != null && "Approved".equals(com.adventnet.servicedesk.helpdesk.util.ApprovalUtil.getApprStatusName((Long) approval, null))) { //NO I18N
            return -1L;
        }
        return states != null && !getIsPending((Long) states.get("STATUSID")) ? -2L : 1L; //NO I18N
    }

    /**
     * The technicians whose account holds the role, by their mail address (keyBy "Email"): each
     * to {name, user id as text}.
     */
    public HashMap getTechsWithRole(String roleName, String keyBy) throws Exception {
        HashMap techs = new HashMap();
        for (Object id : getTechnicians(null).keySet()) {
            Long userId = (Long) id;
            String mail = getUserEMailID(userId);
            if (mail != null && isUserContainsRole(roleName, userId)) {
                techs.put(mail, new String[] {getUserName(userId), userId.toString()});
            }
        }
        return techs;
    }
}
