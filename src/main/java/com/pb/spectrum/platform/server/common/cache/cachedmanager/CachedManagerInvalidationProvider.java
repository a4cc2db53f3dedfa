/*
 * Declares the one operation that removes a cached entry by its composed key. Its annotation names
 * the PlatformRuntime context and the cachedManagerManager bean, with async point-to-point
 * messaging aimed at runtime nodes.
 */
package com.pb.spectrum.platform.server.common.cache.cachedmanager;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

@RemoteManager(contextName = "PlatformRuntime", beanName = "cachedManagerManager", nodeType = NodeFilter.Runtime, destinationType = MessageType.PointToPoint, async = true)
public interface CachedManagerInvalidationProvider {
    void invalidateCacheItem(String attributeName);
}
