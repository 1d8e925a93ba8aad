/*
 * Sets the template reference on records of entities that have a "template" field, before the
 * default validation runs. The given template, or on add the default one found by a scoped query,
 * is wrapped as a bean of the template entity and stored back on the record. The later checks and
 * any subclass preProcess therefore see it in that form. Entities without a template field go
 * straight to the default flow.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;

import org.json.JSONObject;

/**
 * The validator of entities whose records may be filled from a template.
 */
public class TemplatingEntityValidator extends DefaultEntityValidator {

    public TemplatingEntityValidator(Entity entity) {
        super(entity);
    }

    /**
     * The record's template (its "template" field, a record of the template entity) becomes a
     * bean of the template entity: the given one, else for a new record the template entity's
     * default template (IS_DEFAULT); then the record is validated.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        Field field = entity.getFieldByName("template"); //NO I18N
        if (field != null) {
            Entity templateEntity = field.getRefEntity();
            JSONObject template = newBean.optJSONObject("template"); //NO I18N
            // An update never gets the default; only a new record without a given template does.
            if (template == null && oldBean == null) {
                template = getDefaultTemplate(templateEntity);
            }
            // When no template is given and there is no default, the record is left without one.
            if (template != null) {
                newBean.put("template", new EntityBeanObject(templateEntity, template)); //NO I18N
            }
        }
        super.validateAndPreProcess(oldBean, newBean);
    }

    private static JSONObject getDefaultTemplate(Entity templateEntity) throws Exception {
        AbstractEntityHandler handler = (AbstractEntityHandler) templateEntity.getHandlerInstance();
        String table = templateEntity.getTableName();
        Field id = EntityFields.getIdentifierField(templateEntity);
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        sq.addSelectColumn(Column.getColumn(table, id.getColumnName()));
        sq.setCriteria(new Criteria(Column.getColumn(table, "IS_DEFAULT"), Boolean.TRUE, 0)); //NO I18N
        // The caller's scoping rules narrow the query, so the default is an IS_DEFAULT template
        // this caller may see; if several match, the first row returned is taken.
        handler.applyScopingRulesForSelectQuery(sq, APIContext.getAPIRequest());
        Row row = DataAccessUtil.getInstance().get(sq).getRow(table);
        // A null here reaches the caller as "no template".
        return row == null ? null : handler.getPartialData((Long) row.get(id.getColumnName()));
    }
}
