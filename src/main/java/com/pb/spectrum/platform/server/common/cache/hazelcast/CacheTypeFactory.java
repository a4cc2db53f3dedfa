package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheConfiguration;

import java.io.Serializable;

/**
 * Creates the caches of one CacheType; cacheName is the namespaced name of the backing map.
 */
public interface CacheTypeFactory {
    <K extends Serializable, V extends Serializable> EntityCache<K, V> createCache(String schema, String name,
                                                                                   String cacheName, Class<V> entityClass,
                                                                                   EntityCacheConfiguration configuration,
                                                                                   HazelcastInstance hazelcastInstance);
}
