/*
 * Checks that a pooled connection's lock ends up free when the useLock property is flipped between
 * lock() and unlock(). Each test turns the pool sweeper off and borrows a connection. It reaches
 * the pool's own PooledConnection through the ProxyConnection interceptor and toggles useLock
 * around a lock/unlock pair. A second thread then proves the lock can be taken and given back
 * within a timeout. The tests rely on setUseLock acting on the configuration the pool reads, so
 * each toggle takes effect on the very next lock or unlock call.
 */
package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Whether a pooled connection locks is read from the pool properties on every call. If locking
 * is switched between {@code lock()} and {@code unlock()}, the connection must still end up
 * unlocked.
 */
class TestPooledConnectionLockRelease extends JdbcPoolBaseTest {

    /**
     * Switches locking off and disables everything that would enable the pool sweeper.
     */
    private static void lockingDisabled(final PoolConfiguration props) {
        props.setUseLock(false);
        props.setRemoveAbandoned(false);
        props.setSuspectTimeout(0);
        props.setTestWhileIdle(false);
        props.setMinEvictableIdleTimeMillis(0);
        props.setMaxAge(0);
        // Fails early if some other property still turns the sweeper on, so useLock is the only
        // switch that differs between the calls under test.
        Assertions.assertFalse(props.isPoolSweeperEnabled());
    }

    /**
     * Unwraps the borrowed facade to the pool's PooledConnection. Each step is asserted non-null,
     * so a broken link fails here rather than as a null dereference later.
     */
    private static PooledConnection delegateOf(final Connection pooled) {
        final ProxyConnection proxy = interceptorOf(pooled, ProxyConnection.class);
        Assertions.assertNotNull(proxy);
        final PooledConnection delegate = proxy.getDelegateConnection();
        Assertions.assertNotNull(delegate);
        return delegate;
    }

    /**
     * Locks the connection from another thread and unlocks it straight away.
     *
     * @param props switched back to {@code false} before returning
     *
     * @return whether the round trip completed within {@code timeoutMs} each for locking and
     *         for unlocking the connection
     */
    private static boolean takenAndReleasedByAnotherThread(final PooledConnection pcon, final PoolConfiguration props,
            final long timeoutMs) throws InterruptedException {
        props.setUseLock(true);
        final CountDownLatch acquired = new CountDownLatch(1);
        final CountDownLatch released = new CountDownLatch(1);
        // If the lock were still held by the test thread, lock() here would block, acquired would
        // never count down, and the helper would return false after timeoutMs.
        final Thread holder = new Thread(() -> {
            pcon.lock();
            acquired.countDown();
            pcon.unlock();
            released.countDown();
        }, "test-lock-holder");
        // Daemon, so a thread stuck in lock() after the test gives up does not keep the JVM alive.
        holder.setDaemon(true);
        holder.start();
        final boolean taken = acquired.await(timeoutMs, TimeUnit.MILLISECONDS);
        // Short-circuits when the lock was never taken, so the worst case is two waits of
        // timeoutMs each, 30 seconds for 15_000.
        final boolean done = taken && released.await(timeoutMs, TimeUnit.MILLISECONDS);
        // Puts useLock back to false, the value both tests have on entry.
        props.setUseLock(false);
        return done;
    }

    @Test
    void unlockingAfterTheLockWasSwitchedOffStillReleasesTheLock() throws Exception {
        final DataSource ds = newDataSource();
        final PoolConfiguration props = ds.getPoolProperties();
        lockingDisabled(props);
        try (Connection c = ds.getConnection()) {
            final PooledConnection pcon = delegateOf(c);
            // The lock is acquired while locking is on and locking is switched off before
            // unlock(). unlock() must still release what lock() took, or the helper thread blocks.
            props.setUseLock(true);
            pcon.lock();
            props.setUseLock(false);
            pcon.unlock();
            Assertions.assertTrue(takenAndReleasedByAnotherThread(pcon, props, AWAIT_TIMEOUT_MS),
                    "unlock() must release the lock even when locking was switched off between the calls");
        }
    }

    /**
     * The mirror image of the case above: the lock is off when {@code lock()} runs and on when
     * {@code unlock()} runs; {@code unlock()} must then be a no-op.
     */
    @Test
    void unlockingAfterTheLockWasSwitchedOnDoesNotThrow() throws Exception {
        final DataSource ds = newDataSource();
        final PoolConfiguration props = ds.getPoolProperties();
        lockingDisabled(props);
        try (Connection c = ds.getConnection()) {
            final PooledConnection pcon = delegateOf(c);
            // With useLock false this lock() acquires nothing, so the unlock() below runs with
            // locking on but nothing held.
            pcon.lock();
            props.setUseLock(true);
            // The cast selects the Executable overload of assertDoesNotThrow.
            Assertions.assertDoesNotThrow((Executable) pcon::unlock,
                    "unlock() must be a no-op when lock() never acquired");
            Assertions.assertTrue(takenAndReleasedByAnotherThread(pcon, props, AWAIT_TIMEOUT_MS),
                    "the connection lock must be free after a no-op lock/unlock pair");
        }
    }
}
