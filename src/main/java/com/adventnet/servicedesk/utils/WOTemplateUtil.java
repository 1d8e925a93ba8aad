package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/**
 * The request templates (RequestTemplate_List rows), the fields of their forms (Form_Customizer
 * rows under the template's name) and their form rules (TemplateRuleDetails rows).
 */
public class WOTemplateUtil {

    private static final WOTemplateUtil INSTANCE = new WOTemplateUtil();

    public static WOTemplateUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The template's id to its name (empty for an unknown template, or for a deleted one unless
     * withDeleted).
     */
    public Hashtable getTemplatesHash(Long templateId, boolean withDeleted) throws DataAccessException {
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0); //NO I18N
        if (!withDeleted) {
            crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, 0)); //NO I18N
        }
        Hashtable templates = new Hashtable();
        Row row = DataAccessUtil.getInstance().get("RequestTemplate_List", crit).getRow("RequestTemplate_List"); //NO I18N
        if (row != null) {
            templates.put(row.get("TEMPLATEID"), row.get("TEMPLATENAME")); //NO I18N
        }
        return templates;
    }

    /**
     * The Form_Customizer rows of the form of the template of this name.
     */
    public DataObject getCustomizerDataForTemplate(String templateName) throws DataAccessException {
        return DataAccessUtil.getInstance().get("Form_Customizer", new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), templateName, 0)); //NO I18N
    }

    /**
     * The fields of the template's form that the view shows, as {field name: {mandatory,
     * editable}}: for the technician's view those with a technician position (INDEX_TECH not
     * -1), for any other the viewable ones. The mode (such as "view") does not change them.
     */
    public JSONObject getTemplateFieldsJSON(Long templateId, String mode, String view) throws DataAccessException {
        JSONObject fields = new JSONObject();
        String name = (String) getTemplatesHash(templateId, false).get(templateId);
        DataObject form = getCustomizerDataForTemplate(name);
        for (Iterator it = form.isEmpty() ? new ArrayList().iterator() : form.getRows("Form_Customizer"); it.hasNext();) { //NO I18N
            Row row = (Row) it.next();
            Object techIndex = row.get("INDEX_TECH"); //NO I18N
            boolean shown = "technician".equalsIgnoreCase(view) ? techIndex != null && ((Number) techIndex).intValue() != -1 : Boolean.TRUE.equals(row.get("VIEWABLE")); //NO I18N
            if (shown) {
                fields.put((String) row.get("FIELD_NAME"), new JSONObject().put("mandatory", Boolean.TRUE.equals(row.get("MANDATORY"))).put("editable", Boolean.TRUE.equals(row.get("EDIT")))); //NO I18N
            }
        }
        return fields;
    }

    /**
     * Deletes the template's form rule details of the module (SERVICE or INCIDENT) that refer to
     * the removed fields or items (by id; by name when the ids are names of additional fields).
     */
    public void deleteRuleDetailsForRemovedField(String templateId, String module, ArrayList removed, boolean byFieldName) throws DataAccessException {
        if (removed == null || removed.isEmpty()) {
            return;
        }
        Criteria crit = new Criteria(Column.getColumn("TemplateRuleDetails", "TEMPLATEID"), Long.valueOf(templateId), 0) //NO I18N
                .and(new Criteria(Column.getColumn("TemplateRuleDetails", "MODULE"), module, 0)) //NO I18N
                .and(new Criteria(Column.getColumn("TemplateRuleDetails", byFieldName ? "FIELD_NAME" : "FIELDID"), removed.toArray(), 8)); //NO I18N
        DataAccessUtil.getInstance().delete(crit);
    }

    /**
     * The form key of an additional field: "udf_", its type without the word field, "_" and its
     * alias id; a CharField of alias 7 gives "udf_char_7".
     */
    public String getDynamicFieldName(String fieldType, Long aliasId) {
        String type = fieldType == null ? "" : fieldType.toLowerCase().replaceAll("[^a-z]", "").replaceAll("field$", ""); //NO I18N
        return "udf_" + type + "_" + aliasId; //NO I18N
    }

    /**
     * The default request template: the first live incident template (by SORTINDEX).
     */
    public Long getDefaultTemplateID() throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("RequestTemplate_List")); //NO I18N
        sq.addSelectColumn(Column.getColumn("RequestTemplate_List", "*")); //NO I18N
        sq.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, 0) //NO I18N
                .and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.FALSE, 0))); //NO I18N
        sq.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "SORTINDEX"), true)); //NO I18N
        return (Long) DataAccessUtil.getInstance().get(sq).getFirstValue("RequestTemplate_List", "TEMPLATEID"); //NO I18N
    }

    /** Whether the template's requests may install software (RequestTemplate_List.SW_INSTALL_ENABLED). */
    public Boolean isSwInstallEnabled(Long templateId) throws DataAccessException {
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0), "SW_INSTALL_ENABLED")); //NO I18N
    }

    /** Whether the template's requests may run scripts (RequestTemplate_List.RUN_SCRIPT_ENABLED). */
    public Boolean isRunScriptEnabled(Long templateId) throws DataAccessException {
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0), "RUN_SCRIPT_ENABLED")); //NO I18N
    }
}
