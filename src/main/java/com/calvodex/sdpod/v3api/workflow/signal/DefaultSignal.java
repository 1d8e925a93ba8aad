package com.calvodex.sdpod.v3api.workflow.signal;

/**
 * The signals every workflow entity can give.
 */
public enum DefaultSignal implements Signal {
    /** The record is completed. */
    COMPLETED
}
