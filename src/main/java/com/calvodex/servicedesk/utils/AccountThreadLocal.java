/*
 * Holds one account id per thread, for the request running on it.
 */
package com.calvodex.servicedesk.utils;

/**
 * The customer account the current request works in, held for its thread (set by AccountFilter).
 */
public class AccountThreadLocal {

    private static final ThreadLocal<Long> ACCOUNT = new ThreadLocal<>();

    private AccountThreadLocal() {
    }

    public static void setAccountId(Long accountId) {
        ACCOUNT.set(accountId);
    }

    public static Long getAccountId() {
        return ACCOUNT.get();
    }

    /**
     * A pooled thread keeps its value until it is removed, so without remove the next request on
     * that thread could see this account.
     */
    public static void remove() {
        ACCOUNT.remove();
    }
}
