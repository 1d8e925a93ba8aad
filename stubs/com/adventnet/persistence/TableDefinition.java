// Part of the persistence framework's stand-in: a table's columns and keys, read from H2's metadata.
package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;

/**
 * The columns (with their java.sql.Types codes), the primary key and the generated (identity)
 * columns of a table, read once from the database.
 */
public final class TableDefinition {

    private static final Logger LOGGER = Logger.getLogger(TableDefinition.class.getName());

    private static final Map<String, TableDefinition> DEFINITIONS = new ConcurrentHashMap<>();

    private final LinkedHashMap<String, Integer> columnTypes = new LinkedHashMap<>();
    private final List<String> primaryKey = new ArrayList<>();
    private final List<String> identityColumns = new ArrayList<>();

    /** The definition of a table (any case), or null when the database has no such table or is not open. */
    public static TableDefinition get(String tableName) {
        if (tableName == null) {
            return null;
        }
        String key = tableName.toUpperCase();
        TableDefinition def = DEFINITIONS.get(key);
        if (def == null && RelationalAPI.getInstance().isOpen()) {
            try (Connection con = RelationalAPI.getInstance().getConnection()) {
                def = read(con.getMetaData(), key);
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Cannot read the definition of " + tableName, e); //NO I18N
            }
            if (def != null) {
                DEFINITIONS.put(key, def);
            }
        }
        return def;
    }

    /** Forgets the definitions read, as when another database is opened. */
    public static void clear() {
        DEFINITIONS.clear();
    }

    private static TableDefinition read(DatabaseMetaData md, String table) throws SQLException {
        TableDefinition def = new TableDefinition();
        try (ResultSet rs = md.getColumns(null, "PUBLIC", table, null)) { //NO I18N
            while (rs.next()) {
                String col = rs.getString("COLUMN_NAME"); //NO I18N
                def.columnTypes.put(col, rs.getInt("DATA_TYPE")); //NO I18N
                if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) { //NO I18N
                    def.identityColumns.add(col);
                }
            }
        }
        if (def.columnTypes.isEmpty()) {
            return null;
        }
        Map<Integer, String> pk = new TreeMap<>();
        try (ResultSet rs = md.getPrimaryKeys(null, "PUBLIC", table)) { //NO I18N
            while (rs.next()) {
                pk.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME")); //NO I18N
            }
        }
        def.primaryKey.addAll(pk.values());
        return def;
    }

    /** Column names (upper case) in table order. */
    public List<String> getColumnNames() {
        return new ArrayList<>(columnTypes.keySet());
    }

    /** The java.sql.Types code of a column (any case), or null when the table has no such column. */
    public Integer getType(String column) {
        return columnTypes.get(column.toUpperCase());
    }

    public List<String> getPrimaryKey() {
        return Collections.unmodifiableList(primaryKey);
    }

    public List<String> getIdentityColumns() {
        return Collections.unmodifiableList(identityColumns);
    }
}
