/*
 * Set the Hazelcast instance and register the type factories before asking for a schema's factory.
 * Each factory receives the instance current at its creation, so a later setHazelcastInstance does
 * not reach factories already made.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.api.cache.CacheType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the registered cache type factories and hands out one HazelcastEntityCacheFactory per
 * schema, all sharing that registry and the Hazelcast instance.
 */
public class HazelcastEntityCacheFactoryManager {

	private HazelcastInstance hazelcastInstance;
	/**
	 * Registering a type again replaces its earlier factory.
	 */
	private final Map<CacheType, CacheTypeFactory> cacheTypeFactories = new ConcurrentHashMap<>();
	private final Map<String, HazelcastEntityCacheFactory> factories = new ConcurrentHashMap<>();

	public void setHazelcastInstance (final HazelcastInstance hazelcastInstance) {
		this.hazelcastInstance = hazelcastInstance;
	}

	public void registerCacheTypeFactory (final CacheType cacheType, final CacheTypeFactory cacheTypeFactory) {
		cacheTypeFactories.put(cacheType, cacheTypeFactory);
	}

	public HazelcastEntityCacheFactory getEntityCacheFactory (final String schema) {
		// computeIfAbsent makes exactly one factory per schema, so asking for s1 twice returns the
		// same object; a null schema throws NullPointerException from ConcurrentHashMap.
		return factories.computeIfAbsent(schema, s -> new HazelcastEntityCacheFactory(s, hazelcastInstance, cacheTypeFactories));
	}
}
