// Stand-in for the query framework's SelectQuery: a SELECT built from tables, joins and criteria.
package com.adventnet.ds.query;

import java.util.List;

/**
 * A SELECT: tables joined from a base table, select columns, criteria, sort and group-by
 * columns and a range. RelationalAPI turns it into SQL.
 */
public interface SelectQuery extends Cloneable {

    void addSelectColumn(Column column);

    void addSelectColumns(List columns);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    /** The tables of the query, the base table first. */
    List<Table> getTableList();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List sortColumns);

    List<SortColumn> getSortColumns();

    void addGroupByColumn(Column column);

    List<Column> getGroupByColumns();

    void setRange(Range range);

    Range getRange();

    Object clone();
}
