// Stand-in for the query framework's UpdateQueryImpl: the UpdateQuery the code builds.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The UpdateQuery on a table.
 */
public class UpdateQueryImpl implements UpdateQuery {

    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    @Override
    public Map<String, Object> getUpdateColumns() {
        return updateColumns;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public String toString() {
        return "UpdateQuery[" + tableName + " SET " + updateColumns + " WHERE " + criteria + "]"; //NO I18N
    }
}
