/*
 * Contract for one named cache of entities. put takes the key from the value itself, so only
 * reads, removal, eviction and locking take a key, and lockAndGet or lock pairs with a later
 * putAndUnlock or unlock.
 */
package com.pb.spectrum.api.cache;

import java.io.Serializable;
import java.util.Set;

/**
 * Cache of entities of one class, keyed by the value of their @Id field.
 */
public interface EntityCache<K extends Serializable, V extends Serializable> {
    String getName();

    void put(V value);

    void putAndUnlock(V value);

    void lock(K key);

    void unlock(K key);

    V remove(K key);

    void removeAll();

    V get(K key);

    V lockAndGet(K key);

    V tryLockAndGet(K key, long time);

    void clear();

    boolean isEmpty();

    int size();

    Class<? extends V> getEntityType();

    void evict(K key);

    Set<K> keySet();
}
