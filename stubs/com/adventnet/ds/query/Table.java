// Stand-in for the query framework's Table: a table of a query, by name and alias.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Objects;

/**
 * A table taking part in a query. The alias is the name the query's columns use for it; it is
 * the table name unless one is given.
 */
public class Table implements Serializable, Cloneable {

    private final String tableName;
    private final String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias) {
        return new Table(tableName, tableAlias);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Table)) {
            return false;
        }
        Table t = (Table) o;
        return tableName.equalsIgnoreCase(t.tableName) && tableAlias.equalsIgnoreCase(t.tableAlias);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName.toUpperCase(), tableAlias.toUpperCase());
    }

    @Override
    public String toString() {
        return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
    }
}
