/*
 * Builds the select queries that an entity handler runs and turns their rows into the entity's
 * JSON beans. Everything works on the table, identifier and fields of the one Entity given at
 * construction. A list query is built in steps: select columns from getListFields, parent and
 * search criteria merged through and, then sort columns that end with the id, before getTotalCount
 * and paging run on it. Each search condition passes through EntityCriteriaRuleConvertor, which
 * checks it with getRuleValidatorInstance and hands it to the entity's own handler for
 * getConditionCriteria. Parent scoping depends on the request held in APIContext, so a
 * single-record read behaves differently inside and outside a call on this entity.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleConvertor;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The queries and conversions of an entity handler: the select queries of a record, a list and a
 * record's partial data, and the conversion of rows to the entity's JSON.
 */
public abstract class AbstractEntityHandler extends APIHandler {

    /**
     * Set once by the constructor; every query, criterion and conversion in this class takes its
     * table, identifier column and fields from it.
     */
    protected final Entity entity;

    public AbstractEntityHandler(Entity entity) {
        this.entity = entity;
    }

    /**
     * Allowed when no role is defined for the operation, or when the caller has one of the
     * defined roles; with checkParent, the caller must also be authorized for the operation
     * parentOpertionToCheck on the parent record (by the parent's handler, with its roles).
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // With no AuthInfo, without checkParent, or without a parent navigation, the parent step
        // is skipped and only the roles below decide.
        if (info != null && info.checkParent && info.parentInfo != null) {
            Entity parent = info.parentInfo.getParentEntity();
            // The parent is judged by its own handler, with its own navigation (the grandparent)
            // and the roles its entity defines for parentOpertionToCheck. That handler may in turn
            // check its own parent, and a denial there denies here before this entity's roles are
            // looked at.
            AuthInfo parentInfo = new AuthInfo(info.parentInfo.getGrandParentInfo(), info.parentOpertionToCheck);
            if (!parent.getHandlerInstance().isAuthorized(parentInfo, parent.getRoles(info.parentOpertionToCheck), null, apiRequest)) {
                return false;
            }
        }
        // An empty or absent role list allows every caller who passed the parent check.
        if (definedRoles == null || definedRoles.length() == 0) {
            return true;
        }
        // Roles are tried in order, and the first one the current user holds allows.
        for (int i = 0; i < definedRoles.length(); i++) {
            if (ServiceDeskUtil.getInstance().isUserContainsRole(definedRoles.getString(i))) {
                return true;
            }
        }
        return false;
    }

    protected String getTableName() {
        return entity.getTableName();
    }

    protected Column getIdColumn() {
        // The identifier field's column on the entity's table; get, list, sort and delete all
        // match records on this column.
        return Column.getColumn(getTableName(), EntityFields.getIdentifierField(entity).getColumnName());
    }

    /**
     * For a sub-entity reached under its parent's id, the criteria that its rows belong to that
     * parent; else null.
     */
    protected Criteria getParentCriteria(NavigationInfo navigationInfo) {
        // There is no parent criterion when there is no navigation, when the path ends in a
        // reference field (the records are then offered values, not children), when the path names
        // no parent id, or when the entity has no parent column.
        if (navigationInfo == null || navigationInfo.getRefField() != null || navigationInfo.getParentId() == null || entity.getParentColumn() == null) {
            return null;
        }
        // Comparator 0 is the one the search maps "is" to; for example, a sub-entity reached under
        // parent id 5 gets parent column = 5.
        return new Criteria(Column.getColumn(getTableName(), entity.getParentColumn()), navigationInfo.getParentId(), 0);
    }

    protected static Criteria and(Criteria first, Criteria second) {
        // Callers here pass null for a side with no condition, such as an absent search rule or
        // parent criterion.
        return SDPAPIUtil.mergeCriteria(first, second);
    }

    /**
     * The query of one record: every column of the entity's table, for the id; reached under a
     * parent's id, only when the record belongs to that parent (getParentCriteria).
     */
    public SelectQuery getSelectQueryForEntityGet(Long entityID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(getTableName()));
        // All columns are read so that convertToJSON can show every field of the record.
        sq.addSelectColumn(Column.getColumn(getTableName(), "*")); //NO I18N
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The parent criterion is added only when the request in APIContext is on this same entity
        // object. A read of this entity made while another entity's call runs, or with no request
        // at all, matches on the id alone. Under this entity's own call, an id that belongs to
        // another parent finds no row, and get then fails with 4001.
        sq.setCriteria(and(new Criteria(getIdColumn(), entityID, 0), apiRequest == null || apiRequest.entity != entity ? null : getParentCriteria(apiRequest.navigationInfo)));
        return sq;
    }

    /**
     * Narrows a list query to the records the caller may see; nothing by default.
     */
    public void applyScopingRulesForSelectQuery(SelectQuery sq, APIRequest apiRequest) throws Exception {
    }

    /**
     * Adds the columns of the fields of a list (fields_required, or all fields) and the id.
     * An unknown field fails with 4001.
     */
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        // getListFields always includes the identifier, which list needs in order to read each
        // row's id.
        for (Field field : getListFields(input)) {
            query.addSelectColumn(Column.getColumn(getTableName(), field.getColumnName()));
        }
    }

    /**
     * The fields written for each record of a list: the identifier and fields_required, or all.
     */
    protected List<Field> getListFields(ListInfo input) throws SDPAPIException {
        List<String> required = input.getRequiredFields();
        // A null list means fields_required was not given, so every field is written; an empty
        // list gives only the identifier.
        if (required == null) {
            return entity.getFields();
        }
        List<Field> fields = new ArrayList<>();
        // The identifier goes first and is never dropped, even when fields_required leaves it out.
        fields.add(EntityFields.getIdentifierField(entity));
        for (String name : required) {
            Field field = entity.getFieldByName(name);
            if (field == null) {
                // The error names the unknown field as it was given.
                throw new SDPAPIException(4001, name);
            }
            // A repeated name is kept once, at its first place: fields_required [b, a, b] gives
            // [identifier, b, a].
            if (!fields.contains(field)) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * The criteria of search_criteria (the list's search rule): each condition {field, condition,
     * value or values, logical_operator, children} on a field (or "field.id" of a reference field),
     * checked by the rule validator of the handler, joined in order by its logical_operator (and /
     * or). Conditions: is (or eq), is not, greater than, lesser than, greater or equal, lesser or
     * equal, contains, not contains, starts with, ends with. A condition on an unknown field or
     * with an unknown condition fails with 4001.
     */
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        Rule rule = input.getSearchRule();
        if (rule == null) {
            return null;
        }
        // The convertor uses this handler as the source of rule validators; a list with no search
        // rule adds no criterion.
        return rule.getAsCriteria(new EntityCriteriaRuleConvertor(this, entity, sq, null));
    }

    /**
     * Turns a rule's conditions on the fields of an entity into criteria on its table (by its
     * handler), each checked by the rule validator that the given handler names for the entity.
     */
    public static class EntityCriteriaRuleConvertor implements RuleConvertor {

        /**
         * The handler running the search; it supplies the rule validator, and it builds the
         * criteria when the entity's own handler is not an AbstractEntityHandler.
         */
        private final AbstractEntityHandler handler;

        /**
         * The entity whose fields the conditions name.
         */
        private final Entity entity;

        public EntityCriteriaRuleConvertor(AbstractEntityHandler handler, Entity entity, SelectQuery query, EntityDOHolder holder) {
            this.handler = handler;
            this.entity = entity;
        }

        @Override
        public Criteria convert(JSONObject condition) throws Exception {
            String fieldName = condition.optString("field"); //NO I18N
            // A name ending in ".id" is looked up without that suffix, so "owner.id" looks up
            // "owner".
            Field field = entity.getFieldByName(fieldName.endsWith(".id") ? fieldName.substring(0, fieldName.length() - 3) : fieldName); //NO I18N
            // The ".id" form is accepted only on a reference field; an unknown field and a ".id"
            // on a plain field both fail with 4001 naming search_criteria.
            if (field == null || (fieldName.endsWith(".id") && field.getRefEntity() == null)) { //NO I18N
                throw new SDPAPIException(4001, "search_criteria"); //NO I18N
            }
            // A subclass may return no validator, and the condition is then used unchecked.
            RuleValidator validator = handler.getRuleValidatorInstance(entity, field, null, "search_criteria"); //NO I18N
            if (validator != null) {
                validator.validate(field, condition);
            }
            // Criteria come from the entity's own handler when it is an AbstractEntityHandler, so
            // that handler's override of getCriteriaForField decides the column and the
            // comparison.
            AbstractEntityHandler entityHandler = entity.getHandlerInstance() instanceof AbstractEntityHandler ? (AbstractEntityHandler) entity.getHandlerInstance() : handler;
            return entityHandler.getConditionCriteria(field, condition);
        }
    }

    /**
     * The validator of a rule's conditions on the entity's fields in this context (such as
     * "search_criteria").
     */
    public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException {
        return new RuleValidator(entityForRule);
    }

    private Criteria getConditionCriteria(Field field, JSONObject condition) throws Exception {
        // A condition without "condition" is read as "is".
        String op = condition.optString("condition", "is"); //NO I18N
        Object given = condition.opt("values"); //NO I18N
        // A "values" entry holding a Java array is wrapped into a JSONArray; otherwise only a
        // JSONArray is taken, and anything else leaves values null so that "value" is used
        // instead.
        JSONArray values = given != null && given.getClass().isArray() ? new JSONArray(given) : condition.optJSONArray("values"); //NO I18N
        // With several values, each is converted as a single value would be, and only is, in and
        // is not are accepted. Is and in share one comparator, and is not uses another.
        if (values != null) {
            Object[] stored = new Object[values.length()];
            for (int i = 0; i < stored.length; i++) {
                stored[i] = toSearchValue(field, values.get(i));
            }
            if ("is".equals(op) || "in".equals(op) || "is not".equals(op)) { //NO I18N
                return getCriteriaForField(field, stored, "is not".equals(op) ? 9 : 8); //NO I18N
            }
            throw new SDPAPIException(4001, "search_criteria"); //NO I18N
        }
        // A missing "value" reaches toSearchValue as null.
        Object value = toSearchValue(field, condition.opt("value")); //NO I18N
        switch (op) {
            case "is": //NO I18N
            case "eq": //NO I18N
                // "is" and "eq" build the same equality criterion.
                return getCriteriaForField(field, value, 0);
            case "is not": //NO I18N
                return getCriteriaForField(field, value, 1);
            case "greater or equal": //NO I18N
                return getCriteriaForField(field, value, 4);
            case "greater than": //NO I18N
                return getCriteriaForField(field, value, 5);
            case "lesser or equal": //NO I18N
                return getCriteriaForField(field, value, 6);
            case "lesser than": //NO I18N
                return getCriteriaForField(field, value, 7);
            case "contains": //NO I18N
                // The text operators build a wildcard pattern from the value: "net" gives "*net*"
                // for contains (comparator 2) and for not contains (comparator 3), "net*" for
                // starts with, and "*net" for ends with, both with comparator 2.
                return getCriteriaForField(field, "*" + value + "*", 2); //NO I18N
            case "not contains": //NO I18N
                return getCriteriaForField(field, "*" + value + "*", 3); //NO I18N
            case "starts with": //NO I18N
                return getCriteriaForField(field, value + "*", 2); //NO I18N
            case "ends with": //NO I18N
                return getCriteriaForField(field, "*" + value, 2); //NO I18N
            default:
                throw new SDPAPIException(4001, "search_criteria"); //NO I18N
        }
    }

    /**
     * The criteria of one search condition: the field's column (in the field's table) compared
     * with the value by the comparator.
     */
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        // The column is taken from the field's own table, which may differ from the entity's
        // table.
        return new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), val, comparator);
    }

    private Object toSearchValue(Field field, Object value) throws Exception {
        if (field.getRefEntity() != null) {
            // A reference is matched on the referred record's id: 12 or "12" both give 12L, null
            // or JSONObject.NULL gives null, and non-numeric text throws NumberFormatException.
            return value == null || JSONObject.NULL.equals(value) ? null : Long.valueOf(value.toString());
        }
        // Other values go through the field type's store conversion, so they are compared in the
        // form the column holds.
        return field.getType().getValueToStore(value, field);
    }

    /**
     * Orders a list by sort_field and sort_order, then by id. An unknown sort field fails with
     * 4001.
     */
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        String sortField = input.getSortField();
        // Without a sort field, the list is ordered by id alone.
        if (sortField != null) {
            Field field = entity.getFieldByName(sortField);
            if (field == null) {
                throw new SDPAPIException(4001, "sort_field"); //NO I18N
            }
            // The order is ascending unless sort_order is "desc" in any letter case; a missing
            // sort_order sorts ascending.
            query.addSortColumn(new SortColumn(Column.getColumn(getTableName(), field.getColumnName()), !"desc".equalsIgnoreCase(input.getSortOrder()))); //NO I18N
        }
        // The id is always the last sort column, so rows with equal sort values keep one order
        // from page to page.
        query.addSortColumn(new SortColumn(getIdColumn(), true));
    }

    /**
     * The number of records the list query finds.
     */
    protected long getTotalCount(SelectQuery sq) throws SDPAPIException {
        try {
            // The whole query is read and its rows counted, so this must run before getPage sets a
            // range on the same query, as list and getAllowedValues do.
            DataObject dobj = DataAccessUtil.getInstance().get(sq);
            // A query that finds no rows gives 0.
            return dobj.containsTable(getTableName()) ? dobj.size(getTableName()) : 0;
        } catch (Exception ex) {
            // The original failure is only logged; the caller receives 4004.
            LOGGER.log(Level.SEVERE, "Cannot count the records of " + entity.getName(), ex); //NO I18N
            throw new SDPAPIException(4004);
        }
    }

    /**
     * The JSON of the entity's record in the data object, with every field; a data object
     * without the record fails with 4001 naming the identifier field.
     */
    protected EntityBeanObject convertToJSON(APIRequest request, DataObject dobj) throws Exception {
        // An empty result, such as an unknown id or an id under another parent, fails here.
        if (!dobj.containsTable(getTableName())) {
            throw new SDPAPIException(4001, EntityFields.getIdentifierField(entity).getName());
        }
        // Only the first row is converted, with every field of the entity.
        return convertRowToJSON(dobj.getFirstRow(getTableName()), entity.getFields());
    }

    /**
     * The JSON of a row with the given fields: each field's column value as its type shows it
     * (a reference as the referred record's partial data).
     */
    protected EntityBeanObject convertRowToJSON(Row row, List<Field> fields) throws Exception {
        // A new bean of this entity is made for each row.
        EntityBeanObject bean = new EntityBeanObject(entity);
        for (Field field : fields) {
            // Each column is read by the field's column name and shown through the field's type;
            // putOpt leaves out fields whose display value is null.
            bean.putOpt(field.getName(), field.getType().getValueToDisplay(row.get(field.getColumnName()), field));
        }
        return bean;
    }

    /**
     * The names of the fields of each allowed value of this entity (each record offered for a
     * reference field): the fields of its partial data.
     */
    protected String[] getFieldsForAllowedValues() {
        List<String> names = new ArrayList<>();
        // The names follow the order of the partial fields.
        for (Field field : EntityFields.getPartialFields(entity)) {
            names.add(field.getName());
        }
        return names.toArray(new String[0]);
    }

    /**
     * The partial data of a record (its partial fields, the short form other records refer to),
     * or null when there is no record with this id.
     */
    public EntityBeanObject getPartialData(Long entityID) throws Exception {
        List<Field> fields = EntityFields.getPartialFields(entity);
        SelectQuery sq = new SelectQueryImpl(Table.getTable(getTableName()));
        // Only the partial fields' columns are selected.
        for (Field field : fields) {
            sq.addSelectColumn(Column.getColumn(getTableName(), field.getColumnName()));
        }
        // The id alone is matched, with no parent criterion, so a record is found under whichever
        // parent holds it; isOfAnotherParent relies on this to tell an existing record from a
        // deleted one.
        sq.setCriteria(new Criteria(getIdColumn(), entityID, 0));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        if (!dobj.containsTable(getTableName())) {
            // An unknown id gives null instead of failing, unlike get.
            return null;
        }
        return convertRowToJSON(dobj.getFirstRow(getTableName()), fields);
    }
}
