/*
 * Answers service-catalog questions about request templates. It builds the templates JSON from the
 * cached template rows, filtered by user type, and checks single flags with direct queries.
 * checkTemplateAvailability4User reuses that JSON for the current user. So a template counts as
 * available exactly when it appears in the list that user would be shown.
 */
package com.calvodex.servicedesk.utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.persistence.DataAccessException;

/**
 * The catalog of request templates: incident templates and service templates (those with
 * IS_CATALOG_TEMPLATE, filed under a service category, PARENT_SERVICE).
 */
public class ServiceCatalogUtil {

    private static final ServiceCatalogUtil INSTANCE = new ServiceCatalogUtil();

    private ServiceCatalogUtil() {
    }

    public static ServiceCatalogUtil getInstance() {
        return INSTANCE;
    }

    /**
     * {"templates": [{id, name, is_service_template, service_category, show_to_requester}]} of
     * the active templates, in their order.
     */
    public JSONObject constructTemplatesJSON() throws Exception {
        return constructTemplatesJSON(null);
    }

    /**
     * The templates JSON of the active templates the user may use: a technician all of them, a
     * requester those shown to requesters (null user: all of them).
     */
    public JSONObject constructTemplatesJSON(Long userId) throws Exception {
        // Any user type other than "Technician" is treated as a requester. A null userId skips the
        // lookup and keeps every template.
        boolean requester = userId != null && !"Technician".equals(ServiceDeskUtil.getInstance().getUserType(userId)); //NO I18N
        DataObject templatesDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache(false);
        JSONArray templates = new JSONArray();
        Iterator it = templatesDO.getRows("RequestTemplate_List"); //NO I18N
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // A null or false SHOWTOREQUESTER counts as hidden, so requesters never see such
            // templates.
            boolean shown = Boolean.TRUE.equals(row.get("SHOWTOREQUESTER")); //NO I18N
            // Hidden templates are skipped only for requesters. Technicians and the null-user call
            // keep them, still reporting show_to_requester as false.
            if (requester && !shown) {
                continue;
            }
            Object service = row.get("PARENT_SERVICE"); //NO I18N
            templates.put(new JSONObject()
                    .put("id", row.get("TEMPLATEID")) //NO I18N
                    .put("name", row.get("TEMPLATENAME")) //NO I18N
                    .put("is_service_template", Boolean.TRUE.equals(row.get("IS_CATALOG_TEMPLATE"))) //NO I18N
                    .put("service_category", service == null ? JSONObject.NULL : new JSONObject().put("id", service)) //NO I18N
                    .put("show_to_requester", shown)); //NO I18N
        }
        return new JSONObject().put("templates", templates); //NO I18N
    }

    /**
     * Whether the request template is a service template (RequestTemplate_List.IS_CATALOG_TEMPLATE).
     */
    public boolean isCatalogTemplate(Long templateId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0); //NO I18N
        // A missing template or a null flag both make this false.
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("RequestTemplate_List", crit, "IS_CATALOG_TEMPLATE")); //NO I18N
    }

    /** Whether the service catalog is in use: it has an active service template. */
    public boolean isServiceCatalogModuleEnabled() throws Exception {
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, 0) //NO I18N
                .and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "ACTIVE", 0)); //NO I18N
        // One matching row is enough. The ISDELETED column is not part of this criteria.
        return DBUtilities.getInstance().getResultObject("RequestTemplate_List", crit, "TEMPLATEID") != null; //NO I18N
    }

    /** The request templates (RequestTemplate_List rows, deleted and inactive ones too). */
    public DataObject getTemplatesDO() throws Exception {
        return RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
    }

    /**
     * Whether other templates may be offered for the request: a live template shown to
     * requesters other than the request's own.
     */
    public boolean hasTemplatesForUser(DataObject woDO) throws Exception {
        // The request's own template is excluded below through the not-equal condition. Any other
        // template that is not deleted, is ACTIVE and is shown to requesters makes the result
        // true.
        Object own = woDO.getFirstValue("WorkOrder", "TEMPLATEID"); //NO I18N
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, 0) //NO I18N
                .and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "ACTIVE", 0)) //NO I18N
                .and(new Criteria(Column.getColumn("RequestTemplate_List", "SHOWTOREQUESTER"), Boolean.TRUE, 0)) //NO I18N
                .and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), own, 1)); //NO I18N
        return !com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("RequestTemplate_List", crit).isEmpty(); //NO I18N
    }

    /** Whether the request was raised from a service catalog template (WorkOrder.IS_CATALOG_TEMPLATE). */
    public boolean isServiceRequest(Long workOrderId) throws DataAccessException {
        return HdServiceDeskUtil.getInstance().isServiceRequest(workOrderId);
    }

    /** Whether the template is one of the active templates the current user may use. */
    public boolean checkTemplateAvailability4User(Long templateId) throws Exception {
        // The list is rebuilt on every call for the current user's id, then scanned one entry at a
        // time.
        JSONArray templates = constructTemplatesJSON(ServiceDeskUtil.getInstance().getUserId()).getJSONArray("templates"); //NO I18N
        for (int i = 0; i < templates.length(); i++) {
            // templateId must not be null. getLong is boxed to Long here, so the comparison is by
            // value; for example 301 equals 301.
            if (templateId.equals(templates.getJSONObject(i).getLong("id"))) { //NO I18N
                return true;
            }
        }
        return false;
    }
}
