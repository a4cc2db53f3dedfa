/*
 * Immutable composite key. Two keys are equal only when schema, cache name, entity id and class
 * name all match, so the same id in two schemas or two caches gives distinct entries.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import java.io.Serializable;
import java.util.Objects;

/**
 * Map key of a cached entity: schema, cache name, entity id and entity class name.
 */
public class CacheEntryKey implements Serializable {

	private final String schema;
	private final String name;
	private final Serializable key;
	private final String className;

	public CacheEntryKey(final String schema, final String name, final Serializable key, final String className) {
		this.schema = schema;
		this.name = name;
		this.key = key;
		this.className = className;
	}

	public Serializable getKey() {
		return key;
	}

	@Override
	public boolean equals(final Object o) {
		// instanceof also rejects null, so equals(null) returns false instead of throwing.
		if (!(o instanceof CacheEntryKey)) {
			return false;
		}
		final CacheEntryKey other = (CacheEntryKey) o;
		return Objects.equals(schema, other.schema) && Objects.equals(name, other.name)
				&& Objects.equals(key, other.key) && Objects.equals(className, other.className);
	}

	@Override
	public int hashCode() {
		return Objects.hash(schema, name, key, className);
	}

	@Override
	public String toString() {
		// Renders as s1.items[Item#a] for schema s1, cache items, class name Item and id a.
		return schema + "." + name + "[" + className + "#" + key + "]";
	}
}
