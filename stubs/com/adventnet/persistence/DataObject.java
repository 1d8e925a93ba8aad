// Stand-in for the persistence framework's DataObject: rows of several tables held in memory.
package com.adventnet.persistence;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

/**
 * Rows per table, read from the database or about to be written to it, with the insert, update
 * and delete operations pending on them. Reads are answered in memory. Table and column names
 * match case-insensitively.
 */
public interface DataObject extends Cloneable {

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    /** Deletes the table's rows that meet the criteria (all of them for a null criteria). */
    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    /** Sets the column on every row of the table. */
    void set(String tableName, String columnName, Object value) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    /** The first row of the table joined (in memory) to a row of the other table that meets the criteria. */
    Row getRow(String tableName, Criteria criteria, Join join) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Iterator getRows(String tableName) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria, Join join) throws DataAccessException;

    Stream<Row> getRowsAsStream(String tableName, Criteria criteria) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    /** The column's value in the first row that meets the criteria (the first row for a null criteria). */
    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    /** The column's values over the table's rows. */
    Iterator get(String tableName, String columnName) throws DataAccessException;

    /** A DataObject of the table's rows that meet the criteria. */
    DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

    /** A DataObject of the row and the rows of the listed tables that carry its primary key. */
    DataObject getDataObject(List tableNames, Row row) throws DataAccessException;

    boolean containsTable(String tableName) throws DataAccessException;

    boolean isEmpty();

    /** The number of rows of the table (0 when it has none). */
    int size(String tableName);

    void sortRows(String tableName, SortColumn[] sortColumns) throws DataAccessException;

    /** Adds the other's rows and its pending operations. */
    void merge(DataObject other) throws DataAccessException;

    /** Adds the other's rows. */
    void append(DataObject other) throws DataAccessException;

    /** The pending operations, in the order they were made. */
    List getOperations() throws DataAccessException;

    /** The names of the tables that have rows. */
    List<String> getTableNames();

    Object clone();
}
