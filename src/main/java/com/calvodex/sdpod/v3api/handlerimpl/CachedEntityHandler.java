package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Collections;
import java.util.List;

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
        String key = "API_ENTITY_" + entity.getName(); //NO I18N
        List<String> tables = Collections.singletonList(getTableName());
        DataObject dobj = (DataObject) CacheManager.getCacheRepository().getFromCache(key, tables, true);
        if (dobj == null) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(getTableName()));
            sq.addSelectColumn(Column.getColumn(getTableName(), "*")); //NO I18N
            dobj = DataAccessUtil.getInstance().get(sq);
            CacheManager.getCacheRepository().addToCache(key, dobj, tables);
        }
        return dobj;
    }
}
