// Stand-in for the persistence framework's DataAccessException: a failed database operation.
package com.adventnet.persistence;

import java.sql.SQLException;

/**
 * A database operation that failed. The error code is DUPLICATE_ENTRY (-9999) for a row whose
 * key (or unique columns) already exists, ROW_IS_REFERENCED (-9998) for a row that other rows
 * still refer to, NO_REFERENCED_ROW (-9997) for a reference to a row that does not exist, and
 * otherwise the database's own error code (0 when there is none).
 */
public class DataAccessException extends Exception {

    public static final int DUPLICATE_ENTRY = -9999;
    public static final int ROW_IS_REFERENCED = -9998;
    public static final int NO_REFERENCED_ROW = -9997;

    private final int errorCode;

    public DataAccessException(String message) {
        super(message);
        this.errorCode = 0;
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = cause instanceof SQLException ? codeOf((SQLException) cause) : 0;
    }

    private static int codeOf(SQLException e) {
        String state = e.getSQLState();
        if ("23505".equals(state)) { //NO I18N
            return DUPLICATE_ENTRY;
        }
        if ("23503".equals(state)) { //NO I18N
            return ROW_IS_REFERENCED;
        }
        if ("23506".equals(state)) { //NO I18N
            return NO_REFERENCED_ROW;
        }
        return e.getErrorCode();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
