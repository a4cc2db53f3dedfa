/*
 * Immutable pair stored as a cache map value. It keeps the full key beside the entity, so whoever
 * reads the value also sees the schema, cache name and class it belongs to.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import java.io.Serializable;

/**
 * Map value of a cached entity: its key and the entity itself.
 */
public class CacheEntry implements Serializable {

	private final CacheEntryKey key;
	private final Serializable value;

	public CacheEntry(final CacheEntryKey key, final Serializable value) {
		this.key = key;
		this.value = value;
	}

	public CacheEntryKey getKey() {
		return key;
	}

	public Serializable getValue() {
		return value;
	}
}
