/*
 * Runs every API call on an entity backed by a single table: handleOperation routes a request to
 * get, list, add, edit, delete, the allowed values or total of a reference field, metainfo,
 * history or upload. Writes follow one order: validate, listeners before, build or change the data
 * object, write, listeners after, re-read the record, then record history. Reads go through
 * getSelectQueryForEntityGet, whose parent criterion depends on the request in APIContext. List
 * pages fetch one row more than asked, to know whether another page exists. Protected hooks
 * (scoping, filter criteria, metainfo fields, history names and criteria) let subclasses narrow
 * each step.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Map;

import javax.servlet.http.Part;

import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

/**
 * The generic operations of an entity on its table: get one, list, add, update and delete, the
 * allowed values of a reference field and the history; each calls the hooks its subclasses
 * override.
 */
public class DefaultEntityHandler extends AbstractEntityHandler {

    public DefaultEntityHandler(Entity entity) {
        super(entity);
    }

    /**
     * A path ending in a reference field lists that field's allowed values; the convenience
     * operation "metainfo" describes the fields, "history" lists the history, "upload" (PUT, for an
     * entity with an attachment module) keeps files; any other convenience operation fails with 4007, as
     * does any call on an entity without a table; otherwise GET with an id gets the record, GET
     * without one lists, ADD adds, UPDATE and DELETE (with an id) update and delete.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        // An entity without a table fails before any routing.
        if (getTableName() == null) {
            throw new SDPAPIException(4007);
        }
        // Reference-field paths are routed first: total_count with GET, then GET without an id for
        // the allowed values; any other call on such a path fails with 4007 below.
        if (navigationInfo != null && navigationInfo.getRefField() != null && apiRequest.operation == EntityOperation.GET && "total_count".equals(apiRequest.convenienceOperationName)) { //NO I18N
            return getTotalCountOfField(apiRequest);
        }
        if (navigationInfo != null && navigationInfo.getRefField() != null && apiRequest.operation == EntityOperation.GET && apiRequest.entityId == null) {
            return getAllowedValues(apiRequest);
        }
        // metainfo answers only a GET.
        if ("metainfo".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.GET) { //NO I18N
            return APIResult.of(apiRequest, "metainfo", getMetaInfoFor(apiRequest)); //NO I18N
        }
        // For an entity without history, "history" falls through to the 4007 below.
        if ("history".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.GET && entity.isHistoryNeeded()) { //NO I18N
            return getHistory(apiRequest);
        }
        // An upload must be an UPDATE on an entity with an attachment module; otherwise it also
        // falls through to 4007.
        if ("upload".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.UPDATE && entity.getAttachmentModule() != null) { //NO I18N
            return upload(apiRequest);
        }
        // Any convenience operation or reference-field path not routed above ends here.
        if (apiRequest.convenienceOperationName != null || (navigationInfo != null && navigationInfo.getRefField() != null)) {
            throw new SDPAPIException(4007);
        }
        switch (apiRequest.operation) {
            case GET:
                // A GET without an id lists; a GET with an id reads that record.
                if (apiRequest.entityId == null) {
                    return list(apiRequest);
                }
                return respond(apiRequest, get(apiRequest.entityId));
            case ADD:
                return add(apiRequest);
            case UPDATE:
                return edit(apiRequest);
            // Every operation other than GET, ADD and UPDATE deletes.
            default:
                return delete(apiRequest);
        }
    }

    private APIResult respond(APIRequest apiRequest, EntityBeanObject bean) {
        // A null bean, as a delete answers, is sent without scoping, under the record name.
        if (bean != null) {
            scopeEntityData(apiRequest, bean);
        }
        return APIResult.of(apiRequest, entity.getRecordName(), bean);
    }

    /**
     * Narrows the record answered to the caller (such as fields of disabled modules); nothing by
     * default.
     */
    public void scopeEntityData(APIRequest apiRequest, EntityBeanObject responseObj) {
    }

    /**
     * The record's data object, read with getSelectQueryForEntityGet.
     */
    public DataObject getEntityDO(Long id) throws Exception {
        // The query runs as built, so its parent criterion depends on the request in APIContext at
        // the time of the call.
        return DataAccessUtil.getInstance().get(getSelectQueryForEntityGet(id));
    }

    /**
     * The record's JSON; an unknown id fails with 4001.
     */
    public EntityBeanObject get(Long entityId) throws Exception {
        // Fails with 4001 for an id not found, including an id under another parent when the
        // current request is on this entity.
        return get(entityId, getEntityDO(entityId));
    }

    public EntityBeanObject get(Long entityId, DataObject dobj) throws Exception {
        // The id is not used; the record is the first row of the entity's table in the data
        // object.
        return convertToJSON(APIContext.getAPIRequest(), dobj);
    }

    /**
     * One page of records: the select columns (addSelectColumnsToSelectQuery), the parent's,
     * the search (getSearchCriteria) and the filter criteria (getFilterCriteria), the scoping (applyScopingRulesForSelectQuery), the
     * order (handleSortField), the total count when asked for (getTotalCount), then the page.
     * Each record of the page is answered as a GET of it is: only when the caller may get it
     * (isAuthorized, unless the call skips authorization), read and converted by get, scoped by
     * scopeEntityData, with the fields asked for.
     */
    protected APIResult list(APIRequest apiRequest) throws Exception {
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        // The query carries columns and criteria; the order is added next, and the count runs
        // before getPage gives it a range, so the total covers every page.
        SelectQuery sq = getListQuery(apiRequest);
        handleSortField(listInfo, sq);
        // -1 is passed when no count was asked for.
        long total = listInfo.isTotalCountRequired() ? getTotalCount(sq) : -1;
        // Up to rowCount + 1 rows are read; the extra one only shows that a next page exists.
        List<Row> rows = getPage(sq, getTableName(), listInfo);
        List<String> names = new ArrayList<>();
        for (Field field : getListFields(listInfo)) {
            names.add(field.getName());
        }
        // With fields_required, each record is trimmed to the list fields after scoping.
        boolean someFields = listInfo.getRequiredFields() != null;
        JSONArray records = new JSONArray();
        // Only the first rowCount rows are written: with row_count 10 and 11 rows fetched, 10 are
        // written and the response says more exist.
        for (int i = 0; i < rows.size() && i < listInfo.getRowCount(); i++) {
            // The id column's value may be any Number and is taken as a long.
            Long id = ((Number) rows.get(i).get(getIdColumn().getColumnName())).longValue();
            // Records the caller may not get are left out, so a page can hold fewer than rowCount
            // records while the total still counts them.
            if (apiRequest.skipAuthorization || isAuthorizedToGet(apiRequest, id)) {
                // Each record is read again in full by get rather than taken from the list row, so
                // an override of get shapes list records too.
                EntityBeanObject record = get(id);
                scopeEntityData(apiRequest, record);
                if (someFields) {
                    record.keySet().retainAll(names);
                }
                records.put(record);
            }
        }
        // Whether more records exist comes from the extra row, not from the total.
        ListResponse lr = new ListResponse(entity.getName(), records, listInfo, new EntityMessages(), total, rows.size() > listInfo.getRowCount());
        // The response is also kept on the request.
        apiRequest.er = lr;
        return new APIResult(lr);
    }

    /**
     * The query of the records a list finds (unordered, every page): the select columns
     * (addSelectColumnsToSelectQuery), the parent's, the search and the filter criteria, the scoping.
     */
    public SelectQuery getListQuery(APIRequest apiRequest) throws Exception {
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        SelectQuery sq = new SelectQueryImpl(Table.getTable(getTableName()));
        addSelectColumnsToSelectQuery(sq, listInfo);
        // Parent, search and filter criteria are merged, and any of them may be null; the query is
        // passed to getSearchCriteria and getFilterCriteria so they can add to it.
        sq.setCriteria(and(and(getParentCriteria(apiRequest.navigationInfo), getSearchCriteria(listInfo, sq)), getFilterCriteria(sq, listInfo, apiRequest.navigationInfo)));
        // Scoping runs after the criteria are set, so it can narrow them further.
        applyScopingRulesForSelectQuery(sq, apiRequest);
        return sq;
    }

    /**
     * Whether the caller of the list may get the record of the id: isAuthorized for a GET of it,
     * made as a call within the list's call.
     */
    private boolean isAuthorizedToGet(APIRequest apiRequest, Long id) throws Exception {
        // A sub-request built from the list's call, asking for a GET of this one record.
        APIRequest recordRequest = new APIRequest.SubApiRequest(apiRequest);
        recordRequest.entity = apiRequest.entity;
        recordRequest.entityId = id;
        recordRequest.operation = EntityOperation.GET;
        recordRequest.navigationInfo = apiRequest.navigationInfo;
        recordRequest.inputData = apiRequest.inputData;
        recordRequest.userId = apiRequest.userId;
        // Without a navigation, none is passed; otherwise modifyNavigationInfo adjusts it to this
        // id.
        NavigationInfo navigationInfo = apiRequest.navigationInfo == null ? null : modifyNavigationInfo(id, apiRequest.navigationInfo);
        // The record is checked against the roles the entity defines for GET, with no bean.
        return isAuthorized(new AuthInfo(navigationInfo, EntityOperation.GET), entity.getRoles(EntityOperation.GET), null, recordRequest);
    }

    /**
     * Whether a GET of the record of the id under the navigation (the path above it), made as a
     * call within the given call, finds it: the record belongs to the navigation's parent and,
     * for an entity with a list scope, the caller's list there holds it. A top-level record of an
     * entity without a list scope is not read (its rights decide).
     */
    public boolean isFoundUnder(Long id, NavigationInfo navigationInfo, APIRequest apiRequest) throws Exception {
        // Without a parent id and without a scope class, nothing is read and the record counts as
        // found.
        if ((navigationInfo == null || navigationInfo.getParentId() == null) && entity.getScopeClass() == null) {
            return true;
        }
        APIRequest recordRequest = new APIRequest.SubApiRequest(apiRequest);
        recordRequest.entity = entity;
        recordRequest.entityId = id;
        recordRequest.operation = EntityOperation.GET;
        recordRequest.navigationInfo = navigationInfo;
        recordRequest.inputData = apiRequest.inputData;
        recordRequest.userId = apiRequest.userId;
        // skipAuthorization is carried over from the given call.
        recordRequest.skipAuthorization = apiRequest.skipAuthorization;
        APIRequest current = APIContext.getAPIRequest();
        // The sub-request is made current so that getSelectQueryForEntityGet sees a call on this
        // entity and applies this navigation's parent criterion rather than the outer call's.
        APIContext.setAPIRequest(recordRequest);
        try {
            // The record is found when the read returns a row of the entity's table.
            return getEntityDO(id).containsTable(getTableName());
        } finally {
            // The outer request is restored even when the read fails.
            APIContext.setAPIRequest(current);
        }
    }

    /**
     * The criteria of the list's filter (list_info filter_by), or null for none; none by default.
     */
    protected Criteria getFilterCriteria(SelectQuery selectQuery, ListInfo listInfo, NavigationInfo navigationInfo) throws Exception {
        return null;
    }

    /**
     * Whether the metainfo describes the field; every field by default.
     */
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo navigationInfo) {
        return true;
    }

    /**
     * The entity's metainfo: its name and its fields (includeFieldInMetainfo), each with its
     * type, whether it is mandatory, read-only, searchable and sortable, and for a reference
     * field the path of its allowed values (lookup, such as /requests/5/tasks/owner).
     */
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject fields = new JSONObject();
        // Fields are described in the entity's order, and one excluded by includeFieldInMetainfo
        // is left out.
        for (Field field : entity.getFields()) {
            if (!includeFieldInMetainfo(field, apiRequest.inputData, apiRequest.navigationInfo)) {
                continue;
            }
            JSONObject meta = new JSONObject();
            meta.put("name", field.getName()); //NO I18N
            // A reference field is typed "lookup"; any other field takes its type's name in lower
            // case.
            meta.put("type", field.getRefEntity() != null ? "lookup" : field.getType().name().toLowerCase()); //NO I18N
            meta.put("mandatory", field.isMandatory()); //NO I18N
            meta.put("read_only", field.isReadOnly()); //NO I18N
            // Every field is described as searchable and sortable.
            meta.put("searchable", true); //NO I18N
            meta.put("sortable", true); //NO I18N
            if (field.getRefEntity() != null) {
                // The lookup path is the entity's path plus the field name.
                meta.put("href", getEntityPath(apiRequest.navigationInfo) + "/" + field.getName()); //NO I18N
            }
            fields.put(field.getName(), meta);
        }
        return new JSONObject().put("name", entity.getName()).put("display_name", entity.getDisplayValue()).put("fields", fields); //NO I18N
    }

    /** The path of the entity's records under the navigation, such as /requests/5/tasks. */
    private String getEntityPath(NavigationInfo navigationInfo) {
        // With no parent id the path is top-level, such as /tasks; only one parent level ever
        // appears, never the grandparent.
        if (navigationInfo == null || navigationInfo.getParentId() == null) {
            return "/" + entity.getPluralName(); //NO I18N
        }
        Entity parent = navigationInfo.getParentEntity();
        return "/" + parent.getPluralName() + "/" + navigationInfo.getParentId() + "/" + entity.getPluralName(); //NO I18N
    }

    /**
     * The link that opens the record in the web client, or null when the entity has no page of
     * its own.
     */
    protected String generateLink(Long entityId, String value, EntityBeanObject bean) {
        return null;
    }

    /**
     * The rows of the page list_info asks for, and one more when there is a next page.
     */
    private List<Row> getPage(SelectQuery sq, String table, ListInfo listInfo) throws Exception {
        // The range starts at list_info's start index and asks for one row more than the page, for
        // the next-page check; it changes the query passed in.
        sq.setRange(new Range(listInfo.getStartIndex(), listInfo.getRowCount() + 1));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        List<Row> rows = new ArrayList<>();
        // A query that finds no rows gives an empty list.
        if (dobj.containsTable(table)) {
            Iterator<?> it = dobj.getRows(table);
            while (it.hasNext()) {
                rows.add((Row) it.next());
            }
        }
        return rows;
    }

    /**
     * One page of the records this entity offers for the reference field the path ends in: the
     * fields of getFieldsForAllowedValues, the referring handler's criteria, the search criteria, the scoping
     * (applyScopingRulesForSelectQuery), the order and, when asked for, the total count
     * (getTotalCount). The page is written under the field's name.
     */
    protected APIResult getAllowedValues(APIRequest apiRequest) throws Exception {
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        List<Field> fields = new ArrayList<>();
        // The names are mapped back to the entity's fields in the order getFieldsForAllowedValues
        // gives them.
        for (String name : getFieldsForAllowedValues()) {
            fields.add(entity.getFieldByName(name));
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable(getTableName()));
        for (Field field : fields) {
            sq.addSelectColumn(Column.getColumn(getTableName(), field.getColumnName()));
        }
        Criteria criteria = null;
        // The parent entity's handler, the one that owns the reference field, decides which
        // records are offered. A dynamic handler starts from a criterion on every record's id and
        // may add joins, which are copied onto the query.
        APIHandler referring = apiRequest.navigationInfo.getParentEntity().getHandlerInstance();
        if (referring instanceof DynamicEntityHandler) {
            // The referring entity's handler narrows the records it offers (from all records).
            ArrayList<Join> joins = new ArrayList<>();
            criteria = ((DynamicEntityHandler) referring).modifyCriteriaForReferEntityAllowedValues(new Criteria(getIdColumn(), null, 1), entity,
                    apiRequest.navigationInfo.getParentId(), apiRequest.navigationInfo.getRefField(), null, null, joins, apiRequest);
            for (Join join : joins) {
                sq.addJoin(join);
            }
        } else if (referring instanceof DefaultEntityHandler) {
            // A default handler starts from no criteria and by default leaves them unchanged; any
            // other handler adds none.
            criteria = ((DefaultEntityHandler) referring).modifyCriteriaForReferEntityAllowedValues(criteria, entity, apiRequest.navigationInfo.getParentId(),
                    apiRequest.navigationInfo.getRefField(), null, null, apiRequest);
        }
        // The search criteria are read after the referring handler, which may add conditions to them.
        sq.setCriteria(and(criteria, getSearchCriteria(listInfo, sq)));
        applyScopingRulesForSelectQuery(sq, apiRequest);
        handleSortField(listInfo, sq);
        // The count runs before paging, as in list.
        long total = listInfo.isTotalCountRequired() ? getTotalCount(sq) : -1;
        List<Row> rows = getPage(sq, getTableName(), listInfo);
        JSONArray values = new JSONArray();
        for (int i = 0; i < rows.size() && i < listInfo.getRowCount(); i++) {
            // Values are converted straight from the page rows with the allowed-value fields, with
            // no per-record authorization or get, unlike list.
            values.put(convertRowToJSON(rows.get(i), fields));
        }
        // The page is written under the reference field's name, and whether more pages exist is
        // known from the extra row.
        AllowedValues av = new AllowedValues(apiRequest.navigationInfo.getRefField().getName(), values, listInfo, new EntityMessages(), total, rows.size() > listInfo.getRowCount());
        apiRequest.er = av;
        return new APIResult(av);
    }

    /**
     * Adds the given record: the validator's validateAndPreProcess, the listeners' beforeDBEvent
     * (which may change the record), convertToDO, the write, the listeners' afterDBEvent (the input then holds the new id),
     * addHistoryForOperation; the result is the stored record.
     */
    protected APIResult add(APIRequest apiRequest) throws Exception {
        // No input fails with 4012 naming the entity.
        EntityBeanObject bean = getInputBean(apiRequest);
        // On an add, validation gets no stored record (null).
        entity.getValidator().validateAndPreProcess(null, bean);
        fireEvent(EventType.ADD, apiRequest, bean, true);
        // convertToDO reads the input bean from the request again to build the new row.
        DataObject dobj = DataAccessUtil.getInstance().add(convertToDO(apiRequest));
        // The new id is read from the first row of the data object the write returns.
        Long id = ((Number) dobj.getFirstRow(getTableName()).get(getIdColumn().getColumnName())).longValue();
        // The id is set on the input bean before the after-listeners run.
        bean.put(EntityFields.getIdentifierField(entity).getName(), id);
        fireEvent(EventType.ADD, apiRequest, bean, false);
        // The answer is read back from the table, so it shows the stored values rather than the
        // input.
        EntityBeanObject result = get(id);
        // History gets the new data object and no old bean, so no field changes are recorded for
        // an add.
        recordHistory(id, "add", dobj, null, apiRequest.navigationInfo, null, result); //NO I18N
        return respond(apiRequest, result);
    }

    /**
     * Updates the record of the id: the validator's validateAndPreProcess against the stored
     * record (a bean of the entity's bean class also holds the stored values of the keys not
     * given), the listeners' beforeDBEvent, updateDOForEdit, the write, the listeners'
     * afterDBEvent, addHistoryForOperation; the result is the
     * stored record. An unknown id fails with 4001.
     */
    protected APIResult edit(APIRequest apiRequest) throws Exception {
        Long id = getPathId(apiRequest);
        // Called only to fail with 4012 when there is no input; editRecord itself accepts none.
        getInputBean(apiRequest);
        return respond(apiRequest, editRecord(apiRequest, id, "edit")); //NO I18N
    }

    /**
     * Updates the record of the id with the input (none: no field changes) as edit does; the
     * history records the operation. Returns the stored record.
     */
    protected EntityBeanObject editRecord(APIRequest apiRequest, Long id, String operation) throws Exception {
        // The stored record is read first, failing with 4001 for an unknown id before any
        // validation or listener runs.
        DataObject olddo = getEntityDO(id);
        EntityBeanObject oldBean = get(id, olddo);
        if (apiRequest.authInfo != null) {
            // The record as it was before the edit is left on the request's AuthInfo, when the
            // request has one.
            apiRequest.authInfo.oldBean = oldBean;
        }
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        if (bean != null && entity.getBeanClass() != null) {
            // Only for an entity with a bean class does the input bean also get the stored values
            // of the keys not given.
            bean.addStoredValues(oldBean);
        }
        // With no input, validation gets a new empty bean of the entity.
        entity.getValidator().validateAndPreProcess(oldBean, bean == null ? EntityBeanObject.getNewBeanObject(entity) : bean);
        fireEvent(EventType.UPDATE, apiRequest, bean, true);
        // The record is read a second time, so the write changes a fresh data object and olddo
        // keeps the values from before the edit for history.
        DataObject dobj = getEntityDO(id);
        updateDOForEdit(apiRequest, dobj);
        DataAccessUtil.getInstance().update(dobj);
        fireEvent(EventType.UPDATE, apiRequest, bean, false);
        EntityBeanObject result = get(id);
        // History compares oldBean with the re-read result field by field.
        recordHistory(id, operation, dobj, olddo, apiRequest.navigationInfo, oldBean, result);
        return result;
    }

    /**
     * Deletes the record of the id: the listeners (told of the stored record), the delete,
     * addHistoryForOperation. An unknown id fails with 4001.
     */
    protected APIResult delete(APIRequest apiRequest) throws Exception {
        Long id = getPathId(apiRequest);
        // The record is read first, so an unknown id fails with 4001 before anything is deleted,
        // and listeners and history get the stored record.
        DataObject olddo = getEntityDO(id);
        EntityBeanObject oldBean = get(id, olddo);
        fireEvent(EventType.DELETE, apiRequest, oldBean, true);
        // The delete matches on the id only; the parent check was made by the read above.
        DataAccessUtil.getInstance().delete(new Criteria(getIdColumn(), id, 0));
        fireEvent(EventType.DELETE, apiRequest, oldBean, false);
        recordHistory(id, "delete", null, olddo, apiRequest.navigationInfo, oldBean, null); //NO I18N
        // A delete answers with a null record.
        return respond(apiRequest, null);
    }

    /**
     * Keeps the files sent with the call as attachments of the record of the id, under the
     * entity's attachment module (HdAttachmentUtil); answers them ({id, name, size}). No file
     * fails with 4012, an unknown record with 4001.
     */
    protected APIResult upload(APIRequest apiRequest) throws Exception {
        // An id is required (4007), and the get below fails with 4001 for an unknown record before
        // any file is kept.
        Long id = getPathId(apiRequest);
        get(id);
        if (apiRequest.files.isEmpty()) {
            throw new SDPAPIException(4012, "files"); //NO I18N
        }
        String module = entity.getAttachmentModule();
        DataObject links = DataAccessUtil.getInstance().constructDataObject();
        JSONArray attachments = new JSONArray();
        for (Part part : apiRequest.files) {
            Row attachment = new Row("SDeskAttachment"); //NO I18N
            // Each file's stream is closed once its attachment is added, even when adding it
            // fails.
            try (InputStream in = part.getInputStream()) {
                attachment.set("ATTACHMENTID", AttachmentAPIUtil.getInstance().addAttachment(part.getSubmittedFileName(), in, null, module)); //NO I18N
            }
            // The link row ties the attachment to the record under the module, with the caller as
            // user and the current time.
            HdAttachmentUtil.getInstance().addModuleRow(links, module, id, attachment, apiRequest.userId, System.currentTimeMillis(), null);
            // The answer uses the attachment id that was set on the row.
            attachments.put(new JSONObject().put("id", attachment.get("ATTACHMENTID")).put("name", part.getSubmittedFileName()).put("size", part.getSize())); //NO I18N
        }
        // The link rows of all files are written in one add, after every file is kept.
        DataAccessUtil.getInstance().add(links);
        return APIResult.of(apiRequest, "attachments", attachments); //NO I18N
    }

    private Long getPathId(APIRequest apiRequest) throws SDPAPIException {
        if (apiRequest.entityId == null) {
            // An id in the path is required for edit, delete and upload.
            throw new SDPAPIException(4007);
        }
        return apiRequest.entityId;
    }

    private EntityBeanObject getInputBean(APIRequest apiRequest) throws SDPAPIException {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        if (bean == null) {
            // The error names the entity.
            throw new SDPAPIException(4012, entity.getName());
        }
        return bean;
    }

    protected void fireEvent(EventType type, APIRequest apiRequest, EntityBeanObject bean, boolean before) throws Exception {
        // Listeners run in the entity's order, each with a new event; an exception stops the
        // listeners after it, and during the before step it also stops the write.
        for (EntityListener listener : entity.getListeners()) {
            EntityEvent event = new EntityEvent(type, apiRequest.navigationInfo, bean);
            if (before) {
                listener.beforeDBEvent(event);
            } else {
                listener.afterDBEvent(event);
            }
        }
    }

    /**
     * The data object of a new record: a row of the entity's table with the given fields' values
     * (and, for a sub-entity under its parent's id, the parent's id).
     */
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row(getTableName());
        // Only the keys tracked on the input are set (setRowValues).
        setRowValues(row, apiRequest.inputData.getCurrentBeanObject());
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        // The parent column is set only when getParentCriteria applies: a parent id in the path,
        // no reference field, and a parent column on the entity. It is set after the input's
        // values, so the path's parent id wins over a given one.
        if (getParentCriteria(navigationInfo) != null) {
            row.set(entity.getParentColumn(), navigationInfo.getParentId());
        }
        dobj.addRow(row);
        return dobj;
    }

    /**
     * Sets the given fields' values on the stored record's row.
     */
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        // The stored record's first row is changed in place and marked updated; the write is left
        // to the caller.
        Row row = dobj.getFirstRow(getTableName());
        setRowValues(row, apiRequest.inputData.getCurrentBeanObject());
        dobj.updateRow(row);
    }

    private void setRowValues(Row row, EntityBeanObject bean) throws Exception {
        // Only keys tracked on the bean are written; an unknown or non-editable field is skipped
        // without error.
        for (String key : bean.getTrackedJSONKeys()) {
            Field field = entity.getFieldByName(key);
            if (field != null && field.isEditable()) {
                // The value is converted by the field's type to its stored form.
                row.set(field.getColumnName(), field.getType().getValueToStore(bean.opt(key), field));
            }
        }
    }

    /**
     * Records an add, edit or delete of the record (addHistoryForOperation).
     */
    protected void recordHistory(Long id, String operation, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // No description is passed.
        addHistoryForOperation(id, operation, null, newdo, olddo, info, oldBean, newBean);
    }

    /**
     * Records an add, edit or delete in the entity's history table, when it has one, and returns
     * the changed fields (for an edit; none otherwise).
     */
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> diffs = new ArrayList<>();
        // Differences are looked for only when both beans are given, that is, for an edit; an add
        // or a delete has none.
        if (oldBean != null && newBean != null) {
            for (Field field : entity.getFields()) {
                Object oldValue = oldBean.opt(field.getName());
                Object newValue = newBean.opt(field.getName());
                // Values are compared as text, so 5 and 5L count as equal, as do a missing value
                // and JSONObject.NULL (both give "null").
                if (!String.valueOf(oldValue).equals(String.valueOf(newValue))) {
                    diffs.add(new FieldDiff(field.getName(), oldValue, newValue));
                }
            }
        }
        // The changed fields are returned even without history, for subclasses such as
        // AdminEntityHandler's system log.
        if (entity.isHistoryNeeded()) {
            addHistory(id, operation, desc, diffs);
        }
        return diffs;
    }

    /**
     * Records the operation on the record of the id, with the changed fields, in the entity's
     * history table.
     */
    protected void addHistory(Object id, String operation, String desc, List<FieldDiff> diffs) throws Exception {
        JSONArray diffJSON = new JSONArray();
        for (FieldDiff diff : diffs) {
            // Each change is stored as {field, previous_value, current_value}.
            diffJSON.put(new JSONObject().put("field", diff.getFieldOrColName()).put("previous_value", diff.getOldValue()).put("current_value", diff.getNewValue())); //NO I18N
        }
        addHistory(id, operation, desc, diffJSON);
    }

    /**
     * Narrows the records of another entity offered for one of this entity's reference fields;
     * the criteria are unchanged by default.
     */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON,
            ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        // Subclasses override this; the default gives back baseCrit, which getAllowedValues passes
        // as null.
        return baseCrit;
    }

    /**
     * The fields whose columns differ between the entity's first row in the two DataObjects
     * (before and after a change), with the column values.
     */
    public List<FieldDiff> getFieldDifference(DataObject oldDO, DataObject newDO) throws Exception {
        List<FieldDiff> diffs = new ArrayList<>();
        Row oldRow = oldDO.getRow(getTableName());
        Row newRow = newDO.getRow(getTableName());
        for (Field field : entity.getFields()) {
            // A DataObject without the row reads as all values null.
            Object oldValue = oldRow == null ? null : oldRow.get(field.getColumnName());
            Object newValue = newRow == null ? null : newRow.get(field.getColumnName());
            // Raw column values are compared with Objects.equals, unlike the text comparison in
            // addHistoryForOperation, so an Integer 5 and a Long 5 differ here.
            if (!Objects.equals(oldValue, newValue)) {
                diffs.add(new FieldDiff(field.getName(), oldValue, newValue));
            }
        }
        return diffs;
    }

    /**
     * {"_total_count": {field: n}}: the number of records the reference field the path ends in
     * holds for the parent record, the rows of the field's table for the parent's id.
     */
    private APIResult getTotalCountOfField(APIRequest apiRequest) throws Exception {
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        Field field = navigationInfo.getRefField();
        // The count reads the reference field's own table.
        String table = field.getTableName();
        // Rows are matched on a column named like the parent's identifier column, equal to the
        // parent id, and on the field's column compared with null by the comparator the search
        // maps "is not" to.
        Criteria crit = new Criteria(Column.getColumn(table, EntityFields.getIdentifierField(navigationInfo.getParentEntity()).getColumnName()), navigationInfo.getParentId(), 0)
                .and(new Criteria(Column.getColumn(table, field.getColumnName()), null, 1));
        DataObject dobj = DataAccessUtil.getInstance().get(table, crit);
        // Three matching rows, for example, answer {"_total_count": {field: 3}}; none gives 0.
        return APIResult.of(apiRequest, "_total_count", new JSONObject().put(field.getName(), dobj.containsTable(table) ? dobj.size(table) : 0)); //NO I18N
    }

    /**
     * Records in this entity's history (when it has one) an operation on a record of a
     * sub-entity under the record of the id: the event as the operation, the child record as the
     * change of the field named after the child entity.
     */
    protected void addHistoryForChildOperation(Long parentEntityID, Entity childEntity, String eventName, String description, EntityBeanObject childBean, DataObject childDataObj, Map<String, Long> entityIDsMap) throws Exception {
        if (entity.isHistoryNeeded()) {
            // The previous value is always null and the current one is the child bean;
            // getIdsInHistoryOf later reads the child's id from this current value under the child
            // entity's name.
            addHistory(parentEntityID, eventName, description, new JSONArray().put(new JSONObject().put("field", childEntity.getName()) //NO I18N
                    .put("previous_value", JSONObject.NULL).put("current_value", childBean == null ? JSONObject.NULL : childBean))); //NO I18N
        }
    }

    private void addHistory(Object id, String operation, String desc, JSONArray diffJSON) throws Exception {
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        // The operator is the userId of the request in APIContext, so a request must be current.
        historyDO.addRow(AdminAuditHistoryUtil.getInstance().getHistoryRow(entity.getHistoryTable(), entity.getName(), id, operation, APIContext.getAPIRequest().userId, desc, diffJSON));
        // Each history row is written in its own add, apart from the record's write.
        DataAccessUtil.getInstance().add(historyDO);
    }

    /**
     * Extra criteria on the entity's table that the history records must meet, or null.
     */
    protected Criteria getCriteriaForHistoryRecords() throws Exception {
        return null;
    }

    /**
     * A changed field of a history record as it is answered: its field name becomes {name,
     * display_name}; null leaves it out.
     */
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        Field field = entity.getFieldByName(histDiff.optString("field")); //NO I18N
        String name = histDiff.optString("field"); //NO I18N
        // The object is changed in place and returned, and an unknown field shows its name as its
        // display name.
        return histDiff.put("field", new JSONObject().put("name", name).put("display_name", field == null ? name : field.getDisplayValue())); //NO I18N
    }

    /**
     * One page of the entity's history (of the record of the id, or of all records), newest
     * first; the records are joined to the entity's table and must meet
     * getCriteriaForHistoryRecords. Each changed field (none of an add) is answered as
     * transformHistoryDiffJson gives it.
     */
    protected APIResult getHistory(APIRequest apiRequest) throws Exception {
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        String historyTable = entity.getHistoryTable();
        SelectQuery sq = new SelectQueryImpl(Table.getTable(historyTable));
        sq.addSelectColumn(Column.getColumn(historyTable, "*")); //NO I18N
        // History rows are joined to the entity's table where RECORDID equals the id column.
        sq.addJoin(new Join(historyTable, getTableName(), new String[]{"RECORDID"}, new String[]{getIdColumn().getColumnName()}, 1)); //NO I18N
        // Only rows filed under getHistoryEntityNames are kept, using the comparator the search
        // uses for "in".
        Criteria criteria = new Criteria(Column.getColumn(historyTable, "ENTITYNAME"), getHistoryEntityNames().toArray(), 8); //NO I18N
        // The parent criterion is used only for a list of history, not for one record's history.
        Criteria held = apiRequest.entityId == null ? getParentCriteria(apiRequest.navigationInfo) : null;
        if (apiRequest.entityId != null) {
            // One record's history matches its RECORDID alone.
            criteria = criteria.and(new Criteria(Column.getColumn(historyTable, "RECORDID"), apiRequest.entityId, 0)); //NO I18N
        } else if (held != null) {
            // Under a parent: the records it holds, and the deleted ones that its history holds.
            SelectQuery records = new SelectQueryImpl(Table.getTable(held.getColumn().getTableAlias()));
            // The subquery selects the id column of the records the parent criterion holds, on
            // that criterion's table.
            records.addSelectColumn(Column.getColumn(held.getColumn().getTableAlias(), getIdColumn().getColumnName()));
            records.setCriteria(held);
            Criteria ofParent = new Criteria(Column.getColumn(historyTable, "RECORDID"), new DerivedColumn(getIdColumn().getColumnName(), records), 8); //NO I18N
            // Deleted records have no row for the subquery to match, so their ids come from
            // history.
            List<Long> deleted = getIdsInParentHistory(apiRequest.navigationInfo);
            // Without deleted ids, the subquery alone decides.
            criteria = criteria.and(deleted.isEmpty() ? ofParent : ofParent.or(new Criteria(Column.getColumn(historyTable, "RECORDID"), deleted.toArray(), 8))); //NO I18N
        }
        sq.setCriteria(and(criteria, getCriteriaForHistoryRecords()));
        // Sorting by HISTORYID descending gives newest first.
        sq.addSortColumn(new SortColumn(Column.getColumn(historyTable, "HISTORYID"), false)); //NO I18N
        // A record under another parent, or a deleted one its parent's history does not hold, gets
        // an empty page without a query.
        List<Row> rows = isOfAnotherParent(apiRequest) ? new ArrayList<>() : getPage(sq, historyTable, listInfo);
        JSONArray records = new JSONArray();
        for (int i = 0; i < rows.size() && i < listInfo.getRowCount(); i++) {
            Row row = rows.get(i);
            JSONObject record = new JSONObject();
            record.put("id", row.get("HISTORYID")); //NO I18N
            record.put("record_id", row.get("RECORDID")); //NO I18N
            record.put("operation", row.get("OPERATION")); //NO I18N
            record.put("operated_by", new JSONObject().put("id", row.get("OPERATORID"))); //NO I18N
            // operated_by holds only the operator id, and operated_time only the stored value.
            record.put("operated_time", new JSONObject().put("value", row.get("OPERATIONTIME"))); //NO I18N
            record.putOpt("description", row.get("DESCRIPTION")); //NO I18N
            JSONArray diff = new JSONArray();
            // An add's stored changes are only the ids of the records of its path (getIdsInParentHistory).
            for (Object stored : "add".equals(row.get("OPERATION")) ? new JSONArray() : new JSONArray((String) row.get("DIFF"))) { //NO I18N
                // Each stored change goes through transformHistoryDiffJson, and a null result is
                // left out.
                JSONObject entry = transformHistoryDiffJson((JSONObject) stored);
                if (entry != null) {
                    diff.put(entry);
                }
            }
            record.put("diff", diff); //NO I18N
            records.put(record);
        }
        // No total is counted for history (-1); whether more pages exist comes from the extra row.
        ListResponse lr = new ListResponse("history", records, listInfo, new EntityMessages(), -1, rows.size() > listInfo.getRowCount()); //NO I18N
        apiRequest.er = lr;
        return new APIResult(lr);
    }

    /**
     * Whether the record of the path's id, reached under a parent's id, is not under that parent:
     * there under another parent, or deleted and not held by the parent's history
     * (getIdsInParentHistory). Its history is then none, as an unknown id's.
     */
    protected boolean isOfAnotherParent(APIRequest apiRequest) throws Exception {
        // Only a single record reached under a parent id is checked; lists and top-level paths
        // never count as under another parent.
        if (apiRequest.entityId == null || apiRequest.navigationInfo == null || apiRequest.navigationInfo.getParentId() == null) {
            return false;
        }
        // getPartialData finds the record under any parent, which tells an existing record from a
        // deleted one. An existing record is of another parent when the parent-scoped read finds
        // no row, and a deleted one is when the parent's history does not hold its id. For
        // example, deleted record 12 whose add the parent's history holds is not of another
        // parent, so its history is shown.
        return getPartialData(apiRequest.entityId) != null ? !getEntityDO(apiRequest.entityId).containsTable(getTableName())
                : !getIdsInParentHistory(apiRequest.navigationInfo).contains(apiRequest.entityId);
    }

    /**
     * The names under which the entity history keeps this entity's records: the entity's own.
     */
    protected List<String> getHistoryEntityNames() {
        // Subclasses can add other names under which the entity's records were filed.
        return Collections.singletonList(entity.getName());
    }

    /**
     * The ids of this entity's records whose add (or delete) the history of the path's parent
     * holds (getIdsInHistoryOf), and those whose add in this entity's own history names the
     * parent.
     */
    protected List<Long> getIdsInParentHistory(NavigationInfo navigationInfo) throws Exception {
        Entity parent = navigationInfo.getParentEntity();
        List<Long> ids = new ArrayList<>();
        String own = entity.getHistoryTable();
        // This entity's own adds are read only when it has history and no history key column;
        // otherwise none are read.
        DataObject adds = entity.getHistoryFKCol() != null || !entity.isHistoryNeeded() ? DataAccessUtil.getInstance().constructDataObject()
                : DataAccessUtil.getInstance().get(own, new Criteria(Column.getColumn(own, "ENTITYNAME"), getHistoryEntityNames().toArray(), 8).and(new Criteria(Column.getColumn(own, "OPERATION"), "add", 0))); //NO I18N
        for (Iterator<?> it = adds.containsTable(own) ? adds.getRows(own) : new ArrayList<>().iterator(); it.hasNext();) {
            Row row = (Row) it.next();
            JSONArray diff = new JSONArray((String) row.get("DIFF")); //NO I18N
            for (int d = 0; d < diff.length(); d++) {
                // An entry matches when its field is the parent entity's name and its current
                // value, read as a long, is the parent id: {"field": parent name, "current_value":
                // 5} under parent id 5 yields the row's RECORDID.
                if (parent.getName().equals(diff.getJSONObject(d).optString("field")) && navigationInfo.getParentId().equals(diff.getJSONObject(d).optLong("current_value"))) { //NO I18N
                    ids.add(((Number) row.get("RECORDID")).longValue()); //NO I18N
                }
            }
        }
        // The ids found so far are passed on and extended from the parent's history.
        return getIdsInHistoryOf(parent, navigationInfo.getParentId(), ids);
    }

    /**
     * Adds to the ids those of this entity's records whose add (or delete) the history of the
     * parent's records of the ids (one id, or a subquery of them) holds: in a history table of
     * the parent's own, its rows of those records naming them (none when this entity has no
     * column there); in the entity history, their changes of the field named after this entity.
     */
    protected List<Long> getIdsInHistoryOf(Entity parent, Object parentIds, List<Long> ids) throws Exception {
        String table = parent.getHistoryTable();
        // No ids are added when the parent has no history, or when the parent's history uses a key
        // column that this entity lacks.
        if (!parent.isHistoryNeeded() || (parent.getHistoryFKCol() != null && entity.getHistoryFKCol() == null)) {
            return ids;
        }
        // A DerivedColumn of parent ids is compared with the comparator the search uses for "in",
        // and a single id with the one it uses for "is".
        int comparator = parentIds instanceof DerivedColumn ? 8 : 0;
        // With a key column, the parent's rows are matched on it; otherwise on the parent's entity
        // name and its record ids.
        Criteria ofParent = parent.getHistoryFKCol() != null ? new Criteria(Column.getColumn(table, parent.getHistoryFKCol()), parentIds, comparator)
                : new Criteria(Column.getColumn(table, "ENTITYNAME"), parent.getName(), 0).and(new Criteria(Column.getColumn(table, "RECORDID"), parentIds, comparator)); //NO I18N
        DataObject history = DataAccessUtil.getInstance().get(table, ofParent);
        for (Iterator<?> it = history.containsTable(table) ? history.getRows(table) : new ArrayList<>().iterator(); it.hasNext();) {
            Row row = (Row) it.next();
            // Rows found through the key column carry no diff to read, and a row with no DIFF adds
            // nothing.
            JSONArray diff = parent.getHistoryFKCol() != null || row.get("DIFF") == null ? new JSONArray() : new JSONArray((String) row.get("DIFF")); //NO I18N
            if (parent.getHistoryFKCol() != null && row.get(entity.getHistoryFKCol()) != null) {
                // With key columns, the row's value in this entity's key column is the child's id.
                ids.add(((Number) row.get(entity.getHistoryFKCol())).longValue());
            }
            for (int d = 0; d < diff.length(); d++) {
                JSONObject value = diff.getJSONObject(d).optJSONObject("current_value"); //NO I18N
                // In the entity history, a change of the field named after this entity, whose
                // current value is an object with "id", gives that id, as
                // addHistoryForChildOperation writes it.
                if (entity.getName().equals(diff.getJSONObject(d).optString("field")) && value != null && value.has("id")) { //NO I18N
                    ids.add(value.getLong("id")); //NO I18N
                }
            }
        }
        // The given list itself is extended and returned, and an id can appear in it more than
        // once.
        return ids;
    }

    /** A field value as history text: a reference as its id, a time as its value; null for none. */
    protected static String toHistoryValue(Object value) {
        if (value instanceof JSONObject) {
            // {"value": 123} gives "123"; an object without "value" gives its "id", so {"id": 7}
            // gives "7"; an object with neither gives null.
            value = ((JSONObject) value).has("value") ? ((JSONObject) value).opt("value") : ((JSONObject) value).opt("id"); //NO I18N
        }
        // null and JSONObject.NULL give null; anything else gives its toString.
        return value == null || JSONObject.NULL.equals(value) ? null : value.toString();
    }
}
