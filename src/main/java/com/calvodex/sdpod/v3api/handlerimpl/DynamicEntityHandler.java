/*
 * Serves an entity whose fields may be spread over its own table and other tables that are joined
 * to it on the same id column. It builds the select queries, turns the fetched rows into beans,
 * and writes input values back into the correct table's row. It also edits several records in one
 * call, answers filtered and multi-field sorted lists, and lists the links the caller may use.
 * Records whose entity has a history FK column get their history written to, and read back from, a
 * history table and its diff table. The static FILTERS and the historyColumns map are shared by
 * every method: the history writer and the history reader depend on the same column names.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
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
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.ListScope;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of an entity whose fields may lie in tables joined to its own (a field's "table",
 * joined on the entity's id column), that may hold fields the help desk's users define, and that
 * may keep its history in a history table with a diff table (history_fk_column). Beyond the
 * generic operations it answers the convenience operations metainfo, links and history, updates
 * several records at once, lists under named filters (list_info "filter_by") and sorts on several
 * fields (sort_fields) and on referred records' names ("owner.name").
 */
public class DynamicEntityHandler extends DefaultEntityHandler {

    /** The list filters of the entities: /v3api/filters.json, by entity and filter name. */
    private static final JSONObject FILTERS = loadFilters();

    /** The columns of the history table: id, operation, time, operator and description. */
    protected final Map<String, String> historyColumns = new HashMap<>();

    /**
     * Maps the logical history names (id, operation, time, operator, description) to column names.
     * writeHistory, buildHistorySelectQuery, getTableHistory and getHistorySortColumn all look
     * columns up here, so the written and read sides stay in step. The map is protected and
     * mutable, so a subclass may replace entries in its own constructor.
     */
    public DynamicEntityHandler(Entity entity) {
        super(entity);
        historyColumns.put("id", "HISTORYID"); //NO I18N
        historyColumns.put("operation", "OPERATION"); //NO I18N
        historyColumns.put("time", "OPERATIONTIME"); //NO I18N
        historyColumns.put("operator", "OPERATORID"); //NO I18N
        historyColumns.put("description", "DESCRIPTION"); //NO I18N
    }

    /**
     * Runs once, when the class is initialized. An exception thrown here fails the class load, so
     * no instance of this handler can exist without the filters.
     */
    private static JSONObject loadFilters() {
        // try-with-resources closes the resource stream whether or not reading succeeds.
        try (InputStream in = DynamicEntityHandler.class.getResourceAsStream("/v3api/filters.json")) { //NO I18N
            // Reads the whole resource and decodes it as UTF-8 before it is parsed as one JSON
            // object keyed by module name.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            // The checked IOException is wrapped in an unchecked one because a static initializer
            // cannot declare checked exceptions.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Exposes the inherited entity field, the entity this handler was built for.
     */
    public Entity getEntity() {
        return entity;
    }

    /**
     * The GET convenience operations links (the operations the caller may make on the record,
     * getLinks) and, with a history table, history; then the generic operations (metainfo among
     * them).
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        // The convenience operation is the name that follows the record or entity in the path.
        // Only a GET that carries such a name is intercepted here.
        String operation = apiRequest.convenienceOperationName;
        // Any other operation, or a GET with no convenience name, goes straight to the generic
        // handling at the end of the method.
        if (apiRequest.operation == EntityOperation.GET && operation != null) {
            switch (operation) {
                case "links": //NO I18N
                    // For a record, its bean is fetched first so that the authorization checks in
                    // getLinks can judge the actual record. With no id there is no bean, and
                    // getLinks offers only the entity-level add.
                    EntityBeanObject bean = apiRequest.entityId == null ? null : get(apiRequest.entityId);
                    JSONArray linkArray = getLinks(apiRequest.entityId, apiRequest, bean, false, null);
                    // A record's links as {id, links}; the entity's (no id) as the link objects themselves.
                    Object links = apiRequest.entityId == null ? IntStream.range(0, linkArray.length()).mapToObj(linkArray::getJSONObject).toArray(JSONObject[]::new)
                            : new JSONObject().put("id", apiRequest.entityId).put("links", linkArray); //NO I18N
                    // The links are answered under the "_links" key of the result.
                    return APIResult.of(apiRequest, "_links", links); //NO I18N
                case "history": //NO I18N
                    // History is answered here only when the entity keeps it in its own history
                    // table, linked by the FK column. Otherwise the switch breaks out and the
                    // generic handler deals with it.
                    if (entity.getHistoryFKCol() != null) {
                        return getTableHistory(apiRequest);
                    }
                    break;
                default:
                    break;
            }
        }
        // Every request not handled above, metainfo included, is passed to the generic handler.
        return super.handleOperation(apiRequest);
    }

    // ---- records whose fields lie in several tables

    /** The tables of the fields other than the entity's own. */
    private Set<String> getOtherTables() {
        // LinkedHashSet drops duplicates and keeps first-seen order. For example, an entity table
        // T with fields in T, X, Y, X yields {X, Y}, so each table is joined once and always in
        // the same order.
        Set<String> tables = new LinkedHashSet<>();
        for (Field field : entity.getFields()) {
            // Fields stored in the entity's own table are skipped because that table is already
            // the query's base table.
            if (!getTableName().equals(field.getTableName())) {
                tables.add(field.getTableName());
            }
        }
        return tables;
    }

    private void joinOtherTables(SelectQuery sq) {
        // Every other table is expected to hold a column named like the entity's id column; the
        // join matches that column on both sides.
        String idColumn = getIdColumn().getColumnName();
        for (String table : getOtherTables()) {
            boolean joined = false;
            // Existing joins are checked by their referenced alias, so repeated calls (from list
            // and from addColumnInSelectQuery, for example) add each table only once.
            for (Join join : sq.getJoins()) {
                joined |= table.equals(join.getReferencedTableAlias());
            }
            if (!joined) {
                // LEFT_JOIN keeps a record that has no row in the other table; its fields from
                // that table then read as null.
                sq.addJoin(new Join(getTableName(), table, new String[] {idColumn}, new String[] {idColumn}, Join.LEFT_JOIN));
            }
        }
    }

    /**
     * Adds the field's column (in its table, joined when needed) to the query, once; nothing for
     * no field or the holder of user-defined fields (udf_holder, no column).
     */
    protected void addColumnInSelectQuery(SelectQuery query, Field field) {
        // A null field or the holder of user-defined fields adds nothing, since the holder has no
        // column of its own.
        if (field == null || field.isUDFHolder()) {
            return;
        }
        // For a field in another table, all other tables are joined and that table's id column is
        // selected as well. linkedRows later matches the fetched rows back to each record by that
        // column.
        if (!getTableName().equals(field.getTableName())) {
            joinOtherTables(query);
            Column linkId = Column.getColumn(field.getTableName(), getIdColumn().getColumnName());
            // The contains checks stop duplicate select columns when the same field is both listed
            // and sorted on, or when two fields share a table.
            if (!query.getSelectColumns().contains(linkId)) {
                query.addSelectColumn(linkId);
            }
        }
        Column column = Column.getColumn(field.getTableName(), field.getColumnName());
        if (!query.getSelectColumns().contains(column)) {
            query.addSelectColumn(column);
        }
    }

    /**
     * The id and the columns of the listed fields, each in its table.
     */
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        // The identifier is selected first so every list row carries the id that list and
        // convertRowToJSON read back.
        addColumnInSelectQuery(query, EntityFields.getIdentifierField(entity));
        for (Field field : getListFields(input)) {
            addColumnInSelectQuery(query, field);
        }
    }

    /**
     * Every column of the record's tables, for the id; under a parent whose name is a field of
     * the entity, only when the record belongs to that parent; a GET of the entity (a requester's
     * GET of any record) only when the records the caller may see there (getScopeCriteria) hold it.
     */
    @Override
    public SelectQuery getSelectQueryForEntityGet(Long entityID) throws Exception {
        // Starts from the generic query for the id, then adds the other tables and every column in
        // them, so one fetch holds all the record's rows.
        SelectQuery sq = super.getSelectQueryForEntityGet(entityID);
        joinOtherTables(sq);
        for (String table : getOtherTables()) {
            sq.addSelectColumn(Column.getColumn(table, "*")); //NO I18N
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        NavigationInfo navigationInfo = apiRequest == null ? null : apiRequest.navigationInfo;
        // A parent restricts the record only when the path names a parent id and the entity has a
        // field named after the parent entity. For example, a worklog reached under a task has a
        // "task" field.
        Field parentField = navigationInfo == null || navigationInfo.getParentId() == null ? null : entity.getFieldByName(navigationInfo.getParentEntity().getName());
        if (parentField != null) {
            // Adds a condition that the parent field's column holds the parent's id, so a record
            // of another parent is not found under this path.
            sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn(parentField.getTableName(), parentField.getColumnName()), navigationInfo.getParentId(), 0)));
        }
        // Scope applies to GETs not marked skipAuthorization, and only when this entity is the one
        // requested or the caller is not a technician. A technician reading this record as part of
        // another entity's GET is therefore not scoped here.
        if (apiRequest != null && apiRequest.operation == EntityOperation.GET && !apiRequest.skipAuthorization && (apiRequest.entity == entity || !ServiceDeskUtil.getInstance().isTechnician())) {
            sq.setCriteria(and(sq.getCriteria(), getScopeCriteria(apiRequest)));
        }
        return sq;
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest request, DataObject dobj) throws Exception {
        // No row of the entity table means the query found no record the caller may see under this
        // path. That is answered as error 4001 on the identifier field.
        if (!dobj.containsTable(getTableName())) {
            throw new SDPAPIException(4001, EntityFields.getIdentifierField(entity).getName());
        }
        // The whole DataObject is passed so that fields from joined tables are read from their own
        // table's rows.
        return toBean(dobj.getFirstRow(getTableName()), dobj, entity.getFields());
    }

    /** A record of a list: its row, with the rows of the other tables read for it. */
    @Override
    protected EntityBeanObject convertRowToJSON(Row row, List<Field> fields) throws Exception {
        // A list row carries only the main table's columns here. If any requested field lies in
        // another table, the record is re-read by id through getEntityDO. The null check makes
        // that happen at most once per row. When every field is in the main table, linked stays
        // null and no extra read is made.
        DataObject linked = null;
        for (Field field : fields) {
            if (!getTableName().equals(field.getTableName()) && linked == null) {
                linked = getEntityDO(((Number) row.get(getIdColumn().getColumnName())).longValue());
            }
        }
        return toBean(row, linked, fields);
    }

    /**
     * Builds the response bean by reading each field from the row of its own table and converting
     * it with the field type's display conversion.
     */
    private EntityBeanObject toBean(Row row, DataObject dobj, List<Field> fields) throws Exception {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        for (Field field : fields) {
            // The holder of user-defined fields has no column, so it is skipped.
            if (field.isUDFHolder()) {
                continue;
            }
            // The source is the main row for the entity's own fields, and otherwise the first row
            // of the field's table in the DataObject. Without such a row the value is converted
            // from null.
            Row source = getTableName().equals(field.getTableName()) ? row : (dobj == null ? null : dobj.getRow(field.getTableName()));
            bean.putOpt(field.getName(), field.getType().getValueToDisplay(source == null ? null : source.get(field.getColumnName()), field));
        }
        return bean;
    }

    /**
     * The rows of a new record: the entity's row and a row of each other table given a value
     * (holding the new id). Every field the validated input holds (its tracked keys) is set (the
     * validator may have set read-only ones); under a parent (and its parents) whose name is a
     * field of the entity, that field holds the parent's id (a task's worklog: its task and
     * request).
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // The main row is added first so that setValues can copy its id into rows it creates for
        // other tables.
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row(getTableName());
        dobj.addRow(row);
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        // The parent column is set only when the entity has one and a parent criteria exists for
        // the navigation; otherwise the record is not tied to a parent through this column.
        if (entity.getParentColumn() != null && getParentCriteria(navigationInfo) != null) {
            row.set(entity.getParentColumn(), navigationInfo.getParentId());
        }
        // Walks from the parent up through each grandparent while an id is known. For example, a
        // worklog added under task 5 under request 3 gets task {id: 5} and request {id: 3} when it
        // has both fields.
        for (NavigationInfo nav = navigationInfo; nav != null && nav.getParentId() != null; nav = nav.getGrandParentInfo()) {
            Field parentField = entity.getFieldByName(nav.getParentEntity().getName());
            if (parentField != null) {
                // The ancestor ids are put on the same bean that setValues reads next, so they are
                // written as any input value is.
                bean.put(parentField.getName(), new JSONObject().put("id", nav.getParentId())); //NO I18N
            }
        }
        setValues(dobj, row, bean);
        return dobj;
    }

    /**
     * Under a parent whose name is a field of the entity held in a joined table (a task's worklog:
     * its TaskToCharge row), the records whose field holds the parent's id; else the parent column's
     * criteria.
     */
    @Override
    protected Criteria getParentCriteria(NavigationInfo navigationInfo) {
        // A parent field is looked up only when the navigation has a parent id and no reference
        // field; otherwise parentField stays null.
        Field parentField = navigationInfo == null || navigationInfo.getRefField() != null || navigationInfo.getParentId() == null ? null
                : entity.getFieldByName(navigationInfo.getParentEntity().getName());
        // The generic parent criteria is used whenever the entity has its own parent column, has
        // no field for the parent, or holds that field in its main table.
        if (entity.getParentColumn() != null || parentField == null || getTableName().equals(parentField.getTableName())) {
            return super.getParentCriteria(navigationInfo);
        }
        // The condition lies on a joined table's column, so the query must already join that
        // table; list calls joinOtherTables before building its criteria.
        return new Criteria(Column.getColumn(parentField.getTableName(), parentField.getColumnName()), navigationInfo.getParentId(), 0);
    }

    /**
     * Sets the given fields' values on the stored record's rows (a row of another table is added
     * when the record has none).
     */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        // The stored record's main row is the one changed; rows of other tables are found or
        // created by setValues.
        Row row = dobj.getFirstRow(getTableName());
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        // With no input bean, no field is changed.
        if (bean != null) {
            setValues(dobj, row, bean);
        }
    }

    private void setValues(DataObject dobj, Row row, EntityBeanObject bean) throws Exception {
        // The id column name is the link between the main row and each other table's row.
        String idColumn = getIdColumn().getColumnName();
        // Only tracked keys are written, meaning those set on the bean, so fields the input did
        // not touch keep their stored values.
        for (String key : bean.getTrackedJSONKeys()) {
            Field field = entity.getFieldByName(key);
            // Keys that are not fields of the entity, and the identifier, are never written, so an
            // edit cannot change a record's id.
            if (field == null || field.isIdentifier()) {
                continue;
            }
            // Converts the input value to its stored form according to the field's type.
            Object value = field.getType().getValueToStore(bean.get(key), field);
            Row target = row;
            if (!getTableName().equals(field.getTableName())) {
                target = dobj.getRow(field.getTableName());
                // When the record has no row in that table yet, a new one is created holding the
                // main row's id and this value. It is added to the DataObject, and continue skips
                // the update step for it.
                if (target == null) {
                    target = new Row(field.getTableName());
                    target.set(idColumn, row.get(idColumn));
                    target.set(field.getColumnName(), value);
                    dobj.addRow(target);
                    continue;
                }
            }
            target.set(field.getColumnName(), value);
            // Only rows holding a stored id are marked for update. On an add the id is still a
            // generated placeholder (Row.UniqueValueHolder), and the row was already added.
            if (target.get(idColumn) != null && !(target.get(idColumn) instanceof Row.UniqueValueHolder)) {
                dobj.updateRow(target);
            }
        }
    }

    // ---- operations

    /**
     * The ids an operation is about: those of the input (several records), else the path's id,
     * else null.
     */
    protected Long[] getInputIds(APIRequest apiRequest) {
        // Ids given in the input body, for several records, take precedence over the id in the
        // path.
        Long[] ids = apiRequest.inputData.getIds();
        if (ids != null) {
            return ids;
        }
        return apiRequest.entityId == null ? null : new Long[] {apiRequest.entityId};
    }

    /**
     * Updates the records of the ids (getInputIds) with the input (none: no field changes), each
     * as the generic update does; the history records the convenience operation's name, else
     * "edit". The response holds the record, or the records with a message set each. No id
     * fails with 4007.
     */
    @Override
    protected APIResult edit(APIRequest apiRequest) throws Exception {
        // An empty id array is treated the same as none, and fails with 4007.
        Long[] ids = getInputIds(apiRequest);
        if (ids == null || ids.length == 0) {
            throw new SDPAPIException(4007);
        }
        // The convenience operation's name is what editRecord records in the history; a plain PUT
        // is recorded as "edit".
        String operation = apiRequest.convenienceOperationName != null ? apiRequest.convenienceOperationName : "edit"; //NO I18N
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        // With a single record, any failure propagates and fails the whole request.
        if (ids.length == 1) {
            er.setData(editRecord(apiRequest, ids[0], operation));
            er.addMessages(new EntityMessages());
        } else {
            List<JSONObject> records = new ArrayList<>();
            for (Long id : ids) {
                EntityMessages em = new EntityMessages();
                try {
                    records.add(editRecord(apiRequest, id, operation));
                } catch (SDPAPIException ex) {
                    em.addFailure(ex);
                }
                er.addMessages(em);
            }
            er.setData(records.toArray(new JSONObject[0]));
        }
        // The response is stored on the request as well as returned, so later steps of the request
        // can read it.
        apiRequest.er = er;
        return new APIResult(er);
    }

    /**
     * One page of records: the other tables joined, the fields asked for (as
     * getModifiedFieldsRequired changes them), the select columns, under a parent its scoping
     * (applyScopingRulesForSelectQuery, which may set the query's criteria), then the records the
     * caller may see (getScopeCriteria), the parent's, the search and the filter criteria, the
     * order, the total count when asked for. Each record holds the operations the caller may make
     * on it (links: getLinks for a list view).
     */
    @Override
    protected APIResult list(APIRequest apiRequest) throws Exception {
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        // The return value is ignored; an override is expected to change the list in place.
        getModifiedFieldsRequired(listInfo.getRequiredFields());
        SelectQuery sq = new SelectQueryImpl(Table.getTable(getTableName()));
        // Tables are joined before columns are selected, so the select columns of other tables'
        // fields refer to joined tables.
        joinOtherTables(sq);
        addSelectColumnsToSelectQuery(sq, listInfo);
        if (apiRequest.navigationInfo != null) {
            // Scoping rules apply only under a parent. They may set the query's criteria, which is
            // why the combination below starts from sq.getCriteria().
            applyScopingRulesForSelectQuery(sq, apiRequest);
        }
        // Combines the existing criteria, the caller's scope, the parent restriction, the search
        // criteria and the named filter, in that order.
        sq.setCriteria(and(and(sq.getCriteria(), getScopeCriteria(apiRequest)), and(getParentCriteria(apiRequest.navigationInfo), getSearchCriteria(listInfo, sq))));
        handleSortField(listInfo, sq);
        // The total is counted before the range is set, so it covers every matching record rather
        // than one page; -1 means it was not asked for.
        long total = listInfo.isTotalCountRequired() ? getTotalCount(sq) : -1;
        // One row more than the page size is fetched. For example, with row_count 10 it fetches 11
        // rows from the start index. If 11 come back, count ends at 11, which is greater than 10,
        // so the response reports more records.
        sq.setRange(new com.adventnet.ds.query.Range(listInfo.getStartIndex(), listInfo.getRowCount() + 1));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        List<Field> fields = getListFields(listInfo);
        JSONArray records = new JSONArray();
        int count = 0;
        // A result with no row of the entity table gives an empty list instead of failing.
        for (Iterator it = dobj.containsTable(getTableName()) ? dobj.getRows(getTableName()) : new ArrayList().iterator(); it.hasNext();) {
            Row row = (Row) it.next();
            // count is incremented for every row, but only the first row_count rows become
            // records; the extra row only signals that more exist.
            if (count++ < listInfo.getRowCount()) {
                // linkedRows takes this record's rows from the already joined result, so no
                // per-record query is made, unlike convertRowToJSON.
                EntityBeanObject bean = toBean(row, linkedRows(dobj, row), fields);
                // Each record's links are computed for the list view against its own bean and id.
                bean.put("links", getLinks(((Number) row.get(getIdColumn().getColumnName())).longValue(), apiRequest, bean, true, null)); //NO I18N
                records.put(bean);
            }
        }
        // The last argument is the has-more flag, true only when the extra row was fetched.
        ListResponse lr = new ListResponse(entity.getName(), records, listInfo, new EntityMessages(), total, count > listInfo.getRowCount());
        apiRequest.er = lr;
        return new APIResult(lr);
    }

    /**
     * The records the caller may see, from the entity table's scope class (a ListScope), or null
     * for all.
     */
    protected Criteria getScopeCriteria(APIRequest apiRequest) throws Exception {
        // With no scope class every record is visible. Otherwise a new instance is built through
        // its no-argument constructor on every call, and any failure to load or build it
        // propagates.
        String scope = entity.getScopeClass();
        return scope == null ? null : ((ListScope) Class.forName(scope).getDeclaredConstructor().newInstance()).getCriteria(apiRequest);
    }

    /** The rows of the other tables that belong to the record of the row. */
    private DataObject linkedRows(DataObject dobj, Row row) throws Exception {
        // The returned DataObject holds at most one row per other table, the first whose id column
        // equals the row's id; tables with no match are left out.
        DataObject linked = DataAccessUtil.getInstance().constructDataObject();
        String idColumn = getIdColumn().getColumnName();
        for (String table : getOtherTables()) {
            Row link = dobj.containsTable(table) ? dobj.getRow(table, new Criteria(Column.getColumn(table, idColumn), row.get(idColumn), 0)) : null;
            if (link != null) {
                linked.addRow(link);
            }
        }
        return linked;
    }

    /**
     * The search criteria, and those of the list_info's filter_by (getCriteriaForFilter).
     */
    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        Criteria criteria = super.getSearchCriteria(input, sq);
        // filter_by is an object whose "name" selects a filter of this entity in filters.json.
        JSONObject filterBy = input.getListInfo().optJSONObject("filter_by"); //NO I18N
        if (filterBy != null) {
            Object filter = getCriteriaForFilter(filterBy, entity.getName());
            // The filter may come back as ready criteria from an override, or as a search_criteria
            // array. The base getCriteriaForFilter always returns the array.
            if (filter instanceof Criteria) {
                criteria = and(criteria, (Criteria) filter);
            } else if (filter instanceof JSONArray && !((JSONArray) filter).isEmpty()) {
                // The array is wrapped as the search_criteria of a fresh ListInfo, so the generic
                // parser reads a named filter exactly as a caller's search. An empty array adds
                // nothing.
                criteria = and(criteria, super.getSearchCriteria(new ListInfo(new JSONObject().put("search_criteria", filter)), sq)); //NO I18N
            }
        }
        return criteria;
    }

    /**
     * The criteria of a rule on the entity's fields, as those of a list's search_criteria.
     */
    protected Criteria getCriteria(Rule rule, SelectQuery sq) throws Exception {
        // Reuses the generic search_criteria parser for a rule's conditions, so a rule may use
        // whatever a list search may.
        return super.getSearchCriteria(new ListInfo(new JSONObject().put("search_criteria", rule.getConditions())), sq); //NO I18N
    }

    /**
     * The search criteria of the named filter of the module (filters.json), with the
     * placeholders of its values replaced ("$(current_user)"). An unknown filter fails with
     * 4001.
     */
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        // An unknown module or filter name leaves filter null and fails with 4001 on filter_by.
        JSONObject moduleFilters = FILTERS.optJSONObject(module);
        JSONArray filter = moduleFilters == null ? null : moduleFilters.optJSONArray(filterBy.optString("name")); //NO I18N
        if (filter == null) {
            throw new SDPAPIException(4001, "filter_by"); //NO I18N
        }
        // The filter is copied by a round trip through its text, so replacing placeholders never
        // changes the shared FILTERS.
        JSONArray criteria = new JSONArray(filter.toString());
        for (int i = 0; i < criteria.length(); i++) {
            JSONObject condition = criteria.getJSONObject(i);
            Object value = condition.opt("value"); //NO I18N
            // Only string values that begin with "$(" are placeholders; all other values are kept
            // as written.
            if (value instanceof String && ((String) value).startsWith("$(")) { //NO I18N
                String fieldName = condition.getString("field"); //NO I18N
                // A ".id" suffix is removed to find the field. For example, "owner.id" looks up
                // the field "owner".
                Field field = entity.getFieldByName(fieldName.endsWith(".id") ? fieldName.substring(0, fieldName.length() - 3) : fieldName); //NO I18N
                try {
                    // The replacement is expected to be a JSON object, and only its id is kept as
                    // the condition's value.
                    Object replaced = ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue((String) value, field, EntityOperation.GET);
                    condition.put("value", ((JSONObject) replaced).opt("id")); //NO I18N
                } catch (SDPAPIException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new SDPAPIException(4001, "filter_by"); //NO I18N
                }
            }
        }
        return criteria;
    }

    /**
     * Orders a list by sort_fields (each {field, order}) or sort_field and sort_order, then by
     * id. A field "x.name" sorts on the name of the record the reference field x holds. An
     * unknown field fails with 4001.
     */
    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        JSONArray sortFields = input.getSortFields();
        // A single sort_field with sort_order is turned into a one-entry sort_fields array, so
        // both forms go through the same loop; sort_fields wins when both are given.
        if (sortFields == null && input.getSortField() != null) {
            sortFields = new JSONArray().put(new JSONObject().put("field", input.getSortField()).put("order", input.getSortOrder())); //NO I18N
        }
        for (int i = 0; sortFields != null && i < sortFields.length(); i++) {
            JSONObject sort = sortFields.getJSONObject(i);
            // Sorting is ascending unless the order is "desc" in any case; a missing order sorts
            // ascending.
            query.addSortColumn(new SortColumn(getSortColumn(sort.optString("field"), query), !"desc".equalsIgnoreCase(sort.optString("order")))); //NO I18N
        }
        // The id is always the last sort column, so records with equal sort values keep a fixed
        // order from page to page.
        query.addSortColumn(new SortColumn(getIdColumn(), true));
    }

    private Column getSortColumn(String name, SelectQuery query) throws SDPAPIException {
        // For example, "owner.name" sorts on field "owner" by its referred record's name, while
        // "owner" sorts on the stored column itself.
        boolean byName = name.endsWith(".name"); //NO I18N
        Field field = entity.getFieldByName(byName ? name.substring(0, name.length() - 5) : name);
        // An unknown field, or a ".name" sort on a field that refers to no entity, fails with 4001
        // on sort_field.
        if (field == null || byName && field.getRefEntity() == null) {
            throw new SDPAPIException(4001, "sort_field"); //NO I18N
        }
        // Makes sure the field's column is selected and its table joined before it is sorted on.
        addColumnInSelectQuery(query, field);
        if (!byName) {
            return Column.getColumn(field.getTableName(), field.getColumnName());
        }
        Entity ref = field.getRefEntity();
        // A referred entity with no "name" field is sorted by its identifier instead.
        Field nameField = ref.getFieldByName("name") != null ? ref.getFieldByName("name") : EntityFields.getIdentifierField(ref); //NO I18N
        String alias = field.getName();
        // The referred table is joined under an alias equal to the field's name. Two reference
        // fields to the same entity, such as owner and creator, therefore get separate joins.
        query.addJoin(new Join(field.getTableName(), ref.getTableName(), new String[] {field.getColumnName()}, new String[] {EntityFields.getIdentifierField(ref).getColumnName()},
                field.getTableName(), alias, Join.LEFT_JOIN));
        return Column.getColumn(alias, nameField.getColumnName());
    }

    /**
     * Narrows the records of another entity offered for one of this entity's reference fields;
     * the criteria are unchanged by default.
     *
     * @param joins joins the new criteria need, added to the query by the caller
     */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData,
            Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return cri;
    }

    /**
     * The fields a list asks for (fields_required, changed in place), before the query is built;
     * unchanged by default (null for all fields).
     */
    protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired) {
        return fieldsRequired;
    }

    /**
     * The query of a sub-entity's records that are deleted with their parent: the rows of the
     * table the entity JSON names (table_name), with the column (column_name) that holds the
     * parent's id; the caller restricts them to the parent.
     */
    protected SelectQuery getSelectQueryForSubEntityRecordsDelete(APIRequest apiRequest, EntityBeanObject entityJSON) {
        // Both keys are read with getString, so an entity JSON lacking either one throws rather
        // than giving a partial query.
        String table = entityJSON.getString("table_name"); //NO I18N
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        sq.addSelectColumn(Column.getColumn(table, entityJSON.getString("column_name"))); //NO I18N
        return sq;
    }

    /**
     * The fields users defined under the holder field (the entity's dynamic fields), by name.
     */
    protected Map<String, Field> getDynamicFields(Field holder) {
        Map<String, Field> fields = new LinkedHashMap<>();
        // Walks the fields of the holder's entity in their given order, keeping only the dynamic
        // ones by name; a later field with the same name replaces an earlier one.
        for (Field field : holder.getEntity().getFields()) {
            if (field.isDynamicField()) {
                fields.put(field.getName(), field);
            }
        }
        return fields;
    }

    // ---- metainfo and links

    /**
     * Whether the field is described in the metainfo: any field that is not internal.
     */
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        return !field.isInternal();
    }

    /**
     * The operations the caller may make ({name, method}): for a record self (get), edit (put)
     * and delete, for the entity add (post); each when the caller is authorized for it
     * (isAuthorized with the entity's roles).
     */
    protected JSONArray getLinks(Long id, APIRequest apiRequest, EntityBeanObject bean, boolean forListView, List<String> includeList) throws Exception {
        JSONArray links = new JSONArray();
        // Each triple is the link name, the HTTP method, and the EntityOperation constant whose
        // authorization decides it. With no id only add is offered; with an id, self, edit and
        // delete are.
        String[][] operations = id == null ? new String[][] {{"add", "post", "ADD"}} //NO I18N
                : new String[][] {{"self", "get", "GET"}, {"edit", "put", "UPDATE"}, {"delete", "delete", "DELETE"}}; //NO I18N
        for (String[] op : operations) {
            EntityOperation operation = EntityOperation.valueOf(op[2]);
            // A null includeList offers every authorized link; otherwise a link must also be named
            // in the list.
            if ((includeList == null || includeList.contains(op[0]))
                    && isAuthorized(new AuthInfo(apiRequest.navigationInfo, operation), entity.getRoles(operation), bean, apiRequest)) {
                links.put(new JSONObject().put("name", op[0]).put("method", op[1])); //NO I18N
            }
        }
        return links;
    }

    /**
     * Whether inline media of another record (the image's API path) may be copied into the
     * destination: when the record the media belongs to exists.
     */
    public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo,
            Long userId) throws Exception {
        // The media's parent record is read through its own entity's handler. A handler that is
        // not an AbstractEntityHandler, or a parent record that is gone, answers false.
        APIHandler handler = mediaNavigationInfo.getParentEntity().getHandlerInstance();
        return handler instanceof AbstractEntityHandler && ((AbstractEntityHandler) handler).getPartialData(mediaNavigationInfo.getParentId()) != null;
    }

    // ---- history in a history table and its diff table

    /**
     * The history tables ("historyTable", "historyDiffTable") of the records reached under the
     * navigation, or null for the entity's own.
     */
    protected Map<String, String> getHistoryTables(NavigationInfo navigationInfo) {
        return null;
    }

    /**
     * When getHistoryTables gives nothing, the entity's own history and diff tables are used,
     * under the keys that every caller reads.
     */
    private Map<String, String> historyTables(NavigationInfo navigationInfo) {
        Map<String, String> tables = getHistoryTables(navigationInfo);
        if (tables == null) {
            tables = new HashMap<>();
            tables.put("historyTable", entity.getHistoryTable()); //NO I18N
            tables.put("historyDiffTable", entity.getHistoryDiffTable()); //NO I18N
        }
        return tables;
    }

    /**
     * The entities of the path and their ids: the grandparent when isGrandparentMappingNeeded,
     * the parent, then this entity with the record's id.
     */
    private Map<String, Long> getEntityIDMap(NavigationInfo navigationInfo, Long id) {
        // Insertion order is kept: grandparent, parent, then this record. For example, worklog 7
        // under task 5 under request 3, with grandparent mapping, gives {request: 3, task: 5,
        // worklog: 7}.
        Map<String, Long> map = new LinkedHashMap<>();
        if (navigationInfo != null) {
            NavigationInfo grand = navigationInfo.getGrandParentInfo();
            if (grand != null && isGrandparentMappingNeeded(navigationInfo)) {
                map.put(grand.getParentEntity().getName(), grand.getParentId());
            }
            map.put(navigationInfo.getParentEntity().getName(), navigationInfo.getParentId());
        }
        // This entity is always present, even with no navigation, so the map is never empty.
        map.put(entity.getName(), id);
        return map;
    }

    /**
     * Whether the grandparent of the path is named with the record's history; no by default.
     */
    protected boolean isGrandparentMappingNeeded(NavigationInfo navigationInfo) {
        return false;
    }

    /**
     * Records the operation (addHistoryForOperation); under a parent, the parent is then told
     * with the changed fields that returns (propagateHistoryToParent), whether or not the record
     * has a history of its own (a request's worklog has none).
     */
    @Override
    protected void recordHistory(Long id, String operation, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean)
            throws Exception {
        // No description is passed for the record's own history.
        List<FieldDiff> diffs = addHistoryForOperation(id, operation, null, newdo, olddo, info, oldBean, newBean);
        // Propagation happens only under a parent; a record reached directly tells no one.
        if (info != null) {
            // The new data and bean are sent for an add or edit, and the old ones for a delete,
            // since only one side exists then.
            propagateHistoryToParent(id, operation, null, newdo != null ? newdo : olddo, info, diffs, newBean != null ? newBean : oldBean, getEntityIDMap(info, id),
                    getAdditionalInfoForHistory(id));
        }
    }

    /**
     * With a history table: records the operation (its name from getOperationNameForHistory)
     * with the changed fields of an update (getDiff and the HTML fields), unless an edit changed
     * none. Returns the changed fields. Without one, the same changed fields go to the generic
     * history (when the entity has one), named by their fields' names; an add there also records
     * the ids of the path's records that the entity has a field of.
     */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,
            EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> diffs = new ArrayList<>();
        // Changes are computed only when both the old and new data exist, as in an edit. An add or
        // a delete starts with an empty list.
        if (newdo != null && olddo != null) {
            diffs = getDiff(olddo, newdo);
            // HTML fields are compared separately, from the beans, and appended to the same list.
            getDiffForHtmlField(oldBean, olddo, newBean, newdo, diffs);
        }
        // Without an FK column the entity's history goes to the generic history, and only if the
        // entity needs history at all; the changes are returned either way.
        if (entity.getHistoryFKCol() == null) {
            if (entity.isHistoryNeeded()) {
                List<FieldDiff> own = new ArrayList<>();
                for (FieldDiff diff : diffs) {
                    // A stored column name is mapped back to its field's name; a change whose
                    // column matches no field is kept as it is.
                    Field field = EntityFields.getFieldByColumnName(entity, diff.getFieldOrColName());
                    own.add(field == null ? diff : new FieldDiff(field.getName(), diff.getOldValue(), diff.getNewValue()));
                }
                // An add names the records of its path that it refers to, which find it by them once it is gone.
                for (Map.Entry<String, Long> held : "add".equals(operation) && info != null ? getEntityIDMap(info, (Long) id).entrySet() : Collections.<Map.Entry<String, Long>>emptySet()) { //NO I18N
                    // This record itself is skipped, as is any ancestor the entity has no field
                    // for.
                    if (!held.getKey().equals(entity.getName()) && entity.getFieldByName(held.getKey()) != null) {
                        own.add(new FieldDiff(held.getKey(), null, held.getValue()));
                    }
                }
                addHistory(id, operation, desc, own);
            }
            return diffs;
        }
        Map<String, Long> entityIDMap = getEntityIDMap(info, (Long) id);
        // An edit that changed nothing is not written. An add or delete is always written, even
        // with no changes.
        if (!"edit".equals(operation) || !diffs.isEmpty()) { //NO I18N
            Map<String, String> tables = historyTables(info);
            // The stored operation name may be changed by getOperationNameForHistory, for example
            // with the path's ids.
            writeHistory(tables.get("historyTable"), tables.get("historyDiffTable"), (Long) id, getOperationNameForHistory(entity, operation, entityIDMap), desc, diffs); //NO I18N
        }
        return diffs;
    }

    /**
     * Writes a history row of the record (the history table's FK column holding the id) and a
     * diff row per changed field.
     */
    protected void writeHistory(String historyTable, String diffTable, Long recordId, String operation, String desc, List<FieldDiff> diffs) throws Exception {
        // A single record is written as a one-entry map from the entity's FK column to its id.
        writeHistory(historyTable, diffTable, Collections.singletonMap(entity.getHistoryFKCol(), recordId), operation, desc, diffs);
    }

    /**
     * Writes a history row of the records (each FK column holding its record's id) and a diff
     * row per changed field.
     */
    protected void writeHistory(String historyTable, String diffTable, Map<String, Long> recordIds, String operation, String desc, List<FieldDiff> diffs) throws Exception {
        // The history row and all its diff rows go in one DataObject and are stored by a single
        // add.
        DataObject history = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row(historyTable);
        // Each key is a FK column of the history table, so one history row can name several
        // records.
        for (Map.Entry<String, Long> recordId : recordIds.entrySet()) {
            row.set(recordId.getKey(), recordId.getValue());
        }
        row.set(historyColumns.get("operation"), operation); //NO I18N
        // The time is stored as epoch milliseconds, and the operator is the logged-in user of the
        // current API context.
        row.set(historyColumns.get("time"), System.currentTimeMillis()); //NO I18N
        row.set(historyColumns.get("operator"), APIContext.getLoggedInUserId()); //NO I18N
        row.set(historyColumns.get("description"), desc); //NO I18N
        history.addRow(row);
        for (FieldDiff diff : diffs) {
            Row diffRow = new Row(diffTable);
            // Each diff row copies whatever id the unsaved history row holds, linking them as they
            // are stored together.
            diffRow.set(historyColumns.get("id"), row.get(historyColumns.get("id"))); //NO I18N
            diffRow.set("COLUMNNAME", diff.getFieldOrColName()); //NO I18N
            // Values pass through toHistoryValue before they are stored as previous and current
            // values.
            diffRow.set("PREV_VALUE", toHistoryValue(diff.getOldValue())); //NO I18N
            diffRow.set("CURRENT_VALUE", toHistoryValue(diff.getNewValue())); //NO I18N
            history.addRow(diffRow);
        }
        DataAccessUtil.getInstance().add(history);
    }

    /**
     * Extra information passed to the parent with a record's history; none by default.
     */
    protected JSONObject getAdditionalInfoForHistory(Long entityId) throws Exception {
        return new JSONObject();
    }

    /**
     * The name an operation is recorded under; the operation itself by default.
     */
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        return operation;
    }

    /**
     * The name a field's changes are recorded under: its column by default.
     */
    protected String getColumnNameForHistoryDiff(Field field) {
        return field.getColumnName();
    }

    /**
     * The changed columns of the record's rows: each editable field (not an HTML one) whose value
     * differs, under getColumnNameForHistoryDiff (a time spent as text, "2 Hrs 30 Mins"); a missing
     * data object (of an add or a delete) holds no values.
     */
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> diffs = new ArrayList<>();
        for (Field field : entity.getFields()) {
            // Read-only fields are not compared, and HTML fields are left to getDiffForHtmlField.
            if (field.isReadOnly() || field.isHtmlField()) {
                continue;
            }
            // Each field is read from the first row of its own table. A missing DataObject or row
            // counts as no value, so a field added in another table shows as a change from null.
            Row oldRow = olddo == null ? null : olddo.getRow(field.getTableName());
            Row newRow = newdo == null ? null : newdo.getRow(field.getTableName());
            Object before = oldRow == null ? null : oldRow.get(field.getColumnName());
            Object after = newRow == null ? null : newRow.get(field.getColumnName());
            // Values are compared by their text, so two numbers with the same digits but different
            // Java types are equal, and null equals null.
            if (!Objects.equals(before == null ? null : before.toString(), after == null ? null : after.toString())) {
                // A time field's milliseconds are recorded as readable text. For example, 9000000
                // ms, which is two and a half hours, is recorded in the utility's text form.
                if (field.getType() == FieldType.TIMEDIFF) {
                    before = before == null ? null : OperationalHourUtil.getInstance().convertMillisecondsToTime(((Number) before).longValue());
                    after = after == null ? null : OperationalHourUtil.getInstance().convertMillisecondsToTime(((Number) after).longValue());
                }
                diffs.add(new FieldDiff(getColumnNameForHistoryDiff(field), before, after));
            }
        }
        return diffs;
    }

    /**
     * Adds the changes of the HTML fields, compared as text ("" counts as no value).
     */
    protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject oldo, EntityBeanObject newBean, DataObject newdo, List<FieldDiff> diffForHistory) throws Exception {
        // Needs both beans, so an add or a delete records no HTML changes.
        if (oldBean == null || newBean == null) {
            return;
        }
        for (Field field : EntityFields.getHtmlFields(entity)) {
            String before = oldBean.optString(field);
            String after = newBean.optString(field);
            if (!before.equals(after)) {
                // An empty string is recorded as null, so clearing a field reads as a change to no
                // value.
                diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), before.isEmpty() ? null : before, after.isEmpty() ? null : after));
            }
        }
    }

    /**
     * Tells the parent of an added or deleted record, when the parent records its sub-entities'
     * adds and deletes (addHistoryForChildOperation of the parent's handler).
     */
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues,
            EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        Entity parent = info == null ? null : info.getParentEntity();
        // Only adds and deletes are propagated, and only when the parent entity keeps history and
        // records its sub-entities' changes.
        if (parent == null || !parent.isHistoryNeeded() || !parent.isSubEntityHistoryNeeded() || !("add".equals(operation) || "delete".equals(operation))) { //NO I18N
            return;
        }
        APIHandler handler = parent.getHandlerInstance();
        // The parent is told only when its handler is a DefaultEntityHandler, using this entity's
        // name for the operation.
        if (handler instanceof DefaultEntityHandler) {
            ((DefaultEntityHandler) handler).addHistoryForChildOperation(info.getParentId(), entity, getOperationNameForHistory(entity, operation, entityIDMap), desc, partialObj,
                    childDO, entityIDMap);
        }
    }

    /**
     * With a history table: records in the history of the record of the id that a sub-entity's
     * record was added or deleted, with the child's values (getHistoryDiffValuesForChildOperation).
     */
    @Override
    protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObject, DataObject childDO,
            Map<String, Long> entityIDMap) throws Exception {
        // Without an FK column, the generic child history is used instead.
        if (entity.getHistoryFKCol() == null) {
            super.addHistoryForChildOperation(id, childEntity, operation, desc, childObject, childDO, entityIDMap);
            return;
        }
        // With an FK column, the child's values are written into this record's own history under
        // the operation name it was given.
        writeHistory(entity.getHistoryTable(), entity.getHistoryDiffTable(), id, operation, desc, getHistoryDiffValuesForChildOperation(childEntity, childObject, childDO));
    }

    /**
     * The values of a sub-entity's record recorded with its add or delete: each of its values
     * as a new value.
     */
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws Exception {
        List<FieldDiff> diffs = new ArrayList<>();
        // A null object yields no values. Otherwise every key becomes a change from null, for a
        // delete as well as an add.
        if (partialObj != null) {
            for (String key : partialObj.keySet()) {
                diffs.add(new FieldDiff(key, null, partialObj.get(key)));
            }
        }
        return diffs;
    }

    /**
     * The query of the history: the history table joined to its diff table.
     */
    protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception {
        // The list's first table is the history table and its second is the diff table. LEFT_JOIN
        // keeps history rows with no diff rows, such as adds and deletes.
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableList.get(0)));
        sq.addJoin(new Join(tableList.get(0), tableList.get(1), new String[] {historyColumns.get("id")}, new String[] {historyColumns.get("id")}, Join.LEFT_JOIN)); //NO I18N
        return sq;
    }

    /**
     * The history records of the record of the id (of all the records reached under the
     * navigation when there is none), meeting the search criteria on "operation" (the stored
     * names) and "field" (the changed fields' names, in any case). Any other field or condition
     * fails with 4001. Under a parent, the records that are gone and whose add its history holds
     * are kept. The history holds only the records the caller may get (getScopeCriteria, as
     * getSelectQueryForEntityGet limits them); a technician's, those no longer there too, but
     * for one whose requests are scoped only those that a request he may get held.
     */
    protected Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        Map<String, String> tables = historyTables(navigationInfo);
        Column fk = Column.getColumn(tables.get("historyTable"), entity.getHistoryFKCol()); //NO I18N
        Criteria criteria;
        // With a record id, only that record's history is selected.
        if (entityId != null) {
            criteria = new Criteria(fk, entityId, 0);
        } else if (navigationInfo != null) {
            SelectQuery records = new SelectQueryImpl(Table.getTable(getTableName()));
            records.addSelectColumn(getIdColumn());
            joinOtherTables(records);
            applyScopingRulesForSelectQuery(records, APIContext.getAPIRequest());
            records.setCriteria(and(records.getCriteria(), getParentCriteria(navigationInfo)));
            criteria = new Criteria(fk, new DerivedColumn(getIdColumn().getColumnName(), records), 8);
            // Records under the parent that are gone, found through the parent's history, are
            // added with or, so their history is still answered.
            List<Long> deleted = getIdsInParentHistory(navigationInfo);
            criteria = deleted.isEmpty() ? criteria : criteria.or(new Criteria(fk, deleted.toArray(), 8));
        } else {
            // With neither id nor navigation, no record condition is set here; the search and
            // scope conditions still apply.
            criteria = null;
        }
        JSONArray conditions = input.getSearchCriteria();
        Criteria search = null;
        for (int i = 0; conditions != null && i < conditions.length(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            String field = condition.optString("field"); //NO I18N
            // Only "operation", matched on the history table, and "field", matched on the diff
            // table's column name, may be searched.
            Column column = "operation".equals(field) ? Column.getColumn(tables.get("historyTable"), historyColumns.get("operation")) //NO I18N
                    : ("field".equals(field) ? Column.getColumn(tables.get("historyDiffTable"), "COLUMNNAME") : null); //NO I18N
            // The condition defaults to "is"; "is not" and "not in" negate it, and any other
            // condition fails with 4001.
            String op = condition.optString("condition", "is"); //NO I18N
            boolean negate = "is not".equals(op) || "not in".equals(op); //NO I18N
            if (column == null || !(negate || "is".equals(op) || "in".equals(op))) { //NO I18N
                throw new SDPAPIException(4001, "search_criteria"); //NO I18N
            }
            JSONArray values = condition.optJSONArray("values"); //NO I18N
            // A values array becomes an Object array for a list comparison; otherwise the single
            // value is used.
            Object value = values != null ? values.toList().toArray() : condition.opt("value"); //NO I18N
            // The final false makes the comparison ignore case, so field names match in any case,
            // as the method's contract states.
            Criteria crit = new Criteria(column, value, values != null ? (negate ? 9 : 8) : (negate ? 1 : 0), false);
            // Conditions are combined left to right with no precedence. For example, A, then B
            // with "or", then C gives (A or B) and C.
            search = search != null && "or".equalsIgnoreCase(condition.optString("logical_operator")) ? search.or(crit) : and(search, crit); //NO I18N
        }
        criteria = and(criteria, search);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // A request marked skipAuthorization sees the history of every record the conditions above
        // select.
        Criteria scope = apiRequest.skipAuthorization ? null : getScopeCriteria(apiRequest);
        if (scope != null) {
            SelectQuery visible = new SelectQueryImpl(Table.getTable(getTableName()));
            visible.addSelectColumn(getIdColumn());
            joinOtherTables(visible);
            visible.setCriteria(scope);
            // held matches the records the caller may see now, through a subquery under the scope.
            Criteria held = new Criteria(fk, new DerivedColumn(getIdColumn().getColumnName(), visible), 8);
            // A technician may also see the history of records no longer in the table.
            if (ServiceDeskUtil.getInstance().isTechnician()) {
                SelectQuery there = new SelectQueryImpl(Table.getTable(getTableName()));
                there.addSelectColumn(getIdColumn());
                Criteria gone = new Criteria(fk, new DerivedColumn(getIdColumn().getColumnName(), there), 9);
                // One whose requests are scoped: only those that a request he may get held (their add in its history).
                Entity request = Entity.getByName("request"); //NO I18N
                Criteria hisRequests = ((DefaultEntityHandler) request.getHandlerInstance()).getCriteriaForHistoryRecords();
                if (hisRequests != null) {
                    SelectQuery his = new SelectQueryImpl(Table.getTable(request.getTableName()));
                    his.addSelectColumn(Column.getColumn(request.getTableName(), request.getIdentifierField().getColumnName()));
                    his.setCriteria(hisRequests);
                    // The ids are those held in the history of the requests the technician may
                    // get. With none, gone becomes null and no gone record is visible.
                    List<Long> ids = ((DefaultEntityHandler) Entity.getByName("request_task").getHandlerInstance()).getIdsInHistoryOf(request, //NO I18N
                            new DerivedColumn(request.getIdentifierField().getColumnName(), his), new ArrayList<>());
                    gone = ids.isEmpty() ? null : gone.and(new Criteria(fk, ids.toArray(), 8));
                }
                // The records the caller may see now, or, for a technician, the allowed gone
                // records.
                held = gone == null ? held : held.or(gone);
            }
            criteria = and(criteria, held);
        }
        return criteria;
    }

    /**
     * The order of the history: newest first.
     */
    protected List<SortColumn> getHistorySortColumn(ListInfo listInfo, SelectQuery selectQuery) throws Exception {
        List<SortColumn> sorts = new ArrayList<>();
        // Sorted on the time column of the query's first table, which is the history table,
        // descending so the newest comes first.
        sorts.add(new SortColumn(Column.getColumn(selectQuery.getTableList().get(0).getTableName(), historyColumns.get("time")), false)); //NO I18N
        return sorts;
    }

    /**
     * The operation name shown for a stored one; the stored name by default.
     */
    protected String transformOperationName(String operationName, DataObject historyDiffDO) {
        return operationName;
    }

    /**
     * The history JSON of a history row, as it is answered; unchanged by default.
     */
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        return historyJson;
    }

    /**
     * A changed field of a record in the entity's history table (no history_fk_column), as
     * transformHistoryDiffRow gives it.
     */
    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        // A generic history change carries no row and no operation name, so both are passed as
        // null.
        return (JSONObject) transformHistoryDiffRow(null, null, histDiff.getString("field"), histDiff.opt("previous_value"), histDiff.opt("current_value"), false); //NO I18N
    }

    /**
     * The JSON of a changed field of a history row (getJSONForDiffRow), or null to leave it out.
     */
    protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted)
            throws Exception {
        return getJSONForDiffRow(fieldOrColumnName, currentValue, previousValue);
    }

    /**
     * {field: {name, display_name}, previous_value, current_value} of a recorded change: the field
     * whose column (or name) it is, with a referred record's id shown as that record
     * (getNameForReferEntity).
     */
    protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {
        // The column name is tried first and then the field's name, since FK history stores
        // columns and generic history stores names. The parameters come current value first, then
        // previous.
        Field field = EntityFields.getFieldByColumnName(entity, fieldOrColName);
        if (field == null) {
            field = entity.getFieldByName(fieldOrColName);
        }
        String name = field == null ? fieldOrColName : field.getName();
        JSONObject json = new JSONObject();
        json.put("field", new JSONObject().put("name", name).put("display_name", field == null ? fieldOrColName : field.getDisplayValue())); //NO I18N
        // A change whose field cannot be found keeps its raw values, wrapped as JSON.
        json.put("previous_value", field == null || prevVal == null ? JSONObject.wrap(prevVal) : getNameForReferEntity(prevVal, field)); //NO I18N
        json.put("current_value", field == null || curVal == null ? JSONObject.wrap(curVal) : getNameForReferEntity(curVal, field)); //NO I18N
        return json;
    }

    /**
     * A recorded value of the field as it is shown: for a reference field the referred record (a
     * bean of its entity, such as a UserBean), else the value.
     */
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        // A value of a non-reference field is answered as it is, with null answered as
        // JSONObject.NULL.
        if (field.getType() != FieldType.ENTITY || value == null) {
            return value == null ? JSONObject.NULL : value;
        }
        Entity ref = field.getRefEntity();
        // The id is parsed from its text form, so a stored string or number both work.
        EntityBeanObject partial = ((AbstractEntityHandler) ref.getHandlerInstance()).getPartialData(Long.valueOf(value.toString()));
        // A referred record that is gone is answered as its raw id.
        if (partial == null) {
            return value;
        }
        // A fresh bean of the referred entity is merged with the partial data, so it is answered
        // in that entity's shape.
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(ref);
        bean.merge(partial);
        return bean;
    }

    /**
     * One page of the history (newest first): each history row with its operation
     * (transformOperationName), operator, time, description, the record and the changed fields
     * (transformHistoryDiffRow), then transformHistoryJson.
     */
    protected APIResult getTableHistory(APIRequest apiRequest) throws Exception {
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        Map<String, String> tables = historyTables(navigationInfo);
        String historyTable = tables.get("historyTable"); //NO I18N
        String diffTable = tables.get("historyDiffTable"); //NO I18N
        String idColumn = historyColumns.get("id"); //NO I18N
        SelectQuery sq = buildHistorySelectQuery(Arrays.asList(historyTable, diffTable), navigationInfo);
        // Every column of both tables is selected, since diff rows are read back from the same
        // fetch.
        sq.addSelectColumn(Column.getColumn(historyTable, "*")); //NO I18N
        sq.addSelectColumn(Column.getColumn(diffTable, "*")); //NO I18N
        Criteria criteria = getHistoryFilterCriteria(listInfo, apiRequest.entityId, navigationInfo);
        // A null criteria leaves the query with no condition.
        if (criteria != null) {
            sq.setCriteria(criteria);
        }
        for (SortColumn sort : getHistorySortColumn(listInfo, sq)) {
            sq.addSortColumn(sort);
        }
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        List<Row> rows = new ArrayList<>();
        // When isOfAnotherParent holds for the request, no rows are answered.
        for (Iterator it = dobj.containsTable(historyTable) && !isOfAnotherParent(apiRequest) ? dobj.getRows(historyTable) : new ArrayList().iterator(); it.hasNext();) {
            rows.add((Row) it.next());
        }
        JSONArray records = new JSONArray();
        // Paging is done in memory after every matching row is read, and the start index is
        // 1-based. For example, start 11 with row_count 10 answers the rows at indices 10 to 19.
        int first = listInfo.getStartIndex() - 1;
        for (int i = first; i < rows.size() && i < first + listInfo.getRowCount(); i++) {
            Row row = rows.get(i);
            // A history row's diff rows are picked out of the fetched DataObject by its history
            // id, so no query is made per row.
            DataObject diffDO = dobj.getDataObject(diffTable, new Criteria(Column.getColumn(diffTable, idColumn), row.get(idColumn), 0));
            String stored = (String) row.get(historyColumns.get("operation")); //NO I18N
            JSONObject json = new JSONObject();
            json.put("id", row.get(idColumn)); //NO I18N
            json.put("operation", transformOperationName(stored, diffDO)); //NO I18N
            Object operator = row.get(historyColumns.get("operator")); //NO I18N
            // The operator id is resolved through the user entity's handler to its partial data; a
            // row with no operator is answered as JSON null.
            json.put("operated_by", operator == null ? JSONObject.NULL : JSONObject.wrap(((AbstractEntityHandler) Entity.getByName("user").getHandlerInstance()).getPartialData((Long) operator))); //NO I18N
            json.put("operated_time", new JSONObject().put("value", row.get(historyColumns.get("time")))); //NO I18N
            json.putOpt("description", row.get(historyColumns.get("description"))); //NO I18N
            // The record is answered by its partial data, or as just its id when it is gone.
            Long recordId = (Long) row.get(entity.getHistoryFKCol());
            EntityBeanObject record = getPartialData(recordId);
            json.put(entity.getName(), record == null ? new JSONObject().put("id", recordId) : record); //NO I18N
            JSONArray diff = new JSONArray();
            for (Iterator it = diffDO.containsTable(diffTable) ? diffDO.getRows(diffTable) : new ArrayList().iterator(); it.hasNext();) {
                Row diffRow = (Row) it.next();
                Object entry = transformHistoryDiffRow(diffRow, stored, (String) diffRow.get("COLUMNNAME"), diffRow.get("PREV_VALUE"), diffRow.get("CURRENT_VALUE"), false); //NO I18N
                // A null from transformHistoryDiffRow leaves that change out of the answer.
                if (entry != null) {
                    diff.put(entry);
                }
            }
            json.put("diff", diff); //NO I18N
            records.put(transformHistoryJson(json, row));
        }
        // No total is given (-1). More records are reported when rows remain past this page.
        ListResponse lr = new ListResponse("history", records, listInfo, new EntityMessages(), -1, rows.size() > first + listInfo.getRowCount()); //NO I18N
        apiRequest.er = lr;
        return new APIResult(lr);
    }
}
