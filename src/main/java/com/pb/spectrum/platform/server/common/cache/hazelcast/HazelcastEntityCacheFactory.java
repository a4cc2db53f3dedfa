/*
 * Creates schema-scoped caches and distributed coordination primitives on one HazelcastInstance.
 * Every name goes through createNamespace, which lowercases and trims it and adds the schema as a
 * prefix, so "Orders " under schema "s1" becomes "s1.orders". Each cache is built once per
 * namespaced name by the CacheTypeFactory registered for its CacheType, which is InMemory when no
 * configuration is given, and is then reused from the local map. Locks, latches, semaphores and
 * atomic longs come from the CP subsystem, and createReadWriteLock combines several of them into
 * one HazelcastReadWriteLock.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.cp.CPSubsystem;
import com.hazelcast.cp.IAtomicLong;
import com.hazelcast.cp.ICountDownLatch;
import com.hazelcast.cp.ISemaphore;
import com.pb.spectrum.api.cache.CacheType;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheConfiguration;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.persistence.lock.DestroyableCountDownLatch;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.api.persistence.lock.SemaphoreInterface;
import com.pb.spectrum.platform.server.common.cache.Deletable;
import com.pb.spectrum.platform.server.common.cache.hazelcast.lock.HazelcastAtomicLongAdapter;
import com.pb.spectrum.platform.server.common.cache.hazelcast.lock.HazelcastReadWriteLock;
import com.pb.spectrum.platform.server.common.cache.hazelcast.lock.HazelcastSemaphoreAdapter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

public class HazelcastEntityCacheFactory implements EntityCacheFactory, LockFactory {

    /**
     * Prefix added to every cache and primitive name, keeping different schemas apart on the same
     * instance.
     */
    private String schema;
    private HazelcastInstance hazelcastInstance;

    /**
     * One cache instance per namespaced name. Lookups and inserts through getOrCreateCache and
     * removals through deleteCache are synchronized on this factory.
     */
    private Map<String, EntityCache> caches = new HashMap<>();
    /**
     * A CacheType missing from this map makes cache creation throw UnsupportedOperationException.
     */
    private Map<CacheType, CacheTypeFactory> cacheTypeFactories;

    HazelcastEntityCacheFactory (final String schema, final HazelcastInstance hazelcastInstance,
                                 final Map<CacheType, CacheTypeFactory> cacheTypeFactories) {
        this.schema = schema;
        this.hazelcastInstance = hazelcastInstance;
        this.cacheTypeFactories = cacheTypeFactories;
    }

    @Override
    public <K extends Serializable, V extends Serializable> EntityCache<K, V> getCache (String name, Class<V> entityClass) {
        return getCache(name, entityClass, null);
    }

    @Override
    public <K extends Serializable, V extends Serializable> EntityCache<K, V> getCache (String name, Class<V> entityClass, EntityCacheConfiguration configuration) {
        // Lookup uses only the name, so a later call with the same name returns the first cache
        // even if the entity class or configuration differ.
        return getOrCreateCache(name, entityClass, configuration);
    }

    @Override
    public synchronized void deleteCache(String name) {
        // The local reference is removed first; only caches that implement Deletable also have
        // their distributed storage destroyed. An unknown name yields null, which fails the
        // instanceof test, so nothing else happens.
        EntityCache cache = caches.remove(createNamespace(schema, name));
        if (cache instanceof Deletable) {
            ((Deletable) cache).delete();
        }
    }

    /**
     * Synchronization makes the check and the insert one step, so two threads asking for the same
     * new name receive the same instance.
     */
    private synchronized <K extends Serializable, V extends Serializable> EntityCache<K, V> getOrCreateCache (String name, Class<V> entityClass, EntityCacheConfiguration configuration) {
        String cacheName = createNamespace(schema, name);
        EntityCache<K, V> cache = caches.get(cacheName);
        if (cache == null) {
            // Both names are passed on: the type factory names the Hazelcast map by cacheName, and
            // the cache uses the raw name inside each entry key.
            cache = createCache(name, cacheName, entityClass, configuration);
            caches.put(cacheName, cache);
        }
        return cache;
    }

    private <V extends Serializable, K extends Serializable> EntityCache<K, V> createCache (String name, String cacheName, Class<V> entityClass, EntityCacheConfiguration configuration) {
        // No configuration means InMemory, so the one-argument getCache needs an InMemory factory
        // to be registered.
        final CacheType cacheType = configuration != null ? configuration.getCacheType() : CacheType.InMemory;
        final CacheTypeFactory cacheTypeFactory = cacheTypeFactories.get(cacheType);
        if (cacheTypeFactory == null)
            throw new UnsupportedOperationException("Unsupported cacheType: " + cacheType);
        return cacheTypeFactory.createCache(schema, name, cacheName, entityClass, configuration, hazelcastInstance);
    }

    @Override
    public Lock createLock(String key) {
        CPSubsystem cpSubsystem = hazelcastInstance.getCPSubsystem();
        // Lock names follow the same namespace rules, so "Job" and "job " under one schema refer
        // to the same CP lock.
        return cpSubsystem.getLock(createNamespace(schema, key));
    }

    @Override
    public DestroyableCountDownLatch createLatch(String key, int size) {
        ICountDownLatch latch = hazelcastInstance.getCPSubsystem().getCountDownLatch(createNamespace(schema, key));
        return new HazelcastCountDownLatch(latch, size);
    }

    @Override
    public SemaphoreInterface createSemaphore (final String key) {
        return new HazelcastSemaphoreAdapter(hazelcastInstance.getCPSubsystem().getSemaphore(createNamespace(schema, key)));
    }

    private ISemaphore createSemaphore(final String key ,final int permits) {
        ISemaphore semaphore = hazelcastInstance.getCPSubsystem().getSemaphore(createNamespace(schema, key));
        // ISemaphore.init returns false and keeps the current count if permits were already set,
        // so later calls for the same key leave the existing count alone.
        semaphore.init(permits);
        return semaphore;
    }

    private IAtomicLong createAtomicLong (final String key) {
        CPSubsystem cpSubsystem = hazelcastInstance.getCPSubsystem();
        return cpSubsystem.getAtomicLong(createNamespace(schema, key));
    }

    @Override
    public ReadWriteLock createReadWriteLock (final String key, final boolean allowTryLock) {
        // The order lock's name has a dot, but the semaphore and counter names do not: key "a"
        // under schema "s1" gives "s1.readwritelock.a", "s1.readwriteinusea" and
        // "s1.readwritereadercounta".
        final Lock orderLock = createLock("ReadWriteLock." + key);
        // Without allowTryLock no counter lock is created, and HazelcastReadWriteLock receives
        // null in its place.
        final Lock counterLock = allowTryLock ? createLock("ReadWriteCounterLock." + key) : null;
        // A single-permit semaphore marks whether the lock is in use.
        final HazelcastSemaphoreAdapter inUse = new HazelcastSemaphoreAdapter(createSemaphore("ReadWriteInUse"+key,1));
        final HazelcastAtomicLongAdapter readerCount = new HazelcastAtomicLongAdapter(createAtomicLong("ReadWriteReaderCount" + key));

        return new HazelcastReadWriteLock(inUse, orderLock, counterLock,readerCount);
    }

    private String createNamespace (final String schema, final String name) {
        // A null name is rejected here, before cleanupName runs.
        if (name == null) {
            throw new IllegalArgumentException("Cannot have null cache name");
        }
        return schema + "." + cleanupName(name);
    }

    private String cleanupName (final String name) {
        if (name == null) {
            return null;
        }
        return name.toLowerCase().trim();
    }

    /**
     * Adapts a CP ICountDownLatch to DestroyableCountDownLatch; the count also goes to the
     * superclass, but getCount, countDown and await all work on the distributed latch.
     */
    private static class HazelcastCountDownLatch extends DestroyableCountDownLatch {
        private ICountDownLatch latch;
        HazelcastCountDownLatch(ICountDownLatch latch, int count) {
            super(count);
            this.latch = latch;

            // The count is set only when the distributed latch is at zero, so a latch that is
            // already counting down keeps its value: asking for size 3 while it sits at 2 leaves
            // 2.
            if(latch.getCount() == 0){
                this.latch.trySetCount(count);
            }
        }

        @Override
        public void await() throws InterruptedException {
            // Waiting without a time limit is refused, so callers must use the timed await.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
            return this.latch.await(timeout, unit);
        }

        @Override
        public void countDown() {
            this.latch.countDown();
        }

        @Override
        public long getCount() {
            return this.latch.getCount();
        }

        @Override
        public String toString() {
            return this.latch.toString();
        }

        @Override
        public void destroy() {
            // Destroys the distributed latch itself, which affects every holder of the same name.
            this.latch.destroy();
        }
    }

}
