// Stand-in for the cache shared by the servers of a cluster: this program runs as one server, so
// the values are kept in this process.
package com.calvodex.externalcache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept by key for every server.
 */
public class ExternalCacheRepositoryImpl {

    private static final ExternalCacheRepositoryImpl INSTANCE = new ExternalCacheRepositoryImpl();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private ExternalCacheRepositoryImpl() {
    }

    public static ExternalCacheRepositoryImpl getInstance() {
        return INSTANCE;
    }

    /** The value of the key, or null. */
    public Object getFromCache(String key) {
        return values.get(key);
    }

    public void addToCache(String key, Object value) {
        values.put(key, value);
    }
}
