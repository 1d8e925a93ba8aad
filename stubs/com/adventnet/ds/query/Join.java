// Stand-in for the query framework's Join: how a table is joined into a query.
package com.adventnet.ds.query;

import java.io.Serializable;

/**
 * A join of two tables: on pairs of columns (base column = referenced column), or on a criteria.
 * The type is LEFT_JOIN (1) or INNER_JOIN (2). The aliases default to the table names.
 */
public class Join implements Serializable {

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String baseTable;
    private final String referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final String baseAlias;
    private final String referencedAlias;
    private final Criteria criteria;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable, referencedTable, baseColumns, referencedColumns, baseTable, referencedTable, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns,
            String baseAlias, String referencedAlias, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.baseAlias = baseAlias == null ? baseTable : baseAlias;
        this.referencedAlias = referencedAlias == null ? referencedTable : referencedAlias;
        this.criteria = null;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = null;
        this.referencedColumns = null;
        this.baseAlias = baseTable;
        this.referencedAlias = referencedTable;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public String getBaseTableName() {
        return baseTable;
    }

    public String getReferencedTableName() {
        return referencedTable;
    }

    public String getBaseTableAlias() {
        return baseAlias;
    }

    public String getReferencedTableAlias() {
        return referencedAlias;
    }

    /** The base columns; null for a join on a criteria. */
    public String[] getBaseColumns() {
        return baseColumns;
    }

    public String[] getReferencedColumns() {
        return referencedColumns;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public int getJoinType() {
        return joinType;
    }

    @Override
    public String toString() {
        return (joinType == INNER_JOIN ? "INNER JOIN " : "LEFT JOIN ") + baseAlias + " -> " + referencedAlias;
    }
}
