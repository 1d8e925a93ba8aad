package com.calvodex.sdpod.v3api.workflow.signal;

/**
 * Something a workflow waits for on a record.
 */
public interface Signal {
}
