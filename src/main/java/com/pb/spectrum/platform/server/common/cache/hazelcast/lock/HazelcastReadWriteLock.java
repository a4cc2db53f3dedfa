/*
 * Turns four cluster primitives, supplied by the caller, into a java.util.concurrent
 * ReadWriteLock. Both views share one entry path in OrderedLock: take the order lock, run that
 * side's enter step, then drop the order lock whatever happened. A timed attempt becomes one
 * absolute nanoTime deadline, so all its stages share one budget, and unlocking never touches the
 * order lock.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast.lock;

import com.pb.spectrum.api.persistence.lock.SemaphoreInterface;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Cluster read-write lock. Readers share the one permit of the in-use semaphore: the first reader
 * in takes it and the last reader out gives it back; a writer holds it alone. Every lock first
 * passes the order lock, so a waiting writer holds back the readers that come after it. The
 * counter lock, present only when tryLock is allowed, keeps the reader count and the permit in step.
 */
public class HazelcastReadWriteLock implements ReadWriteLock {

    /**
     * Deadline sentinel for an unlimited wait; every other deadline is an absolute System.nanoTime
     * value.
     */
    private static final long FOREVER = -1;

    private final SemaphoreInterface inUse;
    private final Lock orderLock;
    /**
     * Null without allowTryLock, which makes both tryLock forms throw.
     */
    private final Lock counterLock;
    private final HazelcastAtomicLongAdapter readerCount;
    private final Lock readLock = new ReadLock();
    private final Lock writeLock = new WriteLock();

    public HazelcastReadWriteLock(SemaphoreInterface inUse, Lock orderLock, Lock counterLock, HazelcastAtomicLongAdapter readerCount) {
        this.inUse = inUse;
        this.orderLock = orderLock;
        this.counterLock = counterLock;
        this.readerCount = readerCount;
    }

    @Override
    public Lock readLock() {
        return readLock;
    }

    @Override
    public Lock writeLock() {
        return writeLock;
    }

    private static boolean lockBefore(Lock lock, long deadline) throws InterruptedException {
        if (deadline == FOREVER) {
            lock.lockInterruptibly();
            return true;
        }
        // Clamped at zero, so a deadline that has already passed makes one immediate attempt.
        // Example: tryLock(50 ms) whose order lock took 20 ms leaves 30 ms for this wait.
        return lock.tryLock(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
    }

    private boolean acquireInUseBefore(long deadline) throws InterruptedException {
        if (deadline == FOREVER) {
            inUse.acquire();
            return true;
        }
        return inUse.tryAcquire(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
    }

    private abstract class OrderedLock implements Lock {

        /**
         * Takes this side's hold on the in-use permit while the order lock is held.
         */
        abstract boolean enter(long deadline) throws InterruptedException;

        private boolean acquire(long deadline) throws InterruptedException {
            if (!lockBefore(orderLock, deadline)) {
                return false;
            }
            try {
                // The order lock stays held while enter waits, which makes later arrivals of
                // either side queue behind a waiting writer.
                return enter(deadline);
            } finally {
                orderLock.unlock();
            }
        }

        @Override
        public void lock() {
            // An interrupt restarts the acquisition. The flag is restored only after success,
            // because setting it inside the loop would make the next lockInterruptibly throw at
            // once.
            boolean interrupted = false;
            while (true) {
                try {
                    acquire(FOREVER);
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            acquire(FOREVER);
        }

        @Override
        public boolean tryLock() {
            try {
                return tryLock(0, TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            if (counterLock == null) {
                throw new UnsupportedOperationException("tryLock needs a read-write lock created with allowTryLock");
            }
            return acquire(System.nanoTime() + unit.toNanos(time));
        }

        @Override
        public Condition newCondition() {
            throw new UnsupportedOperationException("newCondition() not supported");
        }
    }

    private class ReadLock extends OrderedLock {
        @Override
        boolean enter(long deadline) throws InterruptedException {
            if (counterLock != null && !lockBefore(counterLock, deadline)) {
                return false;
            }
            try {
                // A result above 1 means a reader already holds the permit, so this one joins
                // without waiting; exactly 1 makes it the first reader, who must take the permit.
                boolean entered = readerCount.incrementAndGet() > 1;
                try {
                    entered = entered || acquireInUseBefore(deadline);
                } finally {
                    // Undoes the increment on timeout or interrupt, so the count includes only
                    // readers that got in. Example: count 0, writer inside, read tryLock: count
                    // goes to 1, the wait fails, count returns to 0, result false.
                    if (!entered) {
                        readerCount.decrementAndGet();
                    }
                }
                return entered;
            } finally {
                if (counterLock != null) {
                    counterLock.unlock();
                }
            }
        }

        @Override
        public void unlock() {
            if (counterLock != null) {
                counterLock.lock();
            }
            try {
                if (readerCount.decrementAndGet() == 0) {
                    inUse.release();
                }
            } finally {
                if (counterLock != null) {
                    counterLock.unlock();
                }
            }
        }
    }

    private class WriteLock extends OrderedLock {
        @Override
        boolean enter(long deadline) throws InterruptedException {
            return acquireInUseBefore(deadline);
        }

        @Override
        public void unlock() {
            inUse.release();
        }
    }
}
