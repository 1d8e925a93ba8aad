package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

public class ProjectUtil {

    private static final ProjectUtil INSTANCE = new ProjectUtil();

    public static ProjectUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Orders records that tie on the query's sort columns by their id, unless the query already
     * sorts on the id.
     */
    public void addSecondLevelSort(Entity entity, SelectQuery query) {
        Field id = EntityFields.getIdentifierField(entity);
        Column idColumn = Column.getColumn(id.getTableName(), id.getColumnName());
        for (SortColumn sort : query.getSortColumns()) {
            if (idColumn.equals(sort.getColumn())) {
                return;
            }
        }
        query.addSortColumn(new SortColumn(idColumn, true));
    }
}
