package org.apache.tomcat.jdbc.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Test;

/**
 * The pool must not reconnect a connection while it is still advertised
 * as idle.
 *
 * <p>{@link ConnectionPool#testAllIdle} takes each expired connection out of
 * the idle queue before reconnecting it, so no borrower can take it while
 * the reconnect runs. A reconnected connection goes back and serves a
 * waiting borrower; a pool closed meanwhile does not get it back; a failed
 * reconnect releases the slot instead of stranding it.
 */
class TestTestAllIdleClaim extends JdbcPoolBaseTest {

    /**
     * What {@link LatchingDriver} does on a connect <em>after</em> the first.
     */
    private static volatile int mode = 0;

    /**
     * DIRECT connects passes straight through to H2.
     */
    private static final int DIRECT = 0;

    /**
     * Signal that the connect was entered, then hold until released.
     */
    private static final int HOLD = 1;

    /**
     * FAIL connects throw before the H2 driver is called.
     */
    private static final int FAIL = 2;

    /**
     * Connects seen. The first one is the borrow; every one after it is a
     * reconnect, which is what these tests aim at.
     */
    private static final AtomicInteger CONNECTS = new AtomicInteger();

    /**
     * These latches are volatile because resetDriver replaces them while the sweep thread reads
     * them in connect().
     */
    private static volatile CountDownLatch CONNECT_ATTEMPTED = new CountDownLatch(1);

    private static volatile CountDownLatch CONNECT_RELEASE = new CountDownLatch(1);

    /**
     * The driver state is static and shared by every test, so each test resets it first. Fresh
     * latches are needed because a latch cannot be re-armed once counted down.
     */
    private static void resetDriver() {
        mode = DIRECT;
        CONNECTS.set(0);
        CONNECT_ATTEMPTED = new CountDownLatch(1);
        CONNECT_RELEASE = new CountDownLatch(1);
    }

    /**
     * One slot, so the single connection is both idle and the only one; no
     * eviction runs, so the test decides when the sweep runs.
     */
    private DataSource oneSlotUnlockedPool() throws SQLException {
        DataSource ds = newDataSource();
        ds.setDriverClassName(LatchingDriver.class.getName());
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMaxActive(1);
        // A full minute of grace: only the backdated connect time below can expire it.
        ds.getPoolProperties().setMaxAge(60000);
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(0);
        // The 15 s maxWait lets the borrower outlast the held reconnect.
        ds.getPoolProperties().setMaxWait(15000);
        ds.createPool();
        return ds;
    }

    /**
     * Ages the connection past max-age without waiting a wall-clock minute,
     * by backdating its private connect time.
     */
    private static void forceExpired(PooledConnection pc) throws Exception {
        // The field is reached by name, so renaming lastConnected in PooledConnection breaks these
        // tests.
        Field lastConnected = PooledConnection.class.getDeclaredField("lastConnected");
        lastConnected.setAccessible(true);
        // This backdates the connect time by 120000 ms, twice the 60000 ms maxAge, so the
        // connection counts as expired however slowly the test runs.
        lastConnected.setLong(pc, System.currentTimeMillis() - 120000L);
    }

    /**
     * While a connection is being reconnected mid-sweep it must not be
     * borrowable. The reconnect is held open with a {@link CountDownLatch}
     * so the borrower is guaranteed to run inside it.
     */
    @Test
    void aConnectionTheIdleTestIsReconnectingIsOutOfTheQueueAndUnborrowable() throws Exception {
        resetDriver();
        DataSource ds = oneSlotUnlockedPool();

        // This is connect #1, which always goes straight through whatever the mode.
        Connection first = ds.getConnection();
        awaitSessions(1);
        setSessionMarker(first, 7);
        PooledConnection pc = first.unwrap(PooledConnection.class);
        first.close();
        forceExpired(pc);

        // HOLD is set only after the first connect, so only the sweep's reconnect blocks.
        mode = HOLD;

        AtomicReference<Throwable> sweepFailure = new AtomicReference<>();
        Thread sweep = new Thread(() -> {
            try {
                ds.getPool().testAllIdle();
            } catch (Throwable t) {
                sweepFailure.set(t);
            }
        }, "idle-sweep");

        try {
            sweep.start();
            // Wait, bounded, until the sweep is inside its reconnect.
            boolean reached = CONNECT_ATTEMPTED.await(15, TimeUnit.SECONDS);
            // The message is built lazily, so the pool counters are read only on failure.
            assertTrue(reached, () -> "the sweep never reached the driver's connect(): idle="
                    + ds.getPool().getIdle() + " size=" + ds.getPool().getSize()
                    + " active=" + ds.getPool().getActive() + " connects=" + CONNECTS.get()
                    + " expired=" + pc.isMaxAgeExpired() + " lastConnected=" + pc.getLastConnected()
                    + " sweepFailure=" + sweepFailure.get());

            // -- 1) not borrowable ----------------------------------------
            awaitSessions(0);
            assertEquals(0, ds.getPool().getIdle(),
                    "the connection being reconnected must not stay published in the idle queue");
            AtomicReference<Connection> handed = new AtomicReference<>();
            AtomicReference<Throwable> borrowFailure = new AtomicReference<>();
            Thread borrower = new Thread(() -> {
                try {
                    handed.set(ds.getConnection());
                } catch (Throwable t) {
                    borrowFailure.set(t);
                }
            }, "borrower");
            borrower.start();
            try {
                // The borrower must be waiting while the sweep is still inside its
                // reconnect; waiting on that fact rather than a clock means a slow
                // scheduler slows the test instead of failing it.
                awaitUntil(() -> ds.getPool().getWaitCount() == 1);
                // Two connects are the initial borrow plus the held reconnect. A third would mean
                // the borrower got a physical connection of its own.
                assertEquals(2, CONNECTS.get(),
                        "only the sweep may connect while the borrower waits");

                // -- 2) release the reconnect ---------------------------------
                CONNECT_RELEASE.countDown();
                sweep.join(AWAIT_TIMEOUT_MS);
                borrower.join(AWAIT_TIMEOUT_MS);
                // The joins have timeouts, so a hang shows up as a live thread here instead of
                // stalling the suite.
                assertFalse(sweep.isAlive());
                assertFalse(borrower.isAlive());
            } finally {
                // Release the held connect before joining the borrower, so a
                // failure cannot hang the suite.
                CONNECT_RELEASE.countDown();
                borrower.interrupt();
                borrower.join(AWAIT_TIMEOUT_MS);
            }
            assertNull(sweepFailure.get());
            assertNull(borrowFailure.get(), "the borrower was not handed the reconnected connection");
            Connection again = handed.get();
            assertNotNull(again);
            // The borrower gets the very connection that was reconnected.
            assertSame(pc, again.unwrap(PooledConnection.class));
            // The reconnect replaced the physical connection, so its session state is fresh.
            assertNull(sessionMarker(again));
            assertEquals(2, CONNECTS.get());

            // -- 3) the reconnected connection goes back to the idle queue --
            awaitSessions(1);
            again.close();
            // One idle and a size of one: the single slot is back, and there is no duplicate.
            assertEquals(1, ds.getPool().getIdle());
            assertEquals(1, ds.getPool().getSize());
        } finally {
            // Never leave a worker stranded, whichever assertion ends the method.
            CONNECT_RELEASE.countDown();
            sweep.join(AWAIT_TIMEOUT_MS);
        }
        ds.close();
        awaitSessions(0);
    }

    /**
     * The pool can close while the sweep has a connection claimed and is
     * mid-reconnect; the sweep must then discard what it claimed, not
     * return it to a dead queue. The connect is held open so the test, not
     * a race, decides the ordering: the pool is closed while the sweep is
     * still inside its reconnect.
     */
    @Test
    void aPoolClosedWhileAConnectionIsClaimedDoesNotGetItOfferedBack() throws Exception {
        resetDriver();
        DataSource ds = oneSlotUnlockedPool();

        Connection first = ds.getConnection();
        awaitSessions(1);
        PooledConnection pc = first.unwrap(PooledConnection.class);
        first.close();
        forceExpired(pc);

        mode = HOLD;
        ConnectionPool pool = ds.getPool();

        AtomicReference<Throwable> sweepFailure = new AtomicReference<>();
        Thread sweep = new Thread(() -> {
            try {
                pool.testAllIdle();
            } catch (Throwable t) {
                sweepFailure.set(t);
            }
        }, "idle-sweep");

        try {
            sweep.start();
            boolean reached = CONNECT_ATTEMPTED.await(15, TimeUnit.SECONDS);
            assertTrue(reached, "the sweep never reached the driver's connect()");
            // The sweep is mid-reconnect and the queue must not publish the entry.
            assertEquals(0, pool.getIdle(),
                    "the connection being reconnected must be out of the idle queue");

            ds.close();
            // The connect is released only after close, which fixes the order as "close, then
            // reconnect completes".
            CONNECT_RELEASE.countDown();
            sweep.join(AWAIT_TIMEOUT_MS);
            assertFalse(sweep.isAlive());
            assertNull(sweepFailure.get());

            assertEquals(0, pool.getIdle(),
                    "a closed pool must not hold a connection back in its idle queue");
            assertEquals(0, pool.getSize());
            awaitSessions(0);
        } finally {
            CONNECT_RELEASE.countDown();
            sweep.join(AWAIT_TIMEOUT_MS);
            ds.close();
        }
    }

    /**
     * A failed reconnect must release the claimed connection, so the slot
     * returns to the free pool rather than leaking.
     */
    @Test
    void aFailedReconnectReleasesTheClaimedConnectionInsteadOfStrandingIt() throws Exception {
        resetDriver();
        DataSource ds = oneSlotUnlockedPool();

        Connection first = ds.getConnection();
        awaitSessions(1);
        PooledConnection pc = first.unwrap(PooledConnection.class);
        first.close();
        forceExpired(pc);

        mode = FAIL;
        // This runs on the test thread: FAIL throws at once, so nothing blocks.
        ds.getPool().testAllIdle();

        // Gone from the queue, and nothing is checked out: the slot went
        // back to the free pool.
        assertEquals(0, ds.getPool().getIdle());
        assertEquals(0, ds.getPool().getActive());
        // A size of 0 shows the failed entry freed its slot and was not left counted.
        assertEquals(0, ds.getPool().getSize());
        awaitSessions(0);

        // ...and a new borrower is actually served, by a new connection.
        mode = DIRECT;
        try (Connection again = ds.getConnection()) {
            assertNotNull(again);
            // The slot is served by a new PooledConnection; the discarded one is not reused.
            assertNotSame(pc, again.unwrap(PooledConnection.class));
        }
        assertEquals(1, ds.getPool().getIdle());
        awaitSessions(1);
        ds.close();
        awaitSessions(0);
    }

    /**
     * A driver whose {@link #connect} after the first can be held open or
     * forced to fail, so the tests can act inside a reconnect.
     */
    public static class LatchingDriver implements Driver {

        /**
         * The pool builds this driver from its class name, so the class is public and static, and
         * real connections come from H2.
         */
        private final Driver delegate = new org.h2.Driver();

        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            // Every connect is counted, including held and failed ones; only the first skips the
            // mode.
            if (CONNECTS.incrementAndGet() > 1) {
                switch (mode) {
                    case HOLD -> {
                        CONNECT_ATTEMPTED.countDown();
                        try {
                            // The timeout is a safety net only; the test releases the latch.
                            CONNECT_RELEASE.await(60000, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException x) {
                            // The interrupt flag is restored before throwing, so the caller can
                            // still see it.
                            Thread.currentThread().interrupt();
                            throw new SQLException("held connect interrupted", x);
                        }
                    }
                    case FAIL -> throw new SQLException("simulated connect failure");
                }
            }
            return delegate.connect(url, info);
        }

        @Override
        public boolean acceptsURL(String url) throws SQLException {
            return delegate.acceptsURL(url);
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
            throws SQLException {
            return delegate.getPropertyInfo(url, info);
        }

        @Override
        public int getMajorVersion() {
            return delegate.getMajorVersion();
        }

        @Override
        public int getMinorVersion() {
            return delegate.getMinorVersion();
        }

        @Override
        public boolean jdbcCompliant() {
            return delegate.jdbcCompliant();
        }

        @Override
        public Logger getParentLogger()
            throws SQLFeatureNotSupportedException {
            return delegate.getParentLogger();
        }
    }

}
