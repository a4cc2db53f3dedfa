/*
 * Read and write access to the shared store of cached results, keyed by the composed attribute
 * name.
 */
package com.pb.spectrum.platform.server.common.cache.cachedmanager;

import java.io.Serializable;

public interface CachedManagerGetProvider {
  Serializable getCachedValue(String attributeName);

  void putCachedValue(String attributeName, Serializable value);
}
