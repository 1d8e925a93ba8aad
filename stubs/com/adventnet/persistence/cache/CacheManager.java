// Stand-in for the persistence framework's CacheManager: the process-wide cache repository.
package com.adventnet.persistence.cache;

/**
 * Gives the one cache repository of the process.
 */
public final class CacheManager {

    private static final CacheRepository REPOSITORY = new CacheRepository();

    private CacheManager() {
    }

    public static CacheRepository getCacheRepository() {
        return REPOSITORY;
    }
}
