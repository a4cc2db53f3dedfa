/*
 * Adapts a Hazelcast CP ISemaphore to the SemaphoreInterface contract by forwarding nearly every
 * call to the wrapped semaphore. The one addition is an uninterruptible acquire built on the
 * interruptible one, and the queue-length query always throws.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast.lock;

import com.hazelcast.cp.ISemaphore;
import com.pb.spectrum.api.persistence.lock.SemaphoreInterface;

import java.util.concurrent.TimeUnit;

public class HazelcastSemaphoreAdapter implements SemaphoreInterface {
    private ISemaphore semaphore;

    public HazelcastSemaphoreAdapter(ISemaphore semaphore) {
        this.semaphore = semaphore;
    }

    /**
     * Returns the Hazelcast init result, which is false when the semaphore was already
     * initialized, so repeated calls keep the existing permit count.
     */
    public boolean init(int permits) {
        return semaphore.init(permits);
    }
    @Override
    public int availablePermits() {
        return semaphore.availablePermits();
    }
    @Override
    public void acquireUninterruptibly() {
        boolean succeeded = false;
        boolean interrupted = false;
        // An interrupt while blocked does not end the wait; the loop records it and calls
        // acquire() again until a permit is obtained.
        while (!succeeded) {
            try {
                semaphore.acquire();
                succeeded = true;
            } catch (InterruptedException ignore) {
                interrupted = true;
            }
        }
        // Restore the interrupt status only once the permit is held, so acquire() is not retried with the flag set
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
    @Override
    public void acquire() throws InterruptedException {
        semaphore.acquire();
    }
    @Override
    public boolean tryAcquire() {
        return semaphore.tryAcquire();
    }
    @Override
    public boolean tryAcquire(long timeout, TimeUnit unit) throws InterruptedException {
        return semaphore.tryAcquire(timeout, unit);
    }
    @Override
    public void release() {
        semaphore.release();
    }

    public int getQueueLength() {
        // Always throws, so callers cannot read a waiter count through this adapter.
        throw new UnsupportedOperationException("getQueueLength() not supported");
    }
}
