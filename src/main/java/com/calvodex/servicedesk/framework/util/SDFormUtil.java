/*
 * Moves values between request parameters, form beans and DataObject rows using reflection on
 * getP/setP. The direction depends on the map: parameter names to properties, or "Table:COLUMN"
 * keys to properties. loadFormToDO builds fresh rows for an insert, with the key table's row first
 * so that foreign-key columns can copy its key. updateDOTOForm and updateFormToDO sync only the
 * first row of each table. The two special keys are removed from every column walk by columns.
 */
package com.calvodex.servicedesk.framework.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Copies values between request parameters, form beans and DataObject rows through maps of
 * names: parameter name to form property, or "Table:COLUMN" to form property. A property P is
 * read by getP and written by setP. In a "Table:COLUMN" map, "uvhPKColumn" names the generated
 * key column of a new record and "uvhFKList" the columns of the other tables that take its value.
 */
public class SDFormUtil {

    private static final SDFormUtil INSTANCE = new SDFormUtil();

    /**
     * Special map keys; they are never treated as columns.
     */
    private static final String PK_COLUMN = "uvhPKColumn"; //NO I18N
    private static final String FK_LIST = "uvhFKList"; //NO I18N

    public static SDFormUtil getInstance() {
        return INSTANCE;
    }

    /** Sets the form properties from the request parameters that are present. */
    public void loadEntityhtmlTOJForm(Object form, SDRequestWrapper request, Hashtable paramToProp) throws Exception {
        // An absent parameter leaves its property untouched, while an empty parameter is still
        // set. For a Long property, setProperty turns that empty text into null.
        for (Object param : paramToProp.keySet()) {
            String value = request.getParameter((String) param);
            if (value != null) {
                setProperty(form, (String) paramToProp.get(param), value);
            }
        }
    }

    /**
     * New rows built from the form: one per table of the map, with the columns whose property
     * has a value; the columns of uvhFKList take the generated key of uvhPKColumn. The key's
     * table comes first.
     */
    public DataObject loadFormToDO(Object form, Hashtable dbToProp) throws Exception {
        List<String> tables = new ArrayList<>();
        // For example, "A:ID" puts table A first. The other tables follow in Hashtable key order,
        // which is not defined.
        String pk = (String) dbToProp.get(PK_COLUMN);
        if (pk != null) {
            tables.add(pk.split(":")[0]);
        }
        for (String col : columns(dbToProp)) {
            String table = col.split(":")[0];
            if (!tables.contains(table)) {
                tables.add(table);
            }
        }
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        Row pkRow = null;
        for (String table : tables) {
            Row row = new Row(table);
            for (String col : columns(dbToProp)) {
                // Every mapped property's getter is called for every table, so a missing getter
                // fails the whole call even for columns of other tables.
                Object value = getProperty(form, (String) dbToProp.get(col));
                // Null properties are skipped, leaving those columns unset in the new row.
                if (col.startsWith(table + ":") && value != null) {
                    row.set(col.split(":")[1], value);
                }
            }
            // The key row is always built first, so pkRow is set before any other table's row is
            // reached.
            if (pk != null && pk.startsWith(table + ":")) {
                pkRow = row;
            } else if (pkRow != null && dbToProp.get(FK_LIST) != null) {
                for (String fk : (String[]) dbToProp.get(FK_LIST)) {
                    if (fk.startsWith(table + ":")) {
                        // Copies whatever the key row holds in its key column at this moment, e.g.
                        // "B:A_ID" gets row A's ID.
                        row.set(fk.split(":")[1], pkRow.get(pk.split(":")[1]));
                    }
                }
            }
            dob.addRow(row);
        }
        return dob;
    }

    /** Sets the form properties from the first row of each table of the map that has a value. */
    public void updateDOTOForm(DataObject dob, Object form, Hashtable dbToProp) throws Exception {
        // Only the first value of each table is read, so DataObjects with several rows per table
        // fill the form from one of them.
        for (String col : columns(dbToProp)) {
            String[] tc = col.split(":");
            // Tables the DataObject does not hold are skipped rather than failing.
            if (dob.containsTable(tc[0])) {
                Object value = dob.getFirstValue(tc[0], tc[1]);
                // A null column leaves the property as it was instead of clearing it.
                if (value != null) {
                    setProperty(form, (String) dbToProp.get(col), value);
                }
            }
        }
    }

    /** Writes the form properties that have a value into the first row of each table held. */
    public void updateFormToDO(DataObject dob, Object form, Hashtable dbToProp) throws Exception {
        for (String col : columns(dbToProp)) {
            String[] tc = col.split(":");
            Object value = getProperty(form, (String) dbToProp.get(col));
            if (value != null && dob.containsTable(tc[0])) {
                Row row = dob.getFirstRow(tc[0]);
                // Only values that differ are set and marked for update, so unchanged columns
                // produce no update.
                if (!value.equals(row.get(tc[1]))) {
                    row.set(tc[1], value);
                    dob.updateRow(row);
                }
            }
        }
    }

    /**
     * Returns the real "Table:COLUMN" keys, without the two special entries.
     */
    private static List<String> columns(Map dbToProp) {
        List<String> cols = new ArrayList<>();
        for (Object key : dbToProp.keySet()) {
            if (!PK_COLUMN.equals(key) && !FK_LIST.equals(key)) {
                cols.add((String) key);
            }
        }
        return cols;
    }

    private static Object getProperty(Object form, String property) throws Exception {
        // Needs a public no-argument getter; otherwise getMethod throws NoSuchMethodException.
        return form.getClass().getMethod("get" + property).invoke(form); //NO I18N
    }

    /** Calls setP with the value as the setter's type (a Long from a number or its text). */
    private static void setProperty(Object form, String property, Object value) throws Exception {
        // The first public one-argument setP found is used. With overloaded setters, which one
        // that is depends on the order getMethods returns.
        for (Method m : form.getClass().getMethods()) {
            if (m.getName().equals("set" + property) && m.getParameterCount() == 1) { //NO I18N
                Class<?> type = m.getParameterTypes()[0];
                Object arg = value;
                if (type == Long.class) {
                    // For example, "  42 " gives 42L and "" gives null, while "abc" throws
                    // NumberFormatException. A Number is converted through longValue.
                    String text = value.toString().trim();
                    arg = value instanceof Number ? Long.valueOf(((Number) value).longValue()) : (text.isEmpty() ? null : Long.valueOf(text));
                } else if (type == String.class) {
                    // Any other parameter type receives the value unchanged; a mismatched type
                    // makes invoke throw IllegalArgumentException.
                    arg = value.toString();
                }
                m.invoke(form, arg);
                return;
            }
        }
        // Reached only when no one-argument setter of that name exists.
        throw new NoSuchMethodException("set" + property); //NO I18N
    }
}
