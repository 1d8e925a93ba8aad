/*
 * Passes reads and writes to DataAccess through one stateless singleton. It adds only a conversion
 * from a sample row to criteria for lookups by example, and a fine-level log of update counts.
 */
package com.adventnet.servicedesk.utils;

import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Reads and writes of the help desk's tables through the persistence layer.
 */
public class DataAccessUtil {

    private static final Logger LOGGER = Logger.getLogger(DataAccessUtil.class.getName());

    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    private DataAccessUtil() {
    }

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    /** An empty DataObject to add rows to. */
    public DataObject constructDataObject() throws DataAccessException {
        return DataAccess.constructDataObject();
    }

    /** The rows the query selects. */
    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    /** All columns of the table's rows that meet the criteria. */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    /** The table's rows whose columns equal the non-null values set in the row. */
    public DataObject get(String tableName, Row row) throws DataAccessException {
        Criteria criteria = null;
        // Each non-null column of the row becomes an equality criteria, and the criteria are
        // and-ed together; UniqueValueHolder values are skipped along with nulls. For a row with
        // only NAME set to x, the query is NAME = x. A row with no usable values leaves the
        // criteria null.
        for (String col : row.getColumns()) {
            Object value = row.get(col);
            if (value != null && !(value instanceof Row.UniqueValueHolder)) {
                Criteria c = new Criteria(Column.getColumn(tableName, col), value, 0);
                criteria = criteria == null ? c : criteria.and(c);
            }
        }
        // A null criteria is passed on as is, the case DBUtilities.getRows documents as reading
        // all rows.
        return DataAccess.get(tableName, criteria);
    }

    /** Writes the DataObject's new rows (and any other pending change); returns it with the generated keys. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    /** Writes the DataObject's pending changes. */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public void update(UpdateQuery query) throws DataAccessException {
        int count = DataAccess.update(query);
        // The supplier builds the message only when fine logging is on, so the query is turned
        // into text only then.
        LOGGER.fine(() -> count + " rows updated by " + query); //NO I18N
    }

    /** Deletes the rows that meet the criteria. */
    public void delete(Criteria criteria) throws DataAccessException {
        DataAccess.delete(criteria);
    }
}
