/*
 * An EntityCache over a Hazelcast IMap whose keys combine schema, cache name, entity id and entity
 * class name, and whose values wrap the entity in a CacheEntry. put reads the id from the
 * configured key field, so callers never pass a key when storing. Locking uses the IMap's per-key
 * locks: lockAndGet or tryLockAndGet take the lock and read, and putAndUnlock or unlock release
 * it. Each lock taken should therefore be paired with one of those two calls.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.map.IMap;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.platform.server.common.cache.Deletable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class HazelcastEntityCache<K extends Serializable, V extends Serializable> implements EntityCache<K, V>, Deletable {

	private String schema;
	private String name;
	private IMap<CacheEntryKey, CacheEntry> imap;
	/**
	 * Id-annotated field that the type factory made accessible; its value becomes the id part of
	 * every key built on write.
	 */
	private Field keyField;
	protected Class<? extends V> entityClass;

	public HazelcastEntityCache(final String schema, final String name, final IMap<CacheEntryKey, CacheEntry> map, final Field keyField, final Class<? extends V> entityClass) {
		this.name = name;
		this.schema = schema;
		this.imap = map;
		this.keyField = keyField;
		this.entityClass = entityClass;
	}

	public String getName() {
		return name;
	}

	public void put(final V value) {
		if (value == null) {
			throw new IllegalArgumentException("Cannot add null value into cache");
		}
		try {
			// Reflection errors and an id that is not Serializable are both caught below and
			// rethrown as PersistenceException.
			final Serializable key = (Serializable) keyField.get(value);
			final CacheEntry entry = new CacheEntry(new CacheEntryKey(schema, name, key, entityClass.getName()), value);
			imap.put(entry.getKey(), entry);
		} catch (Exception e) {
			throw new PersistenceException(e);
		}
	}

	public void putAndUnlock (final V value) {
		try {
			final Serializable key = (Serializable) keyField.get(value);
			final CacheEntry entry = new CacheEntry(new CacheEntryKey(schema, name, key, entityClass.getName()), value);
			imap.put(entry.getKey(), entry);
        	// Unlocking only after the put keeps the write inside the locked section opened by
        	// lockAndGet or tryLockAndGet.
        	imap.unlock(entry.getKey());
		} catch (Exception e) {
			throw new PersistenceException(e);
		}
	}

	public void lock (final K key) {
		// Hazelcast locks are based on keys, so we don't need to check if it already has a lock
		final CacheEntryKey cacheEntryKey = new CacheEntryKey(schema, name, key, entityClass.getName());
		imap.lock(cacheEntryKey);
	}

	public void unlock (final K key) {
		final CacheEntryKey cacheEntryKey = new CacheEntryKey(schema, name, key, entityClass.getName());
		// Unlock is tried only when the key is currently locked, so calling this with no lock held
		// does nothing.
		if (imap.isLocked(cacheEntryKey)) {
			imap.unlock(cacheEntryKey);
		}
	}

	/**
	 * Returns the value that was removed, or null when the id is absent.
	 */
	public V remove(final K key) {
		final CacheEntryKey cacheEntryKey = new CacheEntryKey(schema, name, key, entityClass.getName());
		final CacheEntry entry = imap.remove(cacheEntryKey);
		if (entry == null) {
			return null;
		}
		return (V) entry.getValue();
	}

	public void removeAll() {
        imap.clear();
	}

	public V get(final K key) {
		final CacheEntry entry = imap.get(new CacheEntryKey(schema, name, key, entityClass.getName()));
		if (entry == null) {
			return null;
		}
		return (V) entry.getValue();
	}

	public V lockAndGet(final K key) {
		// Waits up to 30000 milliseconds, that is 30 seconds, for the lock before giving up.
		return tryLockAndGet(key, 30000);
	}

	public V tryLockAndGet(final K key, final long time) {
		try {
			final CacheEntryKey cacheEntryKey = new CacheEntryKey(schema, name, key, entityClass.getName());
			// After a successful tryLock the lock stays held even when no entry exists, so a null
			// result still needs unlock or putAndUnlock.
			boolean locked = imap.tryLock(cacheEntryKey, time, TimeUnit.MILLISECONDS);
			if (!locked) {
				// A timeout is reported as IllegalStateException, while an interrupt while waiting
				// is reported as PersistenceException.
				throw new IllegalStateException("Unable to lock entity cache entry: " + cacheEntryKey);
			}
			final CacheEntry entry = imap.get(cacheEntryKey);
			if (entry == null) {
				return null;
			}
			return (V) entry.getValue();
		} catch (InterruptedException e) {
			throw new PersistenceException(e);
		}
	}

	public void clear() {
		// Hazelcast's evictAll leaves locked keys in place, whereas removeAll's clear removes
		// every entry.
		imap.evictAll();
	}

	public boolean isEmpty() {
		return imap.isEmpty();
	}

	public int size() {
		return imap.size();
	}

	public Class<? extends V> getEntityType() {
		return entityClass;
	}

	public void evict(final K key) {
		final CacheEntryKey cacheEntryKey = new CacheEntryKey(schema, name, key, entityClass.getName());
		imap.evict(cacheEntryKey);
	}

	@Override
	public void delete() {
		// destroy removes the whole distributed map, not just this object's view of it.
		imap.destroy();
	}

	public Set<K> keySet() {
		// A new local set is returned, so changing it does not change the cache; each stored id is
		// cast to K without a check.
		final Set<K> keys = new HashSet<>();
		for (final CacheEntryKey cacheKey : imap.keySet()) {
			keys.add((K) cacheKey.getKey());
		}
		return keys;
	}
}
