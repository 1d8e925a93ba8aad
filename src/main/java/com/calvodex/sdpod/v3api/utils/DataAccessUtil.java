/*
 * A shared instance that passes select queries on to the servicedesk DataAccessUtil.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * The database reads of the API's utilities.
 */
public class DataAccessUtil {

    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        // The fully qualified name is needed because this class has the same simple name as the
        // class it calls.
        return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
    }
}
