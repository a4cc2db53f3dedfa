/*
 * Runs the library end to end in one process. It first uses entity caches from one schema factory,
 * then the cluster lock, latch, semaphore and read-write lock from that same factory, then
 * method-result caching through AspectJ aspects backed by a cluster map. Each step prints what it
 * observed, and the Hazelcast instance is shut down even when a step throws.
 */
package com.pb.spectrum.platform.server.common.cache;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.lock.DestroyableCountDownLatch;
import com.pb.spectrum.api.remoting.cache.CachedManagerGet;
import com.pb.spectrum.api.remoting.cache.CachedManagerIdParam;
import com.pb.spectrum.api.remoting.cache.CachedManagerInvalidate;
import com.pb.spectrum.platform.server.common.cache.cachedmanager.CachedManagerGetAspect;
import com.pb.spectrum.platform.server.common.cache.cachedmanager.CachedManagerInvalidateAspect;
import com.pb.spectrum.platform.server.common.cache.cachedmanager.CachedManagerManagerImpl;
import com.pb.spectrum.platform.server.common.cache.hazelcast.CacheEntryListener;
import com.pb.spectrum.platform.server.common.cache.hazelcast.HazelcastEntityCacheFactory;
import com.pb.spectrum.platform.server.common.cache.hazelcast.HazelcastEntityCacheFactoryManager;
import com.pb.spectrum.platform.server.common.cache.hazelcast.InMemoryCacheTypeFactory;
import com.pb.spectrum.platform.server.common.cache.hazelcast.lock.HazelcastSemaphoreAdapter;
import com.pb.spectrum.platform.server.common.collections.distributed.HazelcastDistributedCollectionFactory;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.aspectj.lang.Aspects;

/**
 * Wires the library as a Spring container would, on one member bound to 127.0.0.1 (see
 * hazelcast.yaml), and runs each part once.
 */
public class Example {

    static class Product implements Serializable {
        @Id
        String sku;
        String name;

        Product(String sku, String name) {
            this.sku = sku;
            this.name = name;
        }

        @Override
        public String toString() {
            return sku + ":" + name;
        }
    }

    /**
     * The proxy below can only implement interfaces, so the cached method and its annotations are
     * declared here.
     */
    public interface Prices {
        @CachedManagerGet(cachedAttributeType = "price")
        Integer price(@CachedManagerIdParam String sku);
    }

    static class PriceManager implements Prices {
        /**
         * Counts real executions, so the printed runs show which calls the cache answered.
         */
        int runs;

        /**
         * Successive real runs return 100, 200, 300, so a repeated value means the cached result
         * was returned.
         */
        public Integer price(String sku) {
            return ++runs * 100;
        }

        /**
         * The body is empty; the call's only effect is the invalidation the aspect attaches to it.
         */
        @CachedManagerInvalidate(cachedAttributeType = "price")
        public void changePrice(@CachedManagerIdParam String sku) {
        }
    }

    public static void main(String[] args) throws Exception {
        // Set before newHazelcastInstance so the instance logs through SLF4J from startup.
        System.setProperty("hazelcast.logging.type", "slf4j");
        HazelcastInstance hazelcast = Hazelcast.newHazelcastInstance();
        try {
            HazelcastEntityCacheFactoryManager manager = new HazelcastEntityCacheFactoryManager();
            // Must come before getEntityCacheFactory, because each schema factory keeps the
            // instance it was created with.
            manager.setHazelcastInstance(hazelcast);
            InMemoryCacheTypeFactory inMemory = new InMemoryCacheTypeFactory();
            inMemory.setEntityCacheFactoryManager(manager);
            // Registers the InMemory type factory with the manager. The test shows that a manager
            // with nothing registered rejects InMemory caches with UnsupportedOperationException.
            inMemory.afterPropertiesSet();
            HazelcastEntityCacheFactory factory = manager.getEntityCacheFactory("demo");

            // Cache names are trimmed and lower-cased, so Products and products name one cache.
            EntityCache<String, Product> products = factory.getCache("Products", Product.class);
            // Listens on demo.products, the map behind the Products cache; true asks Hazelcast to
            // include values in the events.
            hazelcast.getMap("demo.products").addEntryListener(new CacheEntryListener("products"), true);
            products.put(new Product("p1", "pen"));
            products.put(new Product("p2", "ink"));
            System.out.println("cache: get p1 = " + products.get("p1") + ", keySet = " + products.keySet()
                    + ", remove p2 = " + products.remove("p2"));
            // Locks p1 and reads it; putAndUnlock below both stores the change and releases that
            // lock, so the two calls come as a pair.
            Product locked = products.lockAndGet("p1");
            locked.name = "blue pen";
            products.putAndUnlock(locked);
            System.out.println("cache lock: lockAndGet/putAndUnlock p1 = " + products.get("p1"));
            // Deletes by the normalised name, so the later getCache builds a new, empty cache.
            factory.deleteCache("products");
            System.out.println("deleteCache: products is empty again = " + factory.getCache("products", Product.class).isEmpty());

            Lock lock = factory.createLock("report");
            // Prints true because no one else holds the report lock; the unlock that follows is
            // needed to release it.
            System.out.println("lock: tryLock = " + lock.tryLock());
            lock.unlock();
            DestroyableCountDownLatch latch = factory.createLatch("start", 2);
            latch.countDown();
            latch.countDown();
            // Two countDowns bring the count from 2 to 0, so the timed await returns true at once.
            // The untimed await throws UnsupportedOperationException, as the lock test shows.
            System.out.println("latch: count = " + latch.getCount() + ", await = " + latch.await(1, TimeUnit.SECONDS));
            latch.destroy();
            // The cast reaches init, which SemaphoreInterface lacks; init(2) sets the permits only
            // when none have been set, so a second init returns false.
            HazelcastSemaphoreAdapter semaphore = (HazelcastSemaphoreAdapter) factory.createSemaphore("printers");
            semaphore.init(2);
            semaphore.acquire();
            // Prints 1: two permits from init, one taken by acquire.
            System.out.println("semaphore: permits left after acquire = " + semaphore.availablePermits());
            semaphore.release();
            // allowTryLock must be true here, because the tryLock calls below throw without it.
            ReadWriteLock readWrite = factory.createReadWriteLock("catalog", true);
            readWrite.readLock().lock();
            // Prints false: the read lock took the only permit on the count going 0 to 1, and a
            // zero-wait tryLock cannot get it.
            boolean writeWhileRead = readWrite.writeLock().tryLock();
            readWrite.readLock().unlock();
            // True now, since the reader's unlock took the count back to 0 and returned the
            // permit.
            boolean writeAfterRead = readWrite.writeLock().tryLock();
            readWrite.writeLock().unlock();
            System.out.println("read-write lock: write while reading = " + writeWhileRead + ", after = " + writeAfterRead);

            HazelcastDistributedCollectionFactory collections = new HazelcastDistributedCollectionFactory();
            collections.setHazelcastInstance(hazelcast);
            CachedManagerManagerImpl cachedManagers = new CachedManagerManagerImpl();
            cachedManagers.setCollectionFactory(collections);
            // Aspects are singletons reached through Aspects.aspectOf, so both must get their
            // provider before the first cached call.
            Aspects.aspectOf(CachedManagerGetAspect.class).setCachedManagerGetProvider(cachedManagers);
            Aspects.aspectOf(CachedManagerInvalidateAspect.class).setCachedManagerInvalidationProvider(cachedManagers);
            PriceManager priceManager = new PriceManager();
            // Forwards every interface call to priceManager by reflection.
            Prices prices = (Prices) Proxy.newProxyInstance(Prices.class.getClassLoader(), new Class<?>[] {Prices.class},
                    (p, method, methodArgs) -> method.invoke(priceManager, methodArgs));
            // Concatenation runs left to right, so runs is read after both calls: 100, 100 (runs
            // 1), because the second call was served from the cache.
            System.out.println("cached manager: price twice = " + prices.price("p1") + ", " + prices.price("p1")
                    + " (runs " + priceManager.runs + ")");
            // Called on the manager directly, not through the proxy, and still drops the cached
            // price for p1.
            priceManager.changePrice("p1");
            // The next call runs for real again: 200 (runs 2).
            System.out.println("cached manager: after invalidate = " + prices.price("p1") + " (runs " + priceManager.runs + ")");
        } finally {
            hazelcast.shutdown();
        }
    }
}
