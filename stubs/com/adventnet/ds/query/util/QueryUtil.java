// Stand-in for the query framework's QueryUtil: column types, and queries stored in rows.
package com.adventnet.ds.query.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.TableDefinition;

/**
 * Helpers of the query API. A query is stored as one row of the table SelectQuery: its
 * generated QUERYID and the query's serialized form in QUERYDATA.
 */
public final class QueryUtil {

    private static final String TABLE = "SelectQuery"; //NO I18N

    private QueryUtil() {
    }

    /** Sets the column's java.sql.Types code from the table's definition. */
    public static void setType(String tableName, Column column) throws DataAccessException {
        TableDefinition def = TableDefinition.get(tableName);
        Integer type = def == null ? null : def.getType(column.getColumnName());
        if (type == null) {
            throw new DataAccessException("No column " + tableName + "." + column.getColumnName()); //NO I18N
        }
        column.setType(type);
    }

    /** Adds a row holding the query to the DataObject; its QUERYID is known once the row is added. */
    public static Row addSelectQueryIntoDO(SelectQuery query, DataObject dobj) throws DataAccessException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(query);
        } catch (IOException e) {
            throw new DataAccessException("The query cannot be stored: " + e.getMessage(), e); //NO I18N
        }
        Row row = new Row(TABLE);
        row.set("QUERYDATA", Base64.getEncoder().encodeToString(bytes.toByteArray())); //NO I18N
        dobj.addRow(row);
        return row;
    }

    /** The query stored under the id. */
    public static SelectQuery getSelectQuery(Long queryId) throws DataAccessException {
        DataObject dobj = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "QUERYID"), queryId, 0)); //NO I18N
        Object data = dobj.getFirstValue(TABLE, "QUERYDATA"); //NO I18N
        if (data == null) {
            throw new DataAccessException("No query " + queryId); //NO I18N
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data.toString())))) {
            return (SelectQuery) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new DataAccessException("The query " + queryId + " cannot be read: " + e.getMessage(), e); //NO I18N
        }
    }
}
