package com.adventnet.servicedesk.utils;

import java.util.Iterator;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The request templates (RequestTemplate_List) and the fields each shows (RequestTemplate_FieldLayout:
 * the field's key, label, display type, whether it is mandatory and whether requesters see it).
 */
public class WOTemplateUtil {

    private static final WOTemplateUtil INSTANCE = new WOTemplateUtil();

    public static WOTemplateUtil getInstance() {
        return INSTANCE;
    }

    /** The template of the request, or null. */
    public Long getTemplateForWorkOrder(String workOrderId) throws DataAccessException {
        return (Long) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(workOrderId), 0), "TEMPLATEID"); //NO I18N
    }

    /** The active template of this name (in any case), or null. */
    public Long getTemplateId(String name) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), name, 0, false) //NO I18N
                .and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, 0)); //NO I18N
        return (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List", crit, "TEMPLATEID"); //NO I18N
    }

    /** The default template (ISDEFAULT), or null. */
    public Long getDefaultTemplateID() throws DataAccessException {
        return (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "ISDEFAULT"), Boolean.TRUE, 0), "TEMPLATEID"); //NO I18N
    }

    /**
     * The fields the template shows for an operation ("add", "edit"); the same for incident and
     * service templates and for every operation.
     */
    public JSONObject getTemplateFieldsJSONForOperation(Long templateId, boolean isCatalog, String operation, String userType) throws DataAccessException {
        return getTemplateFieldsJSON(templateId, operation, userType);
    }

    /**
     * The fields the template shows, in their order: key -> {display_type, label, is_mandatory};
     * to a requester (userType "Requester" in any case) only those requesters see.
     *
     * @param mode the view ("view", "add", "edit"); every view shows the same fields
     */
    public JSONObject getTemplateFieldsJSON(Long templateId, String mode, String userType) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("RequestTemplate_FieldLayout")); //NO I18N
        sq.addSelectColumn(Column.getColumn("RequestTemplate_FieldLayout", "*")); //NO I18N
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_FieldLayout", "TEMPLATEID"), templateId, 0); //NO I18N
        if ("Requester".equalsIgnoreCase(userType)) { //NO I18N
            crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_FieldLayout", "SHOWTOREQUESTER"), Boolean.TRUE, 0)); //NO I18N
        }
        sq.setCriteria(crit);
        sq.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_FieldLayout", "SORTINDEX"), true)); //NO I18N
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        JSONObject fields = new JSONObject();
        for (Iterator it = dobj.isEmpty() ? new java.util.ArrayList().iterator() : dobj.getRows("RequestTemplate_FieldLayout"); it.hasNext();) { //NO I18N
            Row row = (Row) it.next();
            fields.put((String) row.get("FIELDKEY"), new JSONObject().put("display_type", row.get("DISPLAYTYPE")) //NO I18N
                    .put("label", row.get("LABEL")).put("is_mandatory", Boolean.TRUE.equals(row.get("ISMANDATORY")))); //NO I18N
        }
        return fields;
    }
}
