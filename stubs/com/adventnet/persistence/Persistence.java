// Stand-in for the persistence framework's Persistence service, over DataAccess.
package com.adventnet.persistence;

import com.adventnet.ds.query.SelectQuery;

/**
 * The persistence service: reads of the database as DataObjects.
 */
public class Persistence {

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }
}
