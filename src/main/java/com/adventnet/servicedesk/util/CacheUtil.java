/*
 * Wraps the CacheManager repository. Plain keys go straight to it. The sub-key methods store one
 * HashMap under the key and put sub-key values in it, guarded by a class-wide lock so that
 * concurrent adds cannot create two maps for one key. The LRU methods pass through unchanged.
 */
package com.adventnet.servicedesk.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;

/**
 * Values kept in the process cache by key, or by key and sub-key. Each is stored with the tables
 * it was read from and is dropped when one of them is written. SDCacheUtil names the keys.
 */
public class CacheUtil {

    private static CacheRepository repository() {
        return CacheManager.getCacheRepository();
    }

    public static Object getFromCache(String key) {
        return repository().getFromCache(key);
    }

    /** The value of the key; the tables are those it was stored with. */
    public static Object getFromCache(String key, List tableNames) {
        // Passes false as the flag; the three-argument form lets the caller choose it.
        return repository().getFromCache(key, tableNames, false);
    }

    public static Object getFromCache(String key, List tableNames, boolean flag) {
        return repository().getFromCache(key, tableNames, flag);
    }

    /** The value stored under the key and sub-key. */
    public static Object getFromCache(String key, Object subKey) {
        synchronized (CacheUtil.class) {
            Map values = (Map) repository().getFromCache(key);
            return values == null ? null : values.get(subKey);
        }
    }

    /**
     * The table list and flag are ignored; this reads the same sub-key map as the two-argument
     * form.
     */
    public static Object getFromCache(String key, Object subKey, List tableNames, boolean flag) {
        return getFromCache(key, subKey);
    }

    public static void addToCache(String key, Object value, List tableNames) {
        repository().addToCache(key, value, tableNames);
    }

    /** Stores the value under the key and sub-key; all sub-keys of a key are dropped together. */
    public static void addToCache(String key, Object subKey, Object value, List tableNames) {
        synchronized (CacheUtil.class) {
            Map values = (Map) repository().getFromCache(key);
            // The map is registered under the table list given with the first sub-key of a key.
            // Table lists passed with later sub-keys are not used, so every sub-key of that key is
            // dropped on those first tables.
            if (values == null) {
                values = new HashMap();
                repository().addToCache(key, values, tableNames);
            }
            values.put(subKey, value);
        }
    }

    public static Object getFromLRUCache(String key, Object subKey) {
        return repository().getFromLRUCache(key, subKey);
    }

    public static void addToLRUCache(String key, Object subKey, Object value, List tableNames) {
        repository().addToLRUCache(key, subKey, value, tableNames);
    }
}
