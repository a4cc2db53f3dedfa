/*
 * Immutable holder for the cache type a factory uses to decide how a cache is built.
 */
package com.pb.spectrum.api.cache;

public class EntityCacheConfiguration {
    private final CacheType cacheType;

    public EntityCacheConfiguration(CacheType cacheType) {
        this.cacheType = cacheType;
    }

    public CacheType getCacheType() {
        return cacheType;
    }
}
