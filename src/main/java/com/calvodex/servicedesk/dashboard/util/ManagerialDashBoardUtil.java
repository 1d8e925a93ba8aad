/*
 * Keeps an in-memory picture of the default dashboards, the dashboard modules and the module name
 * of each built-in widget. It is built once on first getInstance and rebuilt by
 * emptyDashboardViewCache. The other methods either read those public caches or query
 * DashboardDetails, DashboardViewDetails and DashboardViewToReportMapping directly. Ownership and
 * sharing checks use the current user from ServiceDeskUtil, and widget sharing goes through
 * DashBoardUtil.getShareInfo.
 */
package com.calvodex.servicedesk.dashboard.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dashboards (DashboardDetails; the default ones are named after their view, such as
 * Dashboard1), their views (DashboardViewDetails) and the modules of the dashboard widgets.
 */
public class ManagerialDashBoardUtil {

    /**
     * Built lazily, because construction reads the database and may throw.
     */
    private static ManagerialDashBoardUtil instance = null;

    /** The default dashboards: id (as text) to view name. */
    public JSONObject defaultDashboardIds;

    /** The widget modules' ids, in the order of moduleNames. */
    public List<Number> moduleIds;

    /** The widget modules' names (such as Request, CustomReport, CustomWidget). */
    public List<String> moduleNames;

    /** The built-in widgets: id to module name. */
    public Map<Integer, String> dashboardwidgetIdVsModuleName;

    private ManagerialDashBoardUtil() throws DataAccessException {
        emptyDashboardViewCache();
    }

    /**
     * If construction throws, instance stays null and the next call tries again.
     */
    public static synchronized ManagerialDashBoardUtil getInstance() throws DataAccessException {
        if (instance == null) {
            instance = new ManagerialDashBoardUtil();
        }
        return instance;
    }

    /** Reads the dashboards and the widget modules again (after a dashboard's widgets changed). */
    public synchronized void emptyDashboardViewCache() throws DataAccessException {
        // New collections are filled first and assigned only at the end, so a failure while
        // reading leaves the previous caches in place.
        JSONObject defaults = new JSONObject();
        Iterator it = DataAccessUtil.getInstance().get("DashboardDetails", new Criteria(Column.getColumn("DashboardDetails", "ISDEFAULT"), Boolean.TRUE, 0)).getRows("DashboardDetails"); //NO I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // Ids are stored as text keys because JSONObject keys are strings;
            // getDefaultDashboardId parses them back.
            defaults.put(String.valueOf(row.get("DASHBOARDID")), row.get("DASHBOARDNAME")); //NO I18N
        }
        List<Number> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        DataObject modules = DataAccessUtil.getInstance().get("DashboardModule", (Criteria) null); //NO I18N
        it = modules.getRows("DashboardModule"); //NO I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            ids.add((Number) row.get("MODULEID")); //NO I18N
            names.add((String) row.get("NAME")); //NO I18N
        }
        Map<Integer, String> widgets = new HashMap<>();
        it = DataAccessUtil.getInstance().get("DashboardWidget", (Criteria) null).getRows("DashboardWidget"); //NO I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // A widget's module name is found by the module id's position in ids, which relies on
            // the same Number type being stored in both tables. An id missing from ids gives -1,
            // and names.get(-1) throws.
            widgets.put(((Number) row.get("WIDGETID")).intValue(), names.get(ids.indexOf(row.get("MODULEID")))); //NO I18N
        }
        defaultDashboardIds = defaults;
        moduleIds = ids;
        moduleNames = names;
        dashboardwidgetIdVsModuleName = widgets;
    }

    /** The view names of the default dashboards. */
    public Collection<String> getDefaultViews() {
        List<String> views = new ArrayList<>();
        // JSONObject keys come back in no set order, so the views are unordered.
        for (String id : defaultDashboardIds.keySet()) {
            views.add(defaultDashboardIds.getString(id));
        }
        return views;
    }

    /** The id of the default dashboard of the view, or -1 when the view is none. */
    public long getDefaultDashboardId(String view) {
        // Linear scan that returns the first dashboard whose view name matches exactly.
        for (String id : defaultDashboardIds.keySet()) {
            if (defaultDashboardIds.getString(id).equals(view)) {
                return Long.parseLong(id);
            }
        }
        return -1L;
    }

    /** The id (as text) of the view of the dashboard, or null when it has none. */
    public String getDVDID(String dashboardId) throws DataAccessException {
        // Long.valueOf throws on a dashboard id that is not numeric text.
        Object dvdid = DBUtilities.getInstance().getResultObject("DashboardViewDetails", new Criteria(Column.getColumn("DashboardViewDetails", "DASHBOARDID"), Long.valueOf(dashboardId), 0), "DVDID"); //NO I18N
        return dvdid == null ? null : String.valueOf(dvdid);
    }

    /** The dashboard the widget is on (by the view it is shown on), or null. */
    public Long getDashboardId(Long widgetId) throws DataAccessException {
        Object dvdid = DBUtilities.getInstance().getResultObject("DashboardViewToReportMapping", new Criteria(Column.getColumn("DashboardViewToReportMapping", "WIDGETID"), widgetId, 0), "DVDID"); //NO I18N
        // Two lookups: widget to view (DVDID), then view to dashboard. No mapping row gives null.
        return dvdid == null ? null : (Long) DBUtilities.getInstance().getResultObject("DashboardViewDetails", new Criteria(Column.getColumn("DashboardViewDetails", "DVDID"), dvdid, 0), "DASHBOARDID"); //NO I18N
    }

    /** Whether the current user may change the dashboard: its owner or an administrator. */
    public boolean isUserPermittedToEdit(Long dashboardId) throws DataAccessException {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Object owner = DBUtilities.getInstance().getResultObject("DashboardDetails", new Criteria(Column.getColumn("DashboardDetails", "DASHBOARDID"), dashboardId, 0), "OWNERID"); //NO I18N
        // The administrator role is checked first. Otherwise the stored OWNERID must equal the
        // current user id as an object, including its boxed type.
        return sdUtil.isUserContainsRole("SDAdmin") || (owner != null && owner.equals(sdUtil.getUserId())); //NO I18N
    }

    /** Whether the widget is shared with the current user (he is in its share_info's shared_to). */
    public boolean isWidgetShared(Long widgetId) throws DataAccessException {
        JSONArray sharedTo = DashBoardUtil.getInstance().getShareInfo(widgetId).optJSONArray("shared_to"); //NO I18N
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        for (int i = 0; sharedTo != null && i < sharedTo.length(); i++) {
            Object user = sharedTo.get(i);
            // A shared_to entry may be a plain id or an object with id. Both sides are compared as
            // text, so 5 and "5" match.
            Object id = user instanceof JSONObject ? ((JSONObject) user).opt("id") : user; //NO I18N
            if (id != null && String.valueOf(id).equals(String.valueOf(userId))) {
                return true;
            }
        }
        return false;
    }

    /** How the dashboard is shared (SHARETYPE: 1 private, 2 public, 3 and 4 shared), 1 for an unknown one. */
    public long getDashboardShareType(Long dashboardId) throws DataAccessException {
        Object type = DBUtilities.getInstance().getResultObject("DashboardDetails", new Criteria(Column.getColumn("DashboardDetails", "DASHBOARDID"), dashboardId, 0), "SHARETYPE"); //NO I18N
        // A dashboard that is not found gives 1. For example, a stored 3 gives 3.
        return type == null ? 1L : ((Number) type).longValue();
    }
}
