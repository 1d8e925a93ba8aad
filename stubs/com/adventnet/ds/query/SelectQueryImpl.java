// Stand-in for the query framework's SelectQueryImpl: the SelectQuery the code builds.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The SelectQuery on a base table. A join brings in whichever of its two tables the query does
 * not have yet.
 */
public class SelectQueryImpl implements SelectQuery, Serializable {

    private ArrayList<Table> tables = new ArrayList<>();
    private ArrayList<Join> joins = new ArrayList<>();
    private ArrayList<Column> selectColumns = new ArrayList<>();
    private ArrayList<SortColumn> sortColumns = new ArrayList<>();
    private ArrayList<Column> groupByColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table baseTable) {
        tables.add(baseTable);
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumns(List columns) {
        for (Object c : columns) {
            addSelectColumn((Column) c);
        }
    }

    @Override
    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    @Override
    public void addJoin(Join join) {
        Table ref = new Table(join.getReferencedTableName(), join.getReferencedTableAlias());
        Table base = new Table(join.getBaseTableName(), join.getBaseTableAlias());
        if (!hasAlias(ref.getTableAlias())) {
            tables.add(ref);
        } else if (!hasAlias(base.getTableAlias())) {
            tables.add(base);
        }
        joins.add(join);
    }

    private boolean hasAlias(String alias) {
        for (Table t : tables) {
            if (t.getTableAlias().equalsIgnoreCase(alias)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Join> getJoins() {
        return joins;
    }

    @Override
    public List<Table> getTableList() {
        return tables;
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
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void addSortColumns(List sortColumns) {
        for (Object s : sortColumns) {
            addSortColumn((SortColumn) s);
        }
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    @Override
    public void addGroupByColumn(Column column) {
        groupByColumns.add(column);
    }

    @Override
    public List<Column> getGroupByColumns() {
        return groupByColumns;
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    /** A copy whose lists can be changed without touching this query. */
    @Override
    public Object clone() {
        try {
            SelectQueryImpl q = (SelectQueryImpl) super.clone();
            q.tables = new ArrayList<>(tables);
            q.joins = new ArrayList<>(joins);
            q.selectColumns = new ArrayList<>(selectColumns);
            q.sortColumns = new ArrayList<>(sortColumns);
            q.groupByColumns = new ArrayList<>(groupByColumns);
            return q;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "SelectQuery[tables=" + tables + ", joins=" + joins + ", columns=" + selectColumns //NO I18N
                + ", criteria=" + criteria + ", sort=" + sortColumns + ", groupBy=" + groupByColumns //NO I18N
                + (range == null ? "" : ", " + range) + "]";
    }
}
