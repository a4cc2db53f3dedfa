/*
 * Creates or looks up a map by name, typed by the caller.
 */
package com.pb.spectrum.platform.server.common.collections.distributed;

import java.util.Map;

public interface DistributedCollectionFactory {
    <K, V> Map<K, V> createMap(String name);
}
