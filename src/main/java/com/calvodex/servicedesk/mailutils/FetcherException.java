/*
 * Carries, besides the message and cause, what MailFetchTask does after a failed mail: whether to
 * end the run and what to write to the system log. The shorter constructors fill in defaults
 * through the full one, and no field can change afterwards.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * A mail that was not processed. Its flags tell the fetch schedule whether to stop fetching for
 * this run and whether to write the message to the system log (with its log type and operation).
 */
public class FetcherException extends Exception {

    private final boolean stopMailFetching;
    private final boolean populateSystemLog;
    private final Object logDetails;
    private final int logType;
    private final int operation;

    /** A failure that stops the fetching and is written to the system log. */
    public FetcherException(String message, Throwable cause) {
        // Stopping and logging both default to true.
        this(message, cause, true, true);
    }

    public FetcherException(String message, Throwable cause, boolean stopMailFetching, boolean populateSystemLog) {
        // Sets no details and a log type and operation of 1 each; by the full constructor's note,
        // type 1 is the failure type.
        this(message, cause, stopMailFetching, populateSystemLog, null, 1, 1);
    }

    /**
     * @param logDetails the details of the system log entry, or null
     * @param logType the system log type (1 failure, 2 information)
     * @param operation the system log operation
     */
    public FetcherException(String message, Throwable cause, boolean stopMailFetching, boolean populateSystemLog, Object logDetails, int logType, int operation) {
        super(message, cause);
        this.stopMailFetching = stopMailFetching;
        this.populateSystemLog = populateSystemLog;
        this.logDetails = logDetails;
        this.logType = logType;
        this.operation = operation;
    }

    public boolean isStopMailFetching() {
        return stopMailFetching;
    }

    public boolean doPopulateSystemLog() {
        return populateSystemLog;
    }

    /** The details for the system log: the given details, else the cause's message. */
    public String getLogDetails() {
        // Example: with no details, a cause whose message is "timeout" gives "timeout". A cause
        // with a null message gives the text "null", and no cause gives null.
        return logDetails != null ? logDetails.toString() : (getCause() == null ? null : String.valueOf(getCause().getMessage()));
    }

    public int getLogType() {
        return logType;
    }

    public int getOperation() {
        return operation;
    }
}
