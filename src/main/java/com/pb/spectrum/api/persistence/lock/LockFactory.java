/*
 * Creates locks, latches, semaphores and read-write locks by string key; the tests show that equal
 * keys share one cluster primitive.
 */
package com.pb.spectrum.api.persistence.lock;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

public interface LockFactory {
    Lock createLock(String key);

    DestroyableCountDownLatch createLatch(String key, int size);

    SemaphoreInterface createSemaphore(String key);

    ReadWriteLock createReadWriteLock(String key, boolean allowTryLock);
}
