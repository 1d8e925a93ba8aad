/*
 * Restricts a table shared by the templates of many entities to the rows of one entity. Subclasses
 * name the entity, and SDModuleUtil maps that name to its id. The same ENTITY_ID condition is
 * added to list queries and single-record queries, and new rows get that id written, so a subclass
 * only supplies getEntityNameForTemplate.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

/**
 * The handler of the templates of one entity. The templates of all entities share one table; a
 * template's ENTITY_ID column holds the id of the entity it is a template of, so each template
 * entity reads and writes only its own rows.
 */
public abstract class TemplateHandler extends AdminEntityHandler {

    private static final String ENTITY_ID = "ENTITY_ID"; //NO I18N

    public TemplateHandler(Entity entity) {
        super(entity);
    }

    /**
     * The name of the entity these are templates of.
     */
    public abstract String getEntityNameForTemplate() throws SDPAPIException;

    private Criteria getTemplateEntityCriteria() throws SDPAPIException {
        // Matches this table's ENTITY_ID column against the id SDModuleUtil gives for the template
        // entity's name; it is built anew on each call.
        return new Criteria(Column.getColumn(getTableName(), ENTITY_ID), SDModuleUtil.getEntityID(getEntityNameForTemplate()), 0);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery sq, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(sq, apiRequest);
        // Joined by and with the parent's condition, so the parent's scoping still holds.
        sq.setCriteria(and(sq.getCriteria(), getTemplateEntityCriteria()));
    }

    @Override
    public SelectQuery getSelectQueryForEntityGet(Long entityID) throws Exception {
        SelectQuery sq = super.getSelectQueryForEntityGet(entityID);
        // Reading by the id of another entity's template therefore finds no row.
        sq.setCriteria(and(sq.getCriteria(), getTemplateEntityCriteria()));
        return sq;
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = super.convertToDO(apiRequest);
        // Set after the parent has built the row, overwriting any ENTITY_ID the parent put there.
        dobj.getFirstRow(getTableName()).set(ENTITY_ID, SDModuleUtil.getEntityID(getEntityNameForTemplate()));
        return dobj;
    }
}
