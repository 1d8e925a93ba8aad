/*
 * Serves an entity's lookups from one cached copy of its whole table. getFromCache loads every row
 * and column on a miss and registers the copy against the table, and the partial-data lookups scan
 * that copy in memory instead of querying. Values are matched in Java, with numbers compared as
 * longs, so lookups by id and by any other field share one path.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * The handler of an entity whose table is read whole and kept in the cache until the table is
 * written.
 */
public class CachedEntityHandler extends DefaultEntityHandler {

    public CachedEntityHandler(Entity entity) {
        super(entity);
    }

    /**
     * Every row of the entity's table, from the cache.
     */
    public DataObject getFromCache() throws Exception {
        // The key depends only on the entity name, so every caller of this entity shares one
        // cached copy.
        String key = "API_ENTITY_" + entity.getName(); //NO I18N
        List<String> tables = Collections.singletonList(getTableName());
        // The same one-table list is passed when reading and when adding, tying the entry to the
        // entity's table.
        DataObject dobj = (DataObject) CacheManager.getCacheRepository().getFromCache(key, tables, true);
        // On a miss, the whole table is read, every column of every row, and cached under the same
        // key and table before being returned.
        if (dobj == null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(getTableName()));
            sq.addSelectColumn(Column.getColumn(getTableName(), "*")); //NO I18N
            dobj = DataAccessUtil.getInstance().get(sq);
            CacheManager.getCacheRepository().addToCache(key, dobj, tables);
        }
        return dobj;
    }

    /**
     * The partial data of the first cached record whose field has this value, or null.
     */
    public Object getPartialData(Object value, String fieldName) throws Exception {
        // The scan stops at the first match; the result is null when nothing matches, the field is
        // unknown, or the table is empty.
        JSONArray found = getPartialData(new Object[]{value}, fieldName, true);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The partial data of the cached records whose field has one of these values.
     */
    public JSONArray getPartialData(Long[] values, String fieldName) throws Exception {
        // Every matching row is returned, in the order the cached copy holds them.
        return getPartialData(values, fieldName, false);
    }

    private JSONArray getPartialData(Object[] values, String fieldName, boolean firstOnly) throws Exception {
        Field field = entity.getFieldByName(fieldName);
        JSONArray found = new JSONArray();
        DataObject dobj = getFromCache();
        // An unknown field name or an empty table gives an empty array rather than an error.
        if (field == null || !dobj.containsTable(getTableName())) {
            return found;
        }
        Iterator<?> it = dobj.getRows(getTableName());
        // With firstOnly, the scan ends as soon as one record is found.
        while (it.hasNext() && !(firstOnly && found.length() > 0)) {
            Row row = (Row) it.next();
            Object stored = row.get(field.getColumnName());
            for (Object value : values) {
                // Null on either side never matches. Two numbers match by long value, so an
                // Integer 7 column matches a Long 7 id; other values use equals.
                if (stored != null && value != null && (stored instanceof Number && value instanceof Number
                        ? ((Number) stored).longValue() == ((Number) value).longValue() : stored.equals(value))) {
                    // The partial fields are converted from the cached row itself, with no further
                    // query.
                    found.put(convertRowToJSON(row, EntityFields.getPartialFields(entity)));
                    // One match is enough, so a row is added once even when several values equal
                    // it.
                    break;
                }
            }
        }
        return found;
    }
}
