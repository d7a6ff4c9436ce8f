package cern.nxcals.common.concurrent;

import java.util.concurrent.locks.Lock;

/**
 * Holds a lock until it is closed, for use in try-with-resources.
 */
public final class AutoCloseableLock implements AutoCloseable {
    private final Lock lock;

    private AutoCloseableLock(Lock lock) {
        this.lock = lock;
    }

    /**
     * Takes the lock before the wrapper exists, so closing it releases exactly the lock taken
     * here.
     */
    public static AutoCloseableLock getFor(Lock lock) {
        lock.lock();
        return new AutoCloseableLock(lock);
    }

    @Override
    public void close() {
        lock.unlock();
    }
}
