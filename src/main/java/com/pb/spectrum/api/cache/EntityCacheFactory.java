/*
 * Hands out named entity caches for an entity class, with or without a configuration, and deletes
 * caches by name.
 */
package com.pb.spectrum.api.cache;

import java.io.Serializable;

public interface EntityCacheFactory {
    <K extends Serializable, V extends Serializable> EntityCache<K, V> getCache(String name, Class<V> entityClass);

    <K extends Serializable, V extends Serializable> EntityCache<K, V> getCache(String name, Class<V> entityClass, EntityCacheConfiguration configuration);

    void deleteCache(String name);
}
