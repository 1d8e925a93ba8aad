/*
 * Runs a query given as SQL text or as a SelectQuery on a fresh connection. It passes the live
 * DataSet to a caller-supplied transformer and returns the transformer's result. Both resources
 * are closed before the method returns.
 */
package com.calvodex.servicedesk.utils;

import java.sql.Connection;
import java.sql.SQLException;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;

/**
 * Runs a query and hands its rows to a transformer, which turns them into the caller's result.
 */
public final class SDQueryExecutor {

    private SDQueryExecutor() {
    }

    /** Turns the rows of a query into a result. */
    public interface SDDataSetTransformer<T> {
        T transform(DataSet ds) throws SQLException;
    }

    /** Runs an SQL text (one from RelationalAPI.getSelectSQL keeps its values). */
    public static <T> T execQuery(String sql, SDDataSetTransformer<T> transformer) throws DataAccessException {
        // The resources are closed in reverse order, DataSet first, then Connection. The
        // transformer must copy what it needs, because the DataSet is unusable after it returns.
        try (Connection con = RelationalAPI.getInstance().getConnection();
                DataSet ds = RelationalAPI.getInstance().executeQuery(sql, con)) {
            return transformer.transform(ds);
        } catch (SQLException e) {
            // A SQLException, whether from running the query or from the transformer, is wrapped
            // in a DataAccessException with the same message.
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    public static <T> T execQuery(SelectQuery query, SDDataSetTransformer<T> transformer) throws DataAccessException {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                DataSet ds = RelationalAPI.getInstance().executeQuery(query, con)) {
            return transformer.transform(ds);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }
}
