/*
 * Exposes only increment and decrement of a CP atomic long, each returning the new value. The
 * read-write lock uses these results to find its first and last reader.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast.lock;

import com.hazelcast.cp.IAtomicLong;

/**
 * Delegates to the Hazelcast CP atomic long, whose value is shared cluster-wide.
 */
public class HazelcastAtomicLongAdapter {
    private IAtomicLong atomicLong;

    public HazelcastAtomicLongAdapter(IAtomicLong atomicLong) {
        this.atomicLong = atomicLong;
    }

    public long incrementAndGet() {
        return atomicLong.incrementAndGet();
    }

    public long decrementAndGet() {
        return atomicLong.decrementAndGet();
    }
}
