/*
 * setHazelcastInstance must run before createMap, which otherwise throws NullPointerException on
 * the unset field. The map's type parameters go unchecked, so callers sharing a name must agree on
 * key and value types.
 */
package com.pb.spectrum.platform.server.common.collections.distributed;

import com.hazelcast.core.HazelcastInstance;

import java.util.Map;

/**
 * Hands out the cluster maps of the given Hazelcast instance, so every member sees the same map
 * under one name.
 */
public class HazelcastDistributedCollectionFactory implements DistributedCollectionFactory {

    private HazelcastInstance hazelcastInstance;

    public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }

    @Override
    public <K, V> Map<K, V> createMap(String name) {
        return hazelcastInstance.getMap(name);
    }
}
