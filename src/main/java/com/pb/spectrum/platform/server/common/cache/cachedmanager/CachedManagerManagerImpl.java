/*
 * Backs both provider interfaces with one map obtained from a DistributedCollectionFactory under
 * the name CachedManagerAttributes. The get aspect's reads and writes and the invalidation
 * removals therefore all act on the same entries.
 */
package com.pb.spectrum.platform.server.common.cache.cachedmanager;

import com.pb.spectrum.platform.server.common.collections.distributed.DistributedCollectionFactory;

import java.io.Serializable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedManagerManagerImpl implements CachedManagerInvalidationProvider, CachedManagerGetProvider {

    private static final String CACHED_MANAGER_ATTRIBUTES = "CachedManagerAttributes";

    private static final Logger logger = LoggerFactory.getLogger(CachedManagerManagerImpl.class);

    private Map<String, Serializable> cachedManagerAttributes;

    /**
     * The map exists only after this setter runs, and every other method uses it, so the factory
     * must be injected first.
     */
    public void setCollectionFactory(DistributedCollectionFactory factory) {
        this.cachedManagerAttributes = factory.createMap(CACHED_MANAGER_ATTRIBUTES);
    }

    @Override
    public void invalidateCacheItem(String attributeId) {
        logger.debug("Invalidating {}", attributeId);
        // Removing a key that is absent leaves the map unchanged, so repeated invalidations of the
        // same key have no extra effect.
        this.cachedManagerAttributes.remove(attributeId);
    }

    @Override
    public Serializable getCachedValue(String attributeId) {
        return this.cachedManagerAttributes.get(attributeId);
    }

    @Override
    public void putCachedValue(String attributeId, Serializable value) {
        logger.debug("Caching {}", attributeId);
        this.cachedManagerAttributes.put(attributeId, value);
    }
}
