/*
 * Checks HazelcastEntityCache behaviour through the factory manager: keys come from @Id fields,
 * names are normalised per schema, entries lock per key, deleted caches come back empty and bad
 * input is rejected. One Hazelcast instance and one manager serve every test, with the InMemory
 * type registered once, so each test uses its own cache name to avoid sharing entries.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.api.cache.CacheType;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheConfiguration;
import com.pb.spectrum.api.persistence.Id;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HazelcastEntityCacheTest {

    static class Entity implements Serializable {
        /**
         * Declared on the superclass; Item inherits it, which shows that the key field is also
         * found on superclasses.
         */
        @Id
        String id;
    }

    static class Item extends Entity {
        String label;

        Item(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    static class Code implements Serializable {
        /**
         * The index.Id variant on an int field; the key comes back boxed as Integer 7.
         */
        @com.pb.spectrum.api.persistence.index.Id
        int code;
    }

    static HazelcastInstance hazelcast;
    static HazelcastEntityCacheFactoryManager manager;

    @BeforeAll
    static void start() {
        hazelcast = Hazelcast.newHazelcastInstance();
        manager = new HazelcastEntityCacheFactoryManager();
        manager.setHazelcastInstance(hazelcast);
        InMemoryCacheTypeFactory inMemory = new InMemoryCacheTypeFactory();
        inMemory.setEntityCacheFactoryManager(manager);
        // Registers the InMemory type factory with the manager; without this, getCache throws
        // UnsupportedOperationException, as rejectsBadInput shows.
        inMemory.afterPropertiesSet();
    }

    @AfterAll
    static void stop() {
        hazelcast.shutdown();
    }

    @Test
    void cachesEntitiesByTheirIdField() {
        EntityCache<String, Item> cache = manager.getEntityCacheFactory("s1").getCache("items", Item.class);
        assertEquals("items", cache.getName());
        assertEquals(Item.class, cache.getEntityType());
        assertTrue(cache.isEmpty());
        cache.put(new Item("a", "apple"));
        cache.put(new Item("b", "pear"));
        assertEquals("apple", cache.get("a").label);
        assertEquals(Set.of("a", "b"), cache.keySet());
        assertEquals("pear", cache.remove("b").label);
        // Removing a key that has no entry returns null instead of throwing.
        assertNull(cache.remove("b"));
        assertEquals(1, cache.size());
        cache.evict("a");
        // evict removes the entry, so get returns null.
        assertNull(cache.get("a"));
        cache.put(new Item("c", "plum"));
        cache.clear();
        assertTrue(cache.isEmpty());
        cache.put(new Item("d", "fig"));
        // removeAll empties the cache just as clear did above.
        cache.removeAll();
        assertTrue(cache.isEmpty());

        EntityCache<Integer, Code> codes = manager.getEntityCacheFactory("s1").getCache("codes", Code.class);
        Code code = new Code();
        code.code = 7;
        codes.put(code);
        // The key set holds the boxed field value, 7.
        assertEquals(Set.of(7), codes.keySet());
    }

    @Test
    void namesAreNormalisedAndSchemasKeptApart() {
        // Trimmed and lower-cased, so the s1 cache named " Orders " is the same cache as orders.
        EntityCache<String, Item> first = manager.getEntityCacheFactory("s1").getCache(" Orders ", Item.class);
        EntityCache<String, Item> second = manager.getEntityCacheFactory("s2").getCache("orders", Item.class);
        // Same schema and normalised name give the same instance, not merely equal content.
        assertSame(first, manager.getEntityCacheFactory("s1").getCache("orders", Item.class));
        first.put(new Item("x", "one"));
        // The same name in schema s2 is a separate cache that never sees s1 entries.
        assertNull(second.get("x"));
        assertTrue(second.isEmpty());
    }

    /**
     * Runs the task on another thread and rethrows the task's own exception instead of the
     * CompletionException wrapper, so assertThrows sees the real type.
     */
    static <T> T inOtherThread(Supplier<T> task) {
        try {
            return CompletableFuture.supplyAsync(task).join();
        } catch (CompletionException e) {
            throw (RuntimeException) e.getCause();
        }
    }

    @Test
    void locksEntries() {
        EntityCache<String, Item> cache = manager.getEntityCacheFactory("s1").getCache("locked", Item.class);
        cache.put(new Item("k", "old"));
        assertEquals("old", cache.lockAndGet("k").label);
        // While this thread holds k, another thread's tryLockAndGet throws IllegalStateException
        // after its wait rather than returning null.
        assertThrows(IllegalStateException.class, () -> inOtherThread(() -> cache.tryLockAndGet("k", 50)));
        cache.putAndUnlock(new Item("k", "new"));
        assertEquals("new", inOtherThread(() -> {
            Item item = cache.tryLockAndGet("k", 50);
            // The other thread unlocks its own lock before finishing.
            cache.unlock("k");
            return item.label;
        }));

        cache.lock("k");
        // lock without a read excludes other threads just as lockAndGet does.
        assertThrows(IllegalStateException.class, () -> inOtherThread(() -> cache.tryLockAndGet("k", 50)));
        cache.unlock("k");
        cache.unlock("k");
        // A key with no entry yields null.
        assertNull(cache.tryLockAndGet("absent", 50));
        cache.unlock("absent");
    }

    @Test
    void deletedCacheComesBackEmpty() {
        EntityCache<String, Item> cache = manager.getEntityCacheFactory("s1").getCache("gone", Item.class);
        cache.put(new Item("a", "apple"));
        // The name is normalised here too, so " Gone" deletes the gone cache.
        manager.getEntityCacheFactory("s1").deleteCache(" Gone");
        EntityCache<String, Item> again = manager.getEntityCacheFactory("s1").getCache("gone", Item.class);
        // Deletion throws away the old instance; getCache builds a new one.
        assertNotSame(cache, again);
        assertTrue(again.isEmpty());
    }

    @Test
    void rejectsBadInput() {
        HazelcastEntityCacheFactory factory = manager.getEntityCacheFactory("s1");
        // A null entity is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> factory.getCache("items", Item.class).put(null));
        // String has no @Id field, so no cache of it can be made.
        assertThrows(IllegalArgumentException.class, () -> factory.getCache("strings", String.class));
        assertThrows(IllegalArgumentException.class, () -> factory.getCache(null, Item.class));

        // A second manager with no type factory registered.
        HazelcastEntityCacheFactoryManager empty = new HazelcastEntityCacheFactoryManager();
        empty.setHazelcastInstance(hazelcast);
        // With no factory registered for the requested type, getCache throws
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> empty.getEntityCacheFactory("s1")
                .getCache("items", Item.class, new EntityCacheConfiguration(CacheType.InMemory)));
    }
}
