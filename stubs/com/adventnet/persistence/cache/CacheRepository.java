// Stand-in for the persistence framework's cache repository: values by key, dropped when their tables are written.
package com.adventnet.persistence.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cached values by key. A value stored with table names is dropped as soon as one of those
 * tables is written through DataAccess. LRU entries are values under a key and a sub-key; each
 * key keeps its most recently used LRU_SIZE sub-keys.
 */
public class CacheRepository {

    static final int LRU_SIZE = 500;

    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Map<Object, Object>> lruValues = new HashMap<>();
    private final Map<String, Set<String>> keysByTable = new HashMap<>();

    public synchronized Object getFromCache(String key) {
        return values.get(key);
    }

    /** The value of the key; the table names and flag are those it was stored with, and do not change the lookup. */
    public synchronized Object getFromCache(String key, List tableNames, boolean flag) {
        return values.get(key);
    }

    /** Stores the value (a null value drops the key); it is dropped when one of the tables is written. */
    public synchronized void addToCache(String key, Object value, List tableNames) {
        if (value == null) {
            values.remove(key);
            return;
        }
        values.put(key, value);
        register(key, tableNames);
    }

    public synchronized Object getFromLRUCache(String key, Object subKey) {
        Map<Object, Object> m = lruValues.get(key);
        return m == null ? null : m.get(subKey);
    }

    public synchronized void addToLRUCache(String key, Object subKey, Object value, List tableNames) {
        Map<Object, Object> m = lruValues.computeIfAbsent(key, k -> new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                return size() > LRU_SIZE;
            }
        });
        m.put(subKey, value);
        register(key, tableNames);
    }

    private void register(String key, List tableNames) {
        if (tableNames == null) {
            return;
        }
        for (Object t : tableNames) {
            keysByTable.computeIfAbsent(t.toString().toUpperCase(), k -> new HashSet<>()).add(key);
        }
    }

    /** Drops every key stored with the table. */
    public synchronized void tableWritten(String tableName) {
        Set<String> keys = keysByTable.remove(tableName.toUpperCase());
        if (keys != null) {
            for (String key : keys) {
                values.remove(key);
                lruValues.remove(key);
            }
        }
    }
}
