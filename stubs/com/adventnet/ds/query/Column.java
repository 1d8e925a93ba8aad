// Stand-in for the query framework's Column: a column of a query, optionally aggregated.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

/**
 * A column of a query: the table alias it belongs to, its name, an optional column alias and an
 * optional function (count, maximum or distinct). The name "*" stands for every column of the table.
 */
public class Column implements Serializable, Cloneable {

    static final String COUNT = "COUNT";
    static final String MAX = "MAX";
    static final String DISTINCT = "DISTINCT";

    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private String function;
    private int type = Types.OTHER;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    /** The count of this column's values. */
    public Column count() {
        return withFunction(COUNT);
    }

    /** The largest of this column's values. */
    public Column maximum() {
        return withFunction(MAX);
    }

    /** This column with duplicate rows dropped from the result. */
    public Column distinct() {
        return withFunction(DISTINCT);
    }

    private Column withFunction(String fn) {
        Column c = copy();
        c.function = fn;
        return c;
    }

    Column copy() {
        try {
            return (Column) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public String getFunction() {
        return function;
    }

    /** The java.sql.Types code of the column, as QueryUtil.setType found it. */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column) || o.getClass() != getClass()) {
            return false;
        }
        Column c = (Column) o;
        return eq(tableAlias, c.tableAlias) && eq(columnName, c.columnName) && Objects.equals(function, c.function);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableAlias == null ? null : tableAlias.toUpperCase(),
                columnName == null ? null : columnName.toUpperCase(), function);
    }

    @Override
    public String toString() {
        String s = tableAlias == null ? columnName : tableAlias + "." + columnName;
        if (function != null) {
            s = function + "(" + s + ")";
        }
        return columnAlias == null ? s : s + " AS " + columnAlias;
    }
}
