// Stand-in for the persistence framework's WritableDataObject: the DataObject kept in memory.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

/**
 * The DataObject: rows per table in the order they came, and the operations pending on them.
 * DataAccess writes the pending operations and clears them.
 */
public class WritableDataObject implements DataObject {

    /** Rows by upper-case table name (or query alias). */
    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    /** The table names as first given, by upper-case name. */
    private LinkedHashMap<String, String> names = new LinkedHashMap<>();
    private List<ActionInfo> operations = new ArrayList<>();

    private static String key(String tableName) {
        return tableName.toUpperCase();
    }

    private List<Row> rowsOf(String tableName) {
        List<Row> rows = tables.get(key(tableName));
        return rows == null ? new ArrayList<>() : rows;
    }

    /** Adds a row read from the database, under the table name or the alias the query gave it. */
    void addFetchedRow(String tableName, Row row) {
        tables.computeIfAbsent(key(tableName), k -> new ArrayList<>()).add(row);
        names.putIfAbsent(key(tableName), tableName);
    }

    private void putRow(Row row) {
        addFetchedRow(row.getTableName(), row);
    }

    /** Whether the row is in this DataObject, under its table name or a query alias. */
    private boolean holds(Row row) {
        for (List<Row> rows : tables.values()) {
            for (Row r : rows) {
                if (r == row) {
                    return true;
                }
            }
        }
        return false;
    }

    private ActionInfo operationOf(Row row) {
        for (ActionInfo a : operations) {
            if (a.getValue() == row) {
                return a;
            }
        }
        return null;
    }

    List<ActionInfo> pendingOperations() {
        return operations;
    }

    /** Every row, all tables. */
    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        for (List<Row> rows : tables.values()) {
            all.addAll(rows);
        }
        return all;
    }

    @Override
    public void addRow(Row row) throws DataAccessException {
        if (holds(row)) {
            return;
        }
        putRow(row);
        operations.add(new ActionInfo(ActionInfo.INSERT, row));
    }

    @Override
    public void updateRow(Row row) throws DataAccessException {
        if (!holds(row)) {
            Row same = findByPrimaryKey(row);
            if (same != null) {
                List<Row> rows = rowsOf(row.getTableName());
                rows.set(rows.indexOf(same), row);
                operations.removeIf(a -> a.getValue() == same);
            } else {
                putRow(row);
            }
        }
        if (operationOf(row) == null) {
            operations.add(new ActionInfo(ActionInfo.UPDATE, row));
        }
    }

    private Row findByPrimaryKey(Row row) {
        TableDefinition def = TableDefinition.get(row.getTableName());
        if (def == null || def.getPrimaryKey().isEmpty()) {
            return null;
        }
        for (Row r : rowsOf(row.getTableName())) {
            boolean same = true;
            for (String col : def.getPrimaryKey()) {
                same &= r.get(col) != null && Objects.equals(r.get(col), row.get(col));
            }
            if (same) {
                return r;
            }
        }
        return null;
    }

    @Override
    public void deleteRow(Row row) throws DataAccessException {
        for (Iterator<List<Row>> it = tables.values().iterator(); it.hasNext();) {
            List<Row> rows = it.next();
            rows.removeIf(r -> r == row);
            if (rows.isEmpty()) {
                it.remove();
            }
        }
        ActionInfo pending = operationOf(row);
        if (pending != null) {
            operations.remove(pending);
            if (pending.getOperation() == ActionInfo.INSERT) {
                return;
            }
        }
        operations.add(new ActionInfo(ActionInfo.DELETE, row));
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        for (Row r : matching(tableName, criteria)) {
            deleteRow(r);
        }
    }

    @Override
    public void set(String tableName, String columnName, Object value) throws DataAccessException {
        for (Row r : new ArrayList<>(rowsOf(tableName))) {
            r.set(columnName, value);
            if (r.isPersisted()) {
                updateRow(r);
            }
        }
    }

    private List<Row> matching(String tableName, Criteria criteria) {
        List<Row> result = new ArrayList<>();
        for (Row r : rowsOf(tableName)) {
            if (criteria == null || criteria.matches(aliased(tableName, r)) || matchesRelated(tableName, r, criteria)) {
                result.add(r);
            }
        }
        return result;
    }

    /**
     * Whether the criteria, on columns of the row's table and of one other table of this object,
     * holds for the row with one of its related rows of that table (rows that share the key
     * columns of either table).
     */
    private boolean matchesRelated(String tableName, Row row, Criteria criteria) {
        String other = null;
        for (Column c : criteria.getColumns()) {
            if (c.getTableAlias() != null && !c.getTableAlias().equalsIgnoreCase(tableName) && !c.getTableAlias().equalsIgnoreCase(row.getTableName())) {
                other = c.getTableAlias();
            }
        }
        if (other == null) {
            return false;
        }
        for (Row o : rowsOf(other)) {
            if (shareKey(row, o, row.getTableName()) || shareKey(row, o, o.getTableName())) {
                Function<Column, Object> values = c -> c.getTableAlias() != null && (c.getTableAlias().equalsIgnoreCase(o.getTableName()))
                        ? o.get(c.getColumnName()) : row.get(c.getColumnName());
                if (criteria.matches(values)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean shareKey(Row row, Row other, String keyTable) {
        TableDefinition def = TableDefinition.get(keyTable);
        if (def == null || def.getPrimaryKey().isEmpty()) {
            return false;
        }
        for (String col : def.getPrimaryKey()) {
            if (row.get(col) == null || !row.get(col).equals(other.get(col))) {
                return false;
            }
        }
        return true;
    }

    /** The values of a row held under a name (a table name or a query alias). */
    private static Function<Column, Object> aliased(String tableName, Row row) {
        return c -> c.getTableAlias() == null || c.getTableAlias().equalsIgnoreCase(tableName)
                || c.getTableAlias().equalsIgnoreCase(row.getTableName()) ? row.get(c.getColumnName()) : null;
    }

    private List<Row> joined(String tableName, Criteria criteria, Join join) {
        boolean isBase = join.getBaseTableName().equalsIgnoreCase(tableName) || join.getBaseTableAlias().equalsIgnoreCase(tableName);
        String other = isBase ? join.getReferencedTableAlias() : join.getBaseTableAlias();
        List<Row> result = new ArrayList<>();
        for (Row r : rowsOf(tableName)) {
            for (Row o : rowsOf(other)) {
                Row base = isBase ? r : o;
                Row ref = isBase ? o : r;
                Function<Column, Object> values = c -> {
                    String t = c.getTableAlias();
                    if (t == null || t.equalsIgnoreCase(tableName) || t.equalsIgnoreCase(r.getTableName())) {
                        return r.get(c.getColumnName());
                    }
                    return t.equalsIgnoreCase(other) || t.equalsIgnoreCase(o.getTableName()) ? o.get(c.getColumnName()) : null;
                };
                if (joins(join, base, ref, values) && (criteria == null || criteria.matches(values))) {
                    result.add(r);
                    break;
                }
            }
        }
        return result;
    }

    private static boolean joins(Join join, Row base, Row ref, Function<Column, Object> values) {
        if (join.getCriteria() != null) {
            return join.getCriteria().matches(values);
        }
        String[] bc = join.getBaseColumns();
        String[] rc = join.getReferencedColumns();
        for (int i = 0; i < bc.length; i++) {
            Object b = base.get(bc[i]);
            if (b == null || !b.equals(ref.get(rc[i]))) {
                return false;
            }
        }
        return true;
    }

    private static Row first(List<Row> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public Row getRow(String tableName) throws DataAccessException {
        return first(rowsOf(tableName));
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        return first(matching(tableName, criteria));
    }

    @Override
    public Row getRow(String tableName, Criteria criteria, Join join) throws DataAccessException {
        return first(joined(tableName, criteria, join));
    }

    @Override
    public Row getFirstRow(String tableName) throws DataAccessException {
        return getRow(tableName);
    }

    @Override
    public Iterator getRows(String tableName) throws DataAccessException {
        return new ArrayList<>(rowsOf(tableName)).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Criteria criteria) throws DataAccessException {
        return matching(tableName, criteria).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Criteria criteria, Join join) throws DataAccessException {
        return joined(tableName, criteria, join).iterator();
    }

    @Override
    public Stream<Row> getRowsAsStream(String tableName, Criteria criteria) throws DataAccessException {
        return matching(tableName, criteria).stream();
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    @Override
    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    @Override
    public Iterator get(String tableName, String columnName) throws DataAccessException {
        List<Object> values = new ArrayList<>();
        for (Row r : rowsOf(tableName)) {
            values.add(r.get(columnName));
        }
        return values.iterator();
    }

    @Override
    public DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        for (Row r : matching(tableName, criteria)) {
            d.addFetchedRow(names.getOrDefault(key(tableName), tableName), r);
        }
        return d;
    }

    @Override
    public DataObject getDataObject(List tableNames, Row row) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        d.putRow(row);
        TableDefinition def = TableDefinition.get(row.getTableName());
        List<String> pk = def == null ? new ArrayList<>() : def.getPrimaryKey();
        for (Object t : tableNames) {
            String table = (String) t;
            if (table.equalsIgnoreCase(row.getTableName()) || pk.isEmpty()) {
                continue;
            }
            for (Row r : rowsOf(table)) {
                boolean related = true;
                for (String col : pk) {
                    related &= row.get(col) != null && row.get(col).equals(r.get(col));
                }
                if (related) {
                    d.addFetchedRow(table, r);
                }
            }
        }
        return d;
    }

    @Override
    public boolean containsTable(String tableName) throws DataAccessException {
        return !rowsOf(tableName).isEmpty();
    }

    @Override
    public boolean isEmpty() {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int size(String tableName) {
        return rowsOf(tableName).size();
    }

    @Override
    public void sortRows(String tableName, SortColumn[] sortColumns) throws DataAccessException {
        List<Row> rows = tables.get(key(tableName));
        if (rows == null) {
            return;
        }
        Comparator<Row> order = (a, b) -> 0;
        for (SortColumn sc : sortColumns) {
            String col = sc.getColumn().getColumnName();
            Comparator<Row> c = Comparator.comparing(r -> (Comparable) r.get(col), Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(sc.isAscending() ? c : c.reversed());
        }
        rows.sort(order);
    }

    @Override
    public void merge(DataObject other) throws DataAccessException {
        WritableDataObject o = (WritableDataObject) other;
        for (Map.Entry<String, List<Row>> e : o.tables.entrySet()) {
            for (Row r : e.getValue()) {
                if (!holds(r)) {
                    addFetchedRow(o.names.get(e.getKey()), r);
                }
            }
        }
        for (ActionInfo a : o.operations) {
            if (operationOf(a.getValue()) == null) {
                operations.add(a);
            }
        }
    }

    @Override
    public void append(DataObject other) throws DataAccessException {
        WritableDataObject o = (WritableDataObject) other;
        for (Map.Entry<String, List<Row>> e : o.tables.entrySet()) {
            for (Row r : e.getValue()) {
                if (!holds(r)) {
                    addFetchedRow(o.names.get(e.getKey()), r);
                }
            }
        }
    }

    @Override
    public List getOperations() throws DataAccessException {
        return new ArrayList<>(operations);
    }

    @Override
    public List<String> getTableNames() {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            if (!e.getValue().isEmpty()) {
                result.add(names.get(e.getKey()));
            }
        }
        return result;
    }

    /** A deep copy: its rows and pending operations are copies. */
    @Override
    public Object clone() {
        WritableDataObject d = new WritableDataObject();
        IdentityHashMap<Row, Row> copies = new IdentityHashMap<>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            List<Row> rows = new ArrayList<>();
            for (Row r : e.getValue()) {
                Row c = (Row) r.clone();
                copies.put(r, c);
                rows.add(c);
            }
            d.tables.put(e.getKey(), rows);
        }
        d.names.putAll(names);
        for (ActionInfo a : operations) {
            Row c = copies.get(a.getValue());
            d.operations.add(new ActionInfo(a.getOperation(), c == null ? (Row) a.getValue().clone() : c));
        }
        return d;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<DO>");
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            sb.append("\n  ").append(names.get(e.getKey())).append(": ").append(e.getValue());
        }
        if (!operations.isEmpty()) {
            sb.append("\n  operations: ").append(operations);
        }
        return sb.toString();
    }
}
