// Stand-in for the persistence framework's Row: one row of a table, held in memory.
package com.adventnet.persistence;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One row of a table: column values by name (names match case-insensitively). A new row's
 * generated key column holds a placeholder (UniqueValueHolder) until the row is added; the value
 * copied from it into other rows becomes the real key at the same time. Values are kept in the
 * Java type of their column (Long for BIGINT, Integer for INTEGER, Boolean, String, ...). A row
 * read from the database remembers the original value of each column changed since.
 */
public class Row implements Serializable, Cloneable {

    private final String tableName;
    private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private LinkedHashMap<String, Object> originals = new LinkedHashMap<>();
    private boolean persisted;

    public Row(String tableName) {
        this.tableName = tableName;
        TableDefinition def = TableDefinition.get(tableName);
        if (def != null) {
            for (String col : def.getIdentityColumns()) {
                values.put(col, new UniqueValueHolder(tableName, col));
            }
        }
    }

    /** A row read from the database. */
    static Row fromDatabase(String tableName, Map<String, Object> dbValues) {
        Row row = new Row(tableName, true);
        for (Map.Entry<String, Object> e : dbValues.entrySet()) {
            row.values.put(key(e.getKey()), e.getValue());
        }
        return row;
    }

    private Row(String tableName, boolean persisted) {
        this.tableName = tableName;
        this.persisted = persisted;
    }

    private static String key(String column) {
        return column.toUpperCase();
    }

    public String getTableName() {
        return tableName;
    }

    /** The column names the row holds a value (or null) for, in order. */
    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    /** The value, or null; a placeholder whose row has been added reads as the generated key. */
    public Object get(String column) {
        Object v = values.get(key(column));
        if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).isResolved()) {
            return ((UniqueValueHolder) v).getValue();
        }
        return v;
    }

    /** The value as held, placeholders included. */
    Object getRaw(String column) {
        return values.get(key(column));
    }

    public void set(String column, Object value) {
        String k = key(column);
        Object v = coerce(k, value);
        if (persisted && !originals.containsKey(k)) {
            originals.put(k, values.get(k));
        }
        values.put(k, v);
    }

    /** The value the column had when the row was read or last written; the value itself if unchanged. */
    public Object getOriginalValue(String column) {
        String k = key(column);
        return originals.containsKey(k) ? originals.get(k) : get(column);
    }

    /** Columns changed since the row was read or written. */
    List<String> getChangedColumns() {
        return new ArrayList<>(originals.keySet());
    }

    boolean isPersisted() {
        return persisted;
    }

    /** Marks the row as matching the database, with these values when given. */
    void markPersisted(Map<String, Object> dbValues) {
        if (dbValues != null) {
            for (Map.Entry<String, Object> e : dbValues.entrySet()) {
                values.put(key(e.getKey()), e.getValue());
            }
        }
        persisted = true;
        originals.clear();
    }

    public Long getLong(String column) {
        Object v = get(column);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }

    public Integer getInt(String column) {
        Object v = get(column);
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
    }

    public Boolean getBoolean(String column) {
        Object v = get(column);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        return Boolean.valueOf(v.toString().trim());
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    public java.sql.Date getDate(String column) {
        Object v = get(column);
        if (v == null || v instanceof java.sql.Date) {
            return (java.sql.Date) v;
        }
        if (v instanceof java.util.Date) {
            return new java.sql.Date(((java.util.Date) v).getTime());
        }
        return v instanceof Number ? new java.sql.Date(((Number) v).longValue()) : java.sql.Date.valueOf(v.toString().trim());
    }

    /** The row as JSON: lower-case column names to values (null as JSON null). */
    public JSONObject getAsJSON() {
        JSONObject json = new JSONObject();
        for (String col : values.keySet()) {
            Object v = get(col);
            json.put(col.toLowerCase(), v == null ? JSONObject.NULL : v);
        }
        return json;
    }

    /** Holds the value in the Java type of its column, when the column is known and the value converts. */
    private Object coerce(String column, Object value) {
        if (value == null || value instanceof UniqueValueHolder) {
            return value;
        }
        TableDefinition def = TableDefinition.get(tableName);
        Integer type = def == null ? null : def.getType(column);
        if (type == null) {
            return value;
        }
        try {
            return convert(value, type);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    /** Converts a value to the Java type of a java.sql.Types code; leaves it as it is when no rule applies. */
    static Object convert(Object value, int type) {
        switch (type) {
            case Types.BIGINT:
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                return value instanceof String ? Long.valueOf(((String) value).trim()) : value;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }
                return value instanceof String ? Integer.valueOf(((String) value).trim()) : value;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                if (value instanceof Number) {
                    return ((Number) value).doubleValue();
                }
                return value instanceof String ? Double.valueOf(((String) value).trim()) : value;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return value instanceof Number || value instanceof String ? new BigDecimal(value.toString().trim()) : value;
            case Types.BOOLEAN:
            case Types.BIT:
                if (value instanceof String) {
                    String s = ((String) value).trim();
                    if (!"true".equalsIgnoreCase(s) && !"false".equalsIgnoreCase(s)) {
                        throw new IllegalArgumentException(s);
                    }
                    return Boolean.valueOf(s);
                }
                return value;
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
            case Types.NVARCHAR:
            case Types.NCLOB:
                return value instanceof byte[] ? value : value.toString();
            case Types.DATE:
                return value instanceof java.util.Date && !(value instanceof java.sql.Date)
                        ? new java.sql.Date(((java.util.Date) value).getTime()) : value;
            case Types.TIMESTAMP:
                return value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)
                        ? new java.sql.Timestamp(((java.util.Date) value).getTime()) : value;
            default:
                return value;
        }
    }

    /** Replaces added placeholders by their generated values. */
    void resolvePlaceholders() {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).isResolved()) {
                e.setValue(((UniqueValueHolder) e.getValue()).getValue());
            }
        }
    }

    @Override
    public Object clone() {
        try {
            Row r = (Row) super.clone();
            r.values = new LinkedHashMap<>(values);
            r.originals = new LinkedHashMap<>(originals);
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "<" + tableName + " " + values + ">";
    }

    /**
     * The placeholder of a generated key before its row is added. Rows set from it share it, and
     * all read the generated value once it is known.
     */
    public static final class UniqueValueHolder implements Serializable {

        private final String tableName;
        private final String columnName;
        private Object value;
        private boolean resolved;

        UniqueValueHolder(String tableName, String columnName) {
            this.tableName = tableName;
            this.columnName = columnName;
        }

        public boolean isResolved() {
            return resolved;
        }

        public Object getValue() {
            return value;
        }

        void resolve(Object generated) {
            value = generated;
            resolved = true;
        }

        void unresolve() {
            value = null;
            resolved = false;
        }

        @Override
        public String toString() {
            return resolved ? String.valueOf(value) : "UVH@" + tableName + ":" + columnName + "@" + Integer.toHexString(System.identityHashCode(this));
        }
    }
}
