/*
 * Helpers for dashboard widgets and the user audit log. Widget ids are looked up first in the
 * Widget table (user-built widgets) and then in the DashboardWidget table (built-in widgets). A
 * built-in widget has no owner and always counts as public. getShareInfo parses the widget's
 * SHAREINFO text as JSON; both getWidgetShareType here and ManagerialDashBoardUtil.isWidgetShared
 * read from it. addUserAuditLog inserts one UserAuditLog row per call.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.json.JSONObject;

/**
 * The dashboard widgets: the widgets users build (Widget rows) and the built-in ones
 * (DashboardWidget rows), and the users' audit log.
 */
public class DashBoardUtil {

    private static final DashBoardUtil INSTANCE = new DashBoardUtil();

    /**
     * Used when a widget has no graph type of its own.
     */
    private static final Long DEFAULT_GRAPH_TYPE = 1L;

    public static DashBoardUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Writes a row of the users' audit log (UserAuditLog) for the current user: what he did
     * (operation) to what (module, category, info; entityId when it is a record).
     */
    public void addUserAuditLog(String module, String category, String operation, String info, Object entityId) throws DataAccessException {
        Row row = new Row("UserAuditLog"); //NO I18N
        // The acting user is always the current session user, not a parameter.
        row.set("USERID", ServiceDeskUtil.getInstance().getUserId()); //NO I18N
        row.set("MODULE", module); //NO I18N
        row.set("CATEGORY", category); //NO I18N
        row.set("OPERATION", operation); //NO I18N
        row.set("INFO", info); //NO I18N
        // The entity id is stored as text whatever its type, and as null when none is given.
        row.set("ENTITYID", entityId == null ? null : String.valueOf(entityId)); //NO I18N
        row.set("AUDITTIME", System.currentTimeMillis()); //NO I18N
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(row);
        // add persists the new row right away; there is no batching across calls.
        DataAccessUtil.getInstance().add(dobj);
    }

    /** The widget's name (a widget of the Widget table, else a built-in one), or null. */
    public String getWidgetName(String widgetId) throws DataAccessException {
        // A non-numeric id throws NumberFormatException before any lookup.
        Long id = Long.valueOf(widgetId);
        Row widget = getWidget(id);
        // A Widget row takes precedence. Only when there is none is DashboardWidget queried, and
        // that gives null for an id found in neither.
        return widget != null ? (String) widget.get("NAME") //NO I18N
                : (String) DBUtilities.getInstance().getResultObject("DashboardWidget", new Criteria(Column.getColumn("DashboardWidget", "WIDGETID"), id, 0), "NAME"); //NO I18N
    }

    /** The user who built the widget, or -1 for a built-in or unknown one. */
    public long getWidgetOwner(Long widgetId) throws DataAccessException {
        Row widget = getWidget(widgetId);
        Object owner = widget == null ? null : widget.get("OWNERID"); //NO I18N
        // -1 stands for no owner, both for built-in widgets and for unknown ids.
        return owner == null ? -1L : ((Number) owner).longValue();
    }

    /** Whether every technician sees the widget: a public widget, or a built-in one. */
    public boolean isPublicWidget(Long widgetId) throws DataAccessException {
        Row widget = getWidget(widgetId);
        if (widget == null) {
            // No Widget row means public exactly when a built-in widget with this id exists. An id
            // found in neither table is not public.
            return !DataAccessUtil.getInstance().get("DashboardWidget", new Criteria(Column.getColumn("DashboardWidget", "WIDGETID"), widgetId, 0)).isEmpty(); //NO I18N
        }
        // Only a stored true counts; a null ISPUBLIC means not public.
        return Boolean.TRUE.equals(widget.get("ISPUBLIC")); //NO I18N
    }

    /** The graph type of a widget: the one given, else the default (1, a bar graph). */
    public Long getWidgetDefaultGraphTypeID(Long graphTypeId) {
        return graphTypeId != null ? graphTypeId : DEFAULT_GRAPH_TYPE;
    }

    /** How the widget is shared (its share_info's share_type): Public, Shared or Private. */
    public String getWidgetShareType(Long widgetId) throws DataAccessException {
        JSONObject shareInfo = getShareInfo(widgetId);
        String type = shareInfo.optString("share_type", null); //NO I18N
        // An explicit share_type wins over ISPUBLIC. Without one, a public widget gives "Public"
        // and anything else gives "Private", so "Shared" only comes from share_info.
        return type != null ? type : isPublicWidget(widgetId) ? "Public" : "Private"; //NO I18N
    }

    /** The widget's share_info ({} when it has none). */
    JSONObject getShareInfo(Long widgetId) throws DataAccessException {
        Row widget = getWidget(widgetId);
        String shareInfo = widget == null ? null : (String) widget.get("SHAREINFO"); //NO I18N
        // Missing or empty text gives {}. Text that is not valid JSON makes the JSONObject
        // constructor throw.
        return shareInfo == null || shareInfo.isEmpty() ? new JSONObject() : new JSONObject(shareInfo);
    }

    private Row getWidget(Long widgetId) throws DataAccessException {
        return DataAccessUtil.getInstance().get("Widget", new Criteria(Column.getColumn("Widget", "WIDGETID"), widgetId, 0)).getRow("Widget"); //NO I18N
    }
}
