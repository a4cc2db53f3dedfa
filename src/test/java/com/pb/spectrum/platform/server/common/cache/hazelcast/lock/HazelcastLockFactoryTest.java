/*
 * Checks the cluster primitives a schema's HazelcastEntityCacheFactory creates through
 * LockFactory: plain locks, latches, semaphores and read-write locks. Exclusion is probed from
 * other threads, since a thread's own hold would not show it. One shared Hazelcast instance serves
 * every test, so each test uses its own key.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast.lock;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.api.persistence.lock.DestroyableCountDownLatch;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.platform.server.common.cache.hazelcast.HazelcastEntityCacheFactoryManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HazelcastLockFactoryTest {

    static HazelcastInstance hazelcast;
    static HazelcastEntityCacheFactoryManager manager;
    static LockFactory locks;

    @BeforeAll
    static void start() {
        hazelcast = Hazelcast.newHazelcastInstance();
        manager = new HazelcastEntityCacheFactoryManager();
        manager.setHazelcastInstance(hazelcast);
        // The schema factory also implements LockFactory, so schema s1 scopes every key below.
        locks = manager.getEntityCacheFactory("s1");
    }

    @AfterAll
    static void stop() {
        hazelcast.shutdown();
    }

    /**
     * Tries for 50 ms on a pool thread and unlocks at once on success; the result shows whether
     * another thread's hold excludes this one.
     */
    static boolean tryInOtherThread(Lock lock) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                boolean locked = lock.tryLock(50, TimeUnit.MILLISECONDS);
                if (locked) {
                    lock.unlock();
                }
                return locked;
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }).join();
    }

    /** Locks in a new thread, counts the latch down once locked, then unlocks. */
    static CountDownLatch lockInOtherThread(Lock lock) {
        CountDownLatch locked = new CountDownLatch(1);
        new Thread(() -> {
            // Blocks until the lock is free, so the latch below shows when the lock was obtained.
            lock.lock();
            locked.countDown();
            lock.unlock();
        }).start();
        return locked;
    }

    @Test
    void oneKeyIsOneClusterLock() {
        Lock lock = locks.createLock("job");
        lock.lock();
        // " Job " is normalised to job, so it is the same cluster lock the main thread holds.
        assertFalse(tryInOtherThread(locks.createLock(" Job ")));
        lock.unlock();
        // After unlock, a fresh lock object for the same key can be taken.
        assertTrue(tryInOtherThread(locks.createLock("job")));
    }

    @Test
    void latchCountsDown() throws InterruptedException {
        DestroyableCountDownLatch latch = locks.createLatch("ready", 2);
        assertEquals(2, latch.getCount());
        // Same key in schema s2 gives a separate latch with its own count of 1.
        assertEquals(1, manager.getEntityCacheFactory("s2").createLatch("ready", 1).getCount());
        latch.countDown();
        // Count 1 is left, so the timed await gives up after 10 ms.
        assertFalse(latch.await(10, TimeUnit.MILLISECONDS));
        latch.countDown();
        assertTrue(latch.await(10, TimeUnit.MILLISECONDS));
        // Only the timed await is supported; the untimed one throws.
        assertThrows(UnsupportedOperationException.class, latch::await);
        latch.destroy();
    }

    @Test
    void semaphoreSharesPermitsOfItsKey() throws InterruptedException {
        HazelcastSemaphoreAdapter semaphore = (HazelcastSemaphoreAdapter) locks.createSemaphore("pool");
        // The first init sets 2 permits; the second returns false and keeps 2.
        assertTrue(semaphore.init(2));
        assertFalse(semaphore.init(5));
        semaphore.acquire();
        // Another adapter for pool shares the same permits and takes the second one.
        assertTrue(locks.createSemaphore("pool").tryAcquire());
        assertEquals(0, semaphore.availablePermits());
        assertFalse(semaphore.tryAcquire());
        // Zero permits, so the timed attempt fails after 10 ms.
        assertFalse(semaphore.tryAcquire(10, TimeUnit.MILLISECONDS));
        semaphore.release();
        semaphore.acquireUninterruptibly();
        semaphore.release();
        semaphore.release();
        // Permits trace 2, 1, 0, then release 1, acquireUninterruptibly 0, release 1, release 2.
        assertEquals(2, semaphore.availablePermits());
    }

    @Test
    void readersShareAndWritersExclude() {
        // allowTryLock is true because tryInOtherThread uses timed tryLock.
        ReadWriteLock rw = locks.createReadWriteLock("doc", true);
        rw.readLock().lock();
        // A second reader joins without the permit, since the count goes from 1 to 2.
        assertTrue(tryInOtherThread(rw.readLock()));
        // The writer needs the permit the readers hold, so it times out.
        assertFalse(tryInOtherThread(rw.writeLock()));
        rw.readLock().unlock();
        assertTrue(tryInOtherThread(rw.writeLock()));

        // This thread takes the write lock; the other-thread probes then fail for both readers and
        // writers.
        assertTrue(rw.writeLock().tryLock());
        assertFalse(tryInOtherThread(rw.readLock()));
        assertFalse(tryInOtherThread(rw.writeLock()));
        rw.writeLock().unlock();
        assertTrue(tryInOtherThread(rw.readLock()));
    }

    @Test
    void waitingWriterHoldsBackLaterReaders() throws InterruptedException {
        // allowTryLock is false, which is enough because this test only uses lock().
        ReadWriteLock rw = locks.createReadWriteLock("file", false);
        rw.readLock().lock();
        CountDownLatch written = lockInOtherThread(rw.writeLock());
        // The writer blocks on the permit while holding the order lock.
        assertFalse(written.await(200, TimeUnit.MILLISECONDS));
        CountDownLatch read = lockInOtherThread(rw.readLock());
        // A reader arriving after the waiting writer is held back on the order lock, even though
        // only readers hold the lock.
        assertFalse(read.await(200, TimeUnit.MILLISECONDS));
        // Returning the last read permit lets the writer in, and after the writer's unlock the
        // queued reader follows.
        rw.readLock().unlock();
        assertTrue(written.await(10, TimeUnit.SECONDS));
        assertTrue(read.await(10, TimeUnit.SECONDS));
    }

    @Test
    void tryLockNeedsAllowTryLock() {
        ReadWriteLock rw = locks.createReadWriteLock("plain", false);
        // Without allowTryLock both tryLock forms throw UnsupportedOperationException, even the
        // zero-wait one.
        assertThrows(UnsupportedOperationException.class, () -> rw.readLock().tryLock());
        assertThrows(UnsupportedOperationException.class, () -> rw.writeLock().tryLock(1, TimeUnit.SECONDS));
        // Conditions are never supported, whatever the construction.
        assertThrows(UnsupportedOperationException.class, () -> rw.writeLock().newCondition());
    }
}
