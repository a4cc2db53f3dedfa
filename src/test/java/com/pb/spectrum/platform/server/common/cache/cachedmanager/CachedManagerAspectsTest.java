/*
 * Tests that AspectJ caching of annotated manager methods uses one cluster map,
 * CachedManagerAttributes. Calls go through a reflection proxy over Catalog, and the test checks
 * both the returned values and the manager's runs list. All tests share one Hazelcast instance and
 * the providers set once, so the map is cleared before each test to keep cached results from
 * leaking between them.
 */
package com.pb.spectrum.platform.server.common.cache.cachedmanager;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.api.remoting.cache.CachedManagerGet;
import com.pb.spectrum.api.remoting.cache.CachedManagerIdParam;
import com.pb.spectrum.api.remoting.cache.CachedManagerInvalidate;
import com.pb.spectrum.platform.server.common.collections.distributed.HazelcastDistributedCollectionFactory;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.aspectj.lang.Aspects;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CachedManagerAspectsTest {

    interface Catalog {
        @CachedManagerGet(cachedAttributeType = "catalog")
        String all();

        @CachedManagerGet(cachedAttributeType = "item")
        String item(@CachedManagerIdParam String id);

        /**
         * Returns null; the test shows that a null result is not cached, so every call runs the
         * method.
         */
        @CachedManagerGet(cachedAttributeType = "missing")
        String missing();
    }

    static class CatalogManager implements Catalog {
        /**
         * Records each real execution in order; repeated calls that are missing from it were
         * answered by the cache.
         */
        final List<String> runs = new ArrayList<>();

        public String all() {
            runs.add("all");
            return "everything";
        }

        public String item(String id) {
            runs.add(id);
            return "item " + id;
        }

        public String missing() {
            runs.add("missing");
            return null;
        }

        @CachedManagerInvalidate(cachedAttributeType = "item")
        public void change(String reason, @CachedManagerIdParam String id) {
            runs.add("change " + id);
        }
    }

    static HazelcastInstance hazelcast;
    CatalogManager manager = new CatalogManager();
    /**
     * Only calls through this proxy are cached; the first test shows a direct call on manager runs
     * every time.
     */
    Catalog proxy = (Catalog) Proxy.newProxyInstance(Catalog.class.getClassLoader(), new Class<?>[] {Catalog.class},
            (p, method, args) -> method.invoke(manager, args));

    @BeforeAll
    static void start() {
        hazelcast = Hazelcast.newHazelcastInstance();
        HazelcastDistributedCollectionFactory collections = new HazelcastDistributedCollectionFactory();
        collections.setHazelcastInstance(hazelcast);
        CachedManagerManagerImpl store = new CachedManagerManagerImpl();
        store.setCollectionFactory(collections);
        // The aspect singletons keep this store for the whole class, so it is set once and never
        // reset.
        Aspects.aspectOf(CachedManagerGetAspect.class).setCachedManagerGetProvider(store);
        Aspects.aspectOf(CachedManagerInvalidateAspect.class).setCachedManagerInvalidationProvider(store);
    }

    @AfterAll
    static void stop() {
        hazelcast.shutdown();
    }

    @BeforeEach
    void clear() {
        // Empties the shared cache map so each test starts with nothing cached.
        hazelcast.getMap("CachedManagerAttributes").clear();
    }

    @Test
    void proxyCallsRunOncePerAttribute() {
        assertEquals("everything", proxy.all());
        assertEquals("everything", proxy.all());
        assertEquals("item a", proxy.item("a"));
        assertEquals("item a", proxy.item("a"));
        assertEquals("item b", proxy.item("b"));
        assertNull(proxy.missing());
        assertNull(proxy.missing());
        // Same object, reached without the proxy, so this call is not cached and adds a second all
        // to runs.
        Catalog plain = manager;
        assertEquals("everything", plain.all());
        // all, a and b run once each, missing runs twice, and the direct call adds the final all.
        assertEquals(List.of("all", "a", "b", "missing", "missing", "all"), manager.runs);
        // Key shapes: the attribute type alone when there is no id argument, type.id when there is
        // one, and no key for the null result.
        assertEquals(Set.of("catalog", "item.a", "item.b"), hazelcast.getMap("CachedManagerAttributes").keySet());
    }

    @Test
    void invalidateRemovesOnlyItsId() {
        proxy.item("a");
        proxy.item("b");
        // A direct call, not through the proxy, still invalidates item.a and leaves item.b cached.
        manager.change("price", "a");
        proxy.item("a");
        proxy.item("b");
        // After the change only a runs again; b is still served from the cache.
        assertEquals(List.of("a", "b", "change a", "a"), manager.runs);
    }
}
