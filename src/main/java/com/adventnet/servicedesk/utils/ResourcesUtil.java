package com.adventnet.servicedesk.utils;

import javax.transaction.TransactionManager;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The help desk's resources: database reads and writes, and the transaction of the current thread.
 */
public class ResourcesUtil {

    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    private ResourcesUtil() {
    }

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    /** An empty DataObject to add rows to. */
    public DataObject constructDataObject() throws DataAccessException {
        return DataAccess.constructDataObject();
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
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
        DataAccess.update(query);
    }

    /** Deletes the rows that meet the criteria. */
    public void delete(Criteria criteria) throws DataAccessException {
        DataAccess.delete(criteria);
    }

    /** Deletes the row, found by its primary key. */
    public void delete(Row row) throws DataAccessException {
        DataAccess.delete(row);
    }

    /** The transaction manager of the current thread's database work. */
    public TransactionManager getUserTransaction() {
        return DataAccess.getTransactionManager();
    }
}
