/*
 * Single-permit acquire, tryAcquire and release in the shape of java.util.concurrent.Semaphore,
 * without fairness or bulk permits.
 */
package com.pb.spectrum.api.persistence.lock;

import java.util.concurrent.TimeUnit;

public interface SemaphoreInterface {
    int availablePermits();

    void acquireUninterruptibly();

    void acquire() throws InterruptedException;

    boolean tryAcquire();

    boolean tryAcquire(long timeout, TimeUnit unit) throws InterruptedException;

    void release();
}
