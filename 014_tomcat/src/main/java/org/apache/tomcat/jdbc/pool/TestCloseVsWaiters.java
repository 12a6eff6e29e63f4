/*
 * Checks that a forced close() of the pool returns promptly while another borrower is still
 * counted as waiting. Two PoolProperties subclasses and a delegating H2 driver each stall one
 * thread at a chosen call, and each raises a latch so the test can act while that thread is
 * stalled. Each test first holds every connection, then stalls a borrower, calls purgeOnReturn()
 * and returns a holder so one idle placeholder is left. It then runs close(true) on its own
 * thread, expects it to finish within two seconds, and checks that the borrower exits and no
 * sessions remain.
 */
package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/// A forced close() must not spin on the placeholder left in idle while a borrower is still counted as waiting.
class TestCloseVsWaiters extends JdbcPoolBaseTest {

    /// Stalls one borrower inside {@link PoolProperties#getPropagateInterruptState()}, between removing its queue
    /// latch and decrementing the pool wait count.
    private static final class InterruptWindowProbe extends PoolProperties {
        private static final long serialVersionUID = 1L;
        /**
         * Counted down when the armed call begins its stall; awaitInWindow() blocks on it.
         */
        private final CountDownLatch inWindow = new CountDownLatch(1);
        /**
         * Counted down only after the stall ends, so a zero count means the borrower has left the
         * window.
         */
        private final CountDownLatch windowDone = new CountDownLatch(1);
        private final AtomicBoolean armed = new AtomicBoolean();

        @Override
        public boolean getPropagateInterruptState() {
            // compareAndSet clears the flag in the same step, so only the first call after arm()
            // stalls and every later call, from any thread, passes straight through.
            if (armed.compareAndSet(true, false)) {
                inWindow.countDown();
                try {
                    // The 4000 ms stall outlasts the 2000 ms join on the closer thread, so
                    // windowDone() stays false if close() finished within its bound.
                    Thread.sleep(4000);
                } catch (InterruptedException ignore) {
                }
                windowDone.countDown();
            }
            // The configured value is returned unchanged, so the probe adds only delay.
            return super.getPropagateInterruptState();
        }

        void arm() {
            armed.set(true);
        }

        boolean awaitInWindow() throws InterruptedException {
            // Returns false after 5 seconds without the stall starting, and the test turns that
            // into an assertion failure.
            return inWindow.await(5, TimeUnit.SECONDS);
        }

        boolean windowDone() {
            return windowDone.getCount() == 0;
        }
    }

    /// Stalls one borrower inside {@link PoolProperties#getMaxActive()}, between the failed maxActive check and
    /// the re-check that registers it.
    private static final class RecheckProbe extends PoolProperties {
        private static final long serialVersionUID = 1L;
        private final CountDownLatch inWindow = new CountDownLatch(1);
        private final AtomicBoolean armed = new AtomicBoolean();

        @Override
        public int getMaxActive() {
            // Same single-shot arming as the other probe, but with a 400 ms pause that gives the
            // test time to return a held connection while the borrower is stalled.
            if (armed.compareAndSet(true, false)) {
                inWindow.countDown();
                try {
                    Thread.sleep(400);
                } catch (InterruptedException ignore) {
                }
            }
            return super.getMaxActive();
        }

        void arm() {
            armed.set(true);
        }

        boolean awaitInWindow() throws InterruptedException {
            return inWindow.await(5, TimeUnit.SECONDS);
        }
    }

    /// Delegates to H2, but once armed parks the next connect() until {@link #CONNECT_RELEASE} is counted down.
    public static class ParkNextConnectDriver implements java.sql.Driver {
        /**
         * These are static because the pool builds the driver from its class name, so every
         * instance shares one flag and one pair of latches; each latch can fire only once.
         */
        static final AtomicBoolean PARK_NEXT = new AtomicBoolean();
        static final CountDownLatch CONNECT_STARTED = new CountDownLatch(1);
        static final CountDownLatch CONNECT_RELEASE = new CountDownLatch(1);

        @Override
        public java.sql.Connection connect(String url, java.util.Properties info) throws java.sql.SQLException {
            // Only the first connect() after PARK_NEXT is set parks; later connects go straight to
            // H2.
            if (PARK_NEXT.compareAndSet(true, false)) {
                CONNECT_STARTED.countDown();
                try {
                    // Waits with no timeout, so the test must count CONNECT_RELEASE down, which
                    // its finally block does.
                    CONNECT_RELEASE.await();
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and fails the connect instead of opening a
                    // session.
                    Thread.currentThread().interrupt();
                    throw new java.sql.SQLException(ie);
                }
            }
            return new org.h2.Driver().connect(url, info);
        }

        @Override
        public boolean acceptsURL(String url) {
            // Only jdbc:h2: URLs are claimed, because connect() forwards them to H2.
            return url != null && url.startsWith("jdbc:h2:");
        }

        @Override
        public java.sql.DriverPropertyInfo[] getPropertyInfo(String url, java.util.Properties info) {
            return new java.sql.DriverPropertyInfo[0];
        }

        @Override
        public int getMajorVersion() {
            return 0;
        }
        @Override
        public int getMinorVersion() {
            return 0;
        }

        @Override
        public boolean jdbcCompliant() {
            return false;
        }

        @Override
        public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
            throw new java.sql.SQLFeatureNotSupportedException();
        }
    }

    /// An interrupted waiter is held between deregistering its latch and decrementing the wait count while the
    /// only connection is returned as an orphan and the pool is force-closed. close() must finish while the waiter
    /// is still inside that window.
    @Test
    void forceCloseWhileAnInterruptedWaiterIsStillCountedDoesNotSpin() throws Exception {
        InterruptWindowProbe props = new InterruptWindowProbe();
        props.setUrl(getUrl());
        props.setDriverClassName("org.h2.Driver");
        props.setUsername("sa");
        props.setPassword("");
        props.setJmxEnabled(false);
        // Zero initial and minimum idle, with eviction runs off, leave the idle count moved only
        // by the test's own borrows and returns.
        props.setInitialSize(0);
        props.setMinIdle(0);
        props.setMinEvictableIdleTimeMillis(-1);
        // With one connection allowed, the second getConnection() must wait while `first` is held.
        props.setMaxActive(1);
        props.setMaxIdle(1);
        props.setMaxWait(-1);
        props.setTimeBetweenEvictionRunsMillis(-1);

        DataSource ds = manage(new DataSource());
        ds.setPoolProperties(props);
        ds.createPool();
        ConnectionPool pool = ds.getPool();

        // Holds the only connection, so the waiter below blocks.
        Connection first = ds.getConnection();

        Thread waiter = new Thread(() -> {
            try {
                ds.getConnection();
            } catch (Throwable ignore) {
            }
        }, "interrupted-waiter");
        waiter.setDaemon(true);
        // Armed before the waiter starts, so the first getPropagateInterruptState() call after
        // this point is the one that stalls.
        props.arm();
        waiter.start();
        // The interrupt is sent only once the pool counts the waiter, so it lands on a blocked
        // borrower.
        awaitUntil(() -> ds.getWaitCount() == 1);
        waiter.interrupt();
        Assertions.assertTrue(props.awaitInWindow(),
                "waiter should have reached the window between removing its queue latch and decrementing the pool wait count");

        // purgeOnReturn() comes before the close, so `first` is returned as an orphan, leaving the
        // placeholder counted as idle.
        pool.purgeOnReturn();
        first.close();
        Assertions.assertEquals(1, ds.getIdle(), "the orphaned placeholder");

        // close(true) runs on its own thread, so a spin shows up as a live thread rather than
        // hanging the test.
        Thread closer = new Thread(() -> ds.close(true), "closer");
        closer.setDaemon(true);
        closer.start();
        // Completion within this bound is what is asserted.
        closer.join(2000);
        Assertions.assertFalse(closer.isAlive(),
                "close() must not spin on the placeholder while a waiter whose latch is deregistered is still counted");
        // A false windowDone() proves that close() returned while the waiter was still stalled and
        // counted.
        Assertions.assertFalse(props.windowDone(),
                "close() must have completed while the counted waiter was still inside its window");

        // Once its 4 s stall ends, the waiter must leave, and the pool must be empty with no open
        // sessions.
        waiter.join(AWAIT_TIMEOUT_MS);
        Assertions.assertFalse(waiter.isAlive(), "the waiter must not linger");
        Assertions.assertEquals(0, pool.getIdle());
        Assertions.assertEquals(0, pool.getSize());
        awaitSessions(0);
    }

    /// A borrower is held before the re-check that registers it and then parked inside the driver's connect()
    /// while still counted; a forced close() must not spin on the placeholder, and the borrower must not be handed
    /// a connection from the closed pool.
    @Test
    void forceCloseWhileAWaiterIsStillConnectingDoesNotSpin() throws Exception {
        RecheckProbe props = new RecheckProbe();
        props.setUrl(getUrl());
        props.setDriverClassName(ParkNextConnectDriver.class.getName());
        props.setUsername("sa");
        props.setPassword("");
        props.setJmxEnabled(false);
        props.setInitialSize(0);
        props.setMinIdle(0);
        props.setMinEvictableIdleTimeMillis(-1);
        // Two connections are allowed, and both are held below so the third borrow has to wait.
        props.setMaxActive(2);
        props.setMaxIdle(2);
        props.setMaxWait(-1);
        props.setTimeBetweenEvictionRunsMillis(-1);

        DataSource ds = manage(new DataSource());
        ds.setPoolProperties(props);
        ds.createPool();
        ConnectionPool pool = ds.getPool();

        Connection holder1 = ds.getConnection();
        Connection holder2 = ds.getConnection();

        // Set after both holders are open, so only the waiter's connect() parks.
        ParkNextConnectDriver.PARK_NEXT.set(true);
        // Catches what the borrower throws; it must be non-null at the end, meaning the borrow
        // failed.
        AtomicReference<Throwable> waiterFailure = new AtomicReference<>();
        Thread waiter = new Thread(() -> {
            try {
                // A borrowed connection is closed at once, so a wrong success shows up only
                // through waiterFailure staying null.
                ds.getConnection().close();
            } catch (Throwable x) {
                waiterFailure.set(x);
            }
        }, "connecting-waiter");
        waiter.setDaemon(true);
        props.arm();
        waiter.start();
        Assertions.assertTrue(props.awaitInWindow(),
                "borrower should have reached the window between the failed maxActive check and the re-check that registers it");

        try {
            pool.purgeOnReturn();
            holder1.close();
            // Returning holder1 during the 400 ms stall lets the borrower go on into connect(),
            // where it parks.
            Assertions.assertTrue(ParkNextConnectDriver.CONNECT_STARTED.await(15, TimeUnit.SECONDS),
                    "the borrower must be parked inside the driver's connect()");
            Assertions.assertEquals(1, ds.getWaitCount(), "the connecting borrower must still hold a wait count");
            // Returning the second holder after the purge leaves the single idle placeholder.
            holder2.close();
            Assertions.assertEquals(1, ds.getIdle(), "the orphaned placeholder");

            Thread closer = new Thread(() -> ds.close(true), "closer");
            closer.setDaemon(true);
            closer.start();
            closer.join(2000);
            Assertions.assertFalse(closer.isAlive(),
                    "close() must not spin on the placeholder while a thread is counted inside createConnection()");

            // Lets the parked connect() finish after the pool is closed; the borrower must then
            // fail rather than get a connection.
            ParkNextConnectDriver.CONNECT_RELEASE.countDown();
            waiter.join(AWAIT_TIMEOUT_MS);
            Assertions.assertFalse(waiter.isAlive(), "the borrower must not linger");
            Assertions.assertNotNull(waiterFailure.get(),
                    "the borrower must not be handed a connection from the closed pool");
            awaitSessions(0);
        } finally {
            // Runs even when an assertion fails, so the parked thread is released; counting down a
            // latch that is already at zero does nothing.
            ParkNextConnectDriver.CONNECT_RELEASE.countDown();
            waiter.join(AWAIT_TIMEOUT_MS);
        }
    }
}
