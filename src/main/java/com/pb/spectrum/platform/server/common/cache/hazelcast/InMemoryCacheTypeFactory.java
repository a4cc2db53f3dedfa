/*
 * Builds InMemory entity caches. For each request it registers a default MapConfig named after the
 * namespaced cache name and finds the entity's id field. It then wraps the Hazelcast map of that
 * name in a HazelcastEntityCache. It registers itself for CacheType.InMemory once Spring has set
 * its properties.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.config.MapConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.pb.spectrum.api.cache.CacheType;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheConfiguration;

import java.io.Serializable;
import java.lang.reflect.Field;

public class InMemoryCacheTypeFactory extends AbstractCacheTypeFactory {

    @Override
    public <K extends Serializable, V extends Serializable> EntityCache<K, V> createCache(String schema, String name,
                                                                                          String cacheName, Class<V> entityClass,
                                                                                          EntityCacheConfiguration configuration,
                                                                                          HazelcastInstance hazelcastInstance) {
        final MapConfig mapConfig = new MapConfig(cacheName);
        // The config is added before getMap so the map is created with the config of its name; it
        // stays added even if the id lookup on the next line throws.
        hazelcastInstance.getConfig().addMapConfig(mapConfig);

        // Throws IllegalArgumentException when the entity has no Id-annotated field, so no cache
        // is returned and the calling factory stores nothing.
        final Field keyField = getKeyField(entityClass);
        final IMap<CacheEntryKey, CacheEntry> cacheMap = hazelcastInstance.getMap(cacheName);
        return new HazelcastEntityCache<>(schema, name, cacheMap, keyField, entityClass);
    }

    @Override
    public void afterPropertiesSet() {
        // Relies on setEntityCacheFactoryManager having been injected, which Spring does before
        // calling this method.
        registerCacheTypeFactory(CacheType.InMemory, this);
    }
}
