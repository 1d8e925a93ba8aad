// Stand-in for the query framework's UpdateQuery: an UPDATE of the rows a criteria selects.
package com.adventnet.ds.query;

import java.util.Map;

/**
 * An UPDATE of one table: columns set to values on the rows the criteria selects (all rows
 * without a criteria).
 */
public interface UpdateQuery {

    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
