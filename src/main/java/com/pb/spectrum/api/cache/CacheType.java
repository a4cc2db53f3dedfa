/*
 * Names the kinds of entity cache a configuration can ask for; InMemory is the only kind.
 */
package com.pb.spectrum.api.cache;

public enum CacheType {
    InMemory
}
