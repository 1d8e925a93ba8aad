/*
 * Gives each thread its own mutable map of work values, created empty on first access. set(null)
 * removes the thread's entry so that a later get starts empty again.
 */
package com.calvodex.servicedesk.utils;

import java.util.HashMap;

/**
 * Values kept for the work of the current thread (such as the state of the mail being
 * processed).
 */
public class SDPThreadLocal {

    /**
     * A pooled thread keeps this map from one task to the next unless set(null) is called when the
     * work ends.
     */
    private static final ThreadLocal<HashMap> VALUES = ThreadLocal.withInitial(HashMap::new);

    private SDPThreadLocal() {
    }

    /** The thread's values (an empty map at first). */
    public static HashMap get() {
        return VALUES.get();
    }

    /** Replaces the thread's values; null clears them. */
    public static void set(HashMap values) {
        if (values == null) {
            VALUES.remove();
        } else {
            VALUES.set(values);
        }
    }
}
