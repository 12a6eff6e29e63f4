package org.apache.tomcat.jdbc.pool;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * An abort of a {@link Connection} taken out of the pool must end the borrow
 * of that handle: the slot is freed, the session leaves the pool and is never
 * handed to another borrower, and the handle reads closed.
 */
class TestAbortEndsTheBorrow extends JdbcPoolBaseTest {

    /**
     * The fixture driver only checks the executor for null, so any non-null executor lets the
     * abort reach the close. Running tasks inline keeps any work handed to it on the calling
     * thread.
     */
    private static final Executor DIRECT_EXECUTOR = Runnable::run;


    private DataSource abortPool(Class<? extends Driver> driver, int maxActive) throws SQLException {
        DataSource ds = newDataSource();
        ds.setDriverClassName(driver.getName());
        // With no initial sessions, size counts only borrowed ones. One borrow gives 1, and its
        // abort must bring size back to 0.
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMaxActive(maxActive);
        ds.createPool();
        return ds;
    }


    @Test
    void abortingAtMaxActiveOneFreesTheSlotForTheNextBorrow() throws Exception {
        SpecAbortDriver.ABORTS.set(0);
        DataSource ds = abortPool(SpecAbortDriver.class, 1);
        ConnectionPool pool = ds.getPool();

        Connection first = ds.getConnection();
        assertEquals(1, pool.getSize());
        assertEquals(1, pool.getActive());
        assertEquals(1, poolSessions());

        first.abort(DIRECT_EXECUTOR);
        assertEquals(1, SpecAbortDriver.ABORTS.get(), "the driver must have been asked to abort the session");

        // a session the driver was asked to abort must stop counting against the
        // pool, or maxActive aborted borrows would leave the next borrower hanging
        assertEquals(0, pool.getActive(), "an aborted borrow must leave nothing counted in busy");
        assertEquals(0, pool.getSize(), "and no slot may stay consumed: the specification says the application will not return this handle");
        assertEquals(0, pool.getIdle());

        awaitSessions(0);

        Connection second = ds.getConnection();
        assertEquals(1, poolSessions(), "the next borrow at maxActive=1 must be served by a fresh session");
        second.close();
    }


    @Test
    void theAbortedSessionIsNeverHandedToAnotherBorrower() throws Exception {
        // Plain H2 is used here, so the abort and the close are H2's own rather than the
        // fixture's.
        DataSource ds = abortPool(org.h2.Driver.class, 2);
        ConnectionPool pool = ds.getPool();

        Connection aborted = ds.getConnection();
        // The next borrow is checked for this marker. A new session reads it back as null, so a
        // non-null value would mean the aborted session was reused.
        setSessionMarker(aborted, 31);

        aborted.abort(DIRECT_EXECUTOR);

        // the borrow is closed and the aborted session is destroyed outright
        assertEquals(0, pool.getSize());
        assertEquals(0, pool.getActive());

        awaitSessions(0);

        try (Connection fresh = ds.getConnection()) {
            assertNull(sessionMarker(fresh),
                "the next borrower must get a new session, never the one an abort was attempted on");
        }
    }


    @Test
    void anAbortedHandleReportsItselfClosedAndRefusesUse() throws Exception {
        SpecAbortDriver.ABORTS.set(0);
        DataSource ds = abortPool(SpecAbortDriver.class, 1);
        Connection pooled = ds.getConnection();

        pooled.abort(DIRECT_EXECUTOR);

        // the specification: calling abort marks the connection closed; the
        // liveness probe agrees with isClosed
        assertTrue(pooled.isClosed(), "the specification: calling abort marks the connection closed");
        assertFalse(pooled.isValid(1),
            "an aborted handle answers the liveness probe with false, agreeing with isClosed as the two closed states do");
        assertThrows(SQLException.class, pooled::createStatement,
            "a use of the aborted handle must fail as the use of a closed connection does");

        // returning the aborted handle must be quiet and must not reach the driver again
        assertDoesNotThrow(pooled::close);
        assertEquals(1, SpecAbortDriver.ABORTS.get(), "the late close must not reach the driver a second time");
    }


    @Test
    void abortingTheSameHandleTwiceAbortsOnce() throws Exception {
        SpecAbortDriver.ABORTS.set(0);
        DataSource ds = abortPool(SpecAbortDriver.class, 1);
        ConnectionPool pool = ds.getPool();
        Connection pooled = ds.getConnection();

        pooled.abort(DIRECT_EXECUTOR);

        // the first abort closed the handle, and abort on a closed connection is a no-op
        assertDoesNotThrow(() -> pooled.abort(DIRECT_EXECUTOR),
            "abort on a handle the abort itself closed is the no-op the specification prescribes, not a failure");
        assertEquals(1, SpecAbortDriver.ABORTS.get(), "the driver was asked to abort once; the second call is answered by the pool");

        assertEquals(0, pool.getSize());
        assertEquals(0, pool.getActive());
        awaitSessions(0);
    }


    @Test
    void abortingAClosedHandleIsANoOp() throws Exception {
        SpecAbortDriver.ABORTS.set(0);
        DataSource ds = abortPool(SpecAbortDriver.class, 2);
        ConnectionPool pool = ds.getPool();
        Connection returned = ds.getConnection();
        returned.close();
        // A normal return must not abort the session at the driver.
        assertEquals(0, SpecAbortDriver.ABORTS.get());

        // abort on a closed connection is a no-op: it must not reach the driver,
        // and it must not dispose of the session that already went back to the
        // idle queue
        assertDoesNotThrow(() -> returned.abort(DIRECT_EXECUTOR),
            "calling abort on an already closed connection is a no-op");
        assertEquals(0, SpecAbortDriver.ABORTS.get(), "and the no-op does not reach the driver");
        // The close already put the session back idle, so the abort on the stale handle must not
        // take it from the pool.
        assertEquals(1, pool.getIdle(), "the idle session the returned handle no longer owns stays in the pool");
        assertEquals(1, poolSessions());
    }


    @Test
    void abortingADiscardedHandleSkipsTheDriverAndEndsTheBorrowQuietly() throws Exception {
        SpecAbortDriver.ABORTS.set(0);
        DataSource ds = abortPool(SpecAbortDriver.class, 2);
        ds.getPoolProperties().setJdbcInterceptors(DiscardMarkingInterceptor.class.getName());
        ConnectionPool pool = ds.getPool();
        Connection held = ds.getConnection();

        // precondition: the marking interceptor answers the probe live while the
        // handle already reports itself closed
        assertTrue(held.isValid(1), "precondition: the marking probe is answered live");
        // Both preconditions must hold together: the probe answers live while the handle reports
        // closed. Only then does the abort below test the closed-handle path.
        assertTrue(held.isClosed(), "precondition: the handle reports itself closed while the session waits for its return");

        // a handle that reports itself closed answers abort as a no-op and does
        // not reach the driver
        assertDoesNotThrow(() -> held.abort(DIRECT_EXECUTOR),
            "a handle that reports itself closed answers abort the way the specification prescribes, without a failure");
        assertEquals(0, SpecAbortDriver.ABORTS.get(), "the closed handle's no-op does not act on the session at the driver");
        assertEquals(0, pool.getSize());
        assertEquals(0, pool.getActive());

        awaitSessions(0);
        assertDoesNotThrow(held::close);
    }


    @Test
    void anotherThreadEndingABorrowWithAbortReleasesTheSlot() throws Exception {
        SpecAbortDriver.ABORTS.set(0);
        DataSource ds = abortPool(SpecAbortDriver.class, 1);
        ConnectionPool pool = ds.getPool();
        Connection stuck = ds.getConnection();

        AtomicReference<Throwable> abortFailure = new AtomicReference<>();
        Thread watchdog = new Thread(() -> {
            try {
                stuck.abort(DIRECT_EXECUTOR);
            } catch (Throwable t) {
                abortFailure.set(t);
            }
        }, "aborting-watchdog");

        // the abort comes from a thread other than the one holding the borrow
        watchdog.start();
        // The 15 s bound turns a hung abort into a test failure instead of a stuck build.
        watchdog.join(AWAIT_TIMEOUT_MS);
        assertFalse(watchdog.isAlive(), "the watchdog must have finished");
        // The supplier form builds the message only when the assertion fails.
        assertNull(abortFailure.get(), () -> "the abort must not fail: " + abortFailure.get());

        assertTrue(stuck.isClosed(), "a session aborted from another thread must read closed to its holder");
        assertEquals(0, pool.getSize());
        assertEquals(0, pool.getActive());

        awaitSessions(0);

        // the holder's late close of the aborted handle is a quiet no-op
        assertDoesNotThrow((Executable) stuck::close,
            "the stuck holder's late return of the aborted handle stays a quiet no-op");

        try (Connection next = ds.getConnection()) {
            assertNotNull(next, "the slot is free for the next borrower");
        }
    }


    @Test
    void concurrentAbortAndCloseEndTheBorrowExactlyOnce() throws Exception {
        // an abort and a close race on the same handle: whichever runs first ends
        // the borrow, the other finds nothing left to end, and neither may fail.
        // The barrier releases both threads together.
        SpecAbortDriver.ABORTS.set(0);
        DataSource ds = abortPool(SpecAbortDriver.class, 1);
        ConnectionPool pool = ds.getPool();

        // The race is repeated 200 times so both orders of abort and close get a chance to occur.
        // Each round must end with active at 0 and the borrowed and returned counts still in step.
        int rounds = 200;
        for (int round = 0; round < rounds; round++) {
            Connection pooled = ds.getConnection();
            // Three parties are the two racing threads plus this test thread. Its own await below
            // releases all three at once.
            CyclicBarrier bothReady = new CyclicBarrier(3);
            AtomicReference<Throwable> failure = new AtomicReference<>();

            Thread aborter = new Thread(() -> {
                try {
                    bothReady.await(15, TimeUnit.SECONDS);
                    pooled.abort(DIRECT_EXECUTOR);
                } catch (Throwable t) {
                    // compareAndSet keeps the first failure, so a later one cannot hide it.
                    failure.compareAndSet(null, t);
                }
            }, "concurrent-abort");
            Thread closer = new Thread(() -> {
                try {
                    bothReady.await(15, TimeUnit.SECONDS);
                    pooled.close();
                } catch (Throwable t) {
                    failure.compareAndSet(null, t);
                }
            }, "concurrent-close");

            aborter.start();
            closer.start();
            // The test thread is the third party, and both workers start their calls as this
            // returns.
            bothReady.await(15, TimeUnit.SECONDS);
            aborter.join(AWAIT_TIMEOUT_MS);
            closer.join(AWAIT_TIMEOUT_MS);

            // A final copy of the loop counter so the message lambdas can capture it.
            final int r = round;
            assertNull(failure.get(), () -> "round " + r + ": neither the abort nor the close may fail: " + failure.get());
            assertEquals(0, pool.getActive(), () -> "round " + r + ": the borrow must be ended");

            // every counted connection must be idle; none may stay counted outside the queues
            assertEquals(pool.getIdle(), pool.getSize(),
                () -> "round " + r + ": every counted connection must be idle or destroyed, never counted outside the queues");
            // Guards against the size counter being decremented by both the abort and the close.
            assertTrue(pool.getSize() >= 0, () -> "round " + r + ": the size counter must never run below zero");
        }

        assertEquals(rounds, pool.getBorrowedCount());
        assertEquals(rounds, pool.getReturnedCount(), "every borrow ended exactly once - neither twice nor never");
        // The sessions expected to remain are exactly those left idle in the pool after the last
        // round.
        awaitSessions(pool.getIdle());
    }


    @Test
    void aConcurrentCloseDoesNotWaitBehindASlowDriverAbort() throws Exception {
        SpecAbortDriver.ABORTS.set(0);
        // the gate lives in static fields because the pool creates the driver
        // itself from its class name
        CountDownLatch abortInDriver = new CountDownLatch(1);
        CountDownLatch releaseDriver = new CountDownLatch(1);
        // Replaced before abortPool creates the driver, so the abort started below parks on these
        // latches and not on stale ones.
        SlowAbortDriver.abortInDriver = abortInDriver;
        SlowAbortDriver.releaseDriver = releaseDriver;
        DataSource ds = abortPool(SlowAbortDriver.class, 1);
        ConnectionPool pool = ds.getPool();
        Connection held = ds.getConnection();

        AtomicReference<Throwable> abortFailure = new AtomicReference<>();
        Thread aborter = new Thread(() -> {
            try {
                held.abort(DIRECT_EXECUTOR);
            } catch (Throwable t) {
                abortFailure.set(t);
            }
        }, "slow-driver-abort");
        aborter.start();
        // The close must start only once the aborter is inside the driver. Otherwise the race this
        // test targets might not occur.
        assertTrue(abortInDriver.await(15, TimeUnit.SECONDS),
            "precondition: the driver must be inside the abort, holding the session, while the close is attempted");

        // while the driver is still inside the abort, a close of the same handle
        // must return at once instead of waiting on the driver
        AtomicReference<Throwable> closeFailure = new AtomicReference<>();
        Thread closer = new Thread(() -> {
            try {
                held.close();
            } catch (Throwable t) {
                closeFailure.set(t);
            }
        }, "close-during-slow-abort");
        closer.start();
        closer.join(AWAIT_TIMEOUT_MS);
        assertFalse(closer.isAlive(), "a close of a handle being aborted must not wait on the driver's abort");
        assertNull(closeFailure.get(), () -> "the close of the aborting handle must be the quiet no-op of a disposed handle: " + closeFailure.get());
        assertTrue(held.isClosed());

        // The gate opens only after the close has been checked, so the close ran while the abort
        // was still parked.
        releaseDriver.countDown();
        aborter.join(AWAIT_TIMEOUT_MS);
        assertFalse(aborter.isAlive(), "the abort must have finished once the gate opened");
        assertNull(abortFailure.get(), () -> "the abort must not fail: " + abortFailure.get());

        // one abort at the driver, one end of the borrow: the parked close added
        // neither a second forwarded abort nor a second return
        assertEquals(1, SpecAbortDriver.ABORTS.get(), "the driver was asked to abort exactly once - the parked close must not have reached it with anything");
        assertEquals(0, pool.getActive());
        assertEquals(0, pool.getSize());
        assertEquals(1L, pool.getBorrowedCount());
        assertEquals(1L, pool.getReturnedCount(), "the borrow ended exactly once - the parked close added nothing");

        awaitSessions(0);
        try (Connection next = ds.getConnection()) {
            assertNotNull(next, "the slow abort must not have stranded its slot");
        }
    }


    @Test
    void abortingABorrowThatTheAbandonedCheckAlsoClaimsEndsItExactlyOnce() throws Exception {
        // an abort races the abandoned check on the same borrow; whichever wins
        // must end the borrow, and the session must leave the pool
        DataSource ds = newDataSource();
        ds.setDriverClassName(SpecAbortDriver.class.getName());
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setRemoveAbandoned(true);
        // The timeout is in seconds: 1 here means a borrow older than one second counts as
        // abandoned.
        ds.getPoolProperties().setRemoveAbandonedTimeout(1);
        ds.createPool();
        ConnectionPool pool = ds.getPool();

        // Each round sleeps 1.1 s, so 12 rounds take about 13 s. That bounds how many races this
        // slow test can afford.
        int rounds = 12;
        for (int round = 0; round < rounds; round++) {
            final int r = round;
            Connection pooled = ds.getConnection();
            assertEquals(1, pool.getActive(), () -> "round " + r + ": precondition: the borrow is busy");

            // let the borrow age past the one-second abandon timeout
            sleep(1100);

            CyclicBarrier bothReady = new CyclicBarrier(3);
            AtomicReference<Throwable> failure = new AtomicReference<>();

            Thread aborter = new Thread(() -> {
                try {
                    bothReady.await(15, TimeUnit.SECONDS);
                    pooled.abort(DIRECT_EXECUTOR);
                } catch (Throwable t) {
                    failure.compareAndSet(null, t);
                }
            }, "abort-vs-check");
            Thread checker = new Thread(() -> {
                try {
                    bothReady.await(15, TimeUnit.SECONDS);
                    pool.checkAbandoned();
                } catch (Throwable t) {
                    failure.compareAndSet(null, t);
                }
            }, "check-vs-abort");

            aborter.start();
            checker.start();
            bothReady.await(15, TimeUnit.SECONDS);
            aborter.join(AWAIT_TIMEOUT_MS);
            checker.join(AWAIT_TIMEOUT_MS);

            assertNull(failure.get(), () -> "round " + r + ": neither the abort nor the abandoned check may fail: " + failure.get());
            assertTrue(pooled.isClosed(), () -> "round " + r + ": the handle must read closed, whichever step claimed the borrow");
            assertEquals(0, pool.getActive(), () -> "round " + r + ": the claimed borrow must be ended");

            // whichever step claimed the borrow, the session left the pool and
            // nothing is left idle to be handed out
            assertEquals(0, pool.getSize(), () -> "round " + r + ": the session leaves the pool - a claimed or aborted session may never be recycled");
            assertEquals(0, pool.getIdle(), () -> "round " + r + ": nothing of this borrow may wait idle");

            awaitSessions(0);
        }

        assertEquals(rounds, pool.getBorrowedCount());
        assertEquals(rounds, pool.getReturnedCount(), "every borrow ended exactly once, whichever of the two steps won each race");
    }


    @Test
    void aDriverThatRefusesTheAbortStillCostsThePoolItsSessionNotTheSlot() throws Exception {
        SpecAbortDriver.ABORTS.set(0);
        DataSource ds = abortPool(RefusingAbortDriver.class, 1);
        ConnectionPool pool = ds.getPool();
        Connection pooled = ds.getConnection();

        // The driver's exception is expected to reach the caller unchanged, with the fixture's
        // message below.
        SQLException refusal = assertThrows(SQLException.class, () -> pooled.abort(DIRECT_EXECUTOR),
            "the driver's refusal must reach the caller unchanged");
        assertEquals("this driver refuses to abort", refusal.getMessage());
        assertEquals(1, SpecAbortDriver.ABORTS.get());

        // the driver's failure reaches the caller, but the borrow is still ended
        // and the slot is not held for the refused session
        assertEquals(0, pool.getSize());
        assertEquals(0, pool.getActive());

        awaitSessions(0);
        assertTrue(pooled.isClosed());
        try (Connection next = ds.getConnection()) {
            assertNotNull(next, "the refused abort must not strand the slot either");
        }
    }


    @Test
    void aNullExecutorFailsTheAbortAndStillEndsTheBorrow() throws Exception {
        SpecAbortDriver.ABORTS.set(0);
        DataSource ds = abortPool(SpecAbortDriver.class, 1);
        ConnectionPool pool = ds.getPool();
        Connection pooled = ds.getConnection();

        // the fixture driver fails a null executor with its own SQLException, which
        // reaches the caller after the pool has disposed of the handle
        SQLException failure = assertThrows(SQLException.class, () -> pooled.abort(null));
        assertEquals("executor is null", failure.getMessage());
        assertEquals(1, SpecAbortDriver.ABORTS.get());
        assertTrue(pooled.isClosed(), "the failed abort still disposed of the handle");

        assertEquals(0, pool.getSize());
        assertEquals(0, pool.getActive());
        awaitSessions(0);
        assertDoesNotThrow(pooled::close);
        try (Connection next = ds.getConnection()) {
            assertNotNull(next);
        }
    }


    @Test
    void jmxReportsTheSlotFreedByAnAbort() throws Exception {
        SpecAbortDriver.ABORTS.set(0);
        DataSource ds = newDataSource();
        ds.setDriverClassName(SpecAbortDriver.class.getName());
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setJmxEnabled(true);
        // The nanoTime suffix gives each pool a distinct name, so its MBean does not clash with
        // one from another pool in the same JVM.
        ds.getPoolProperties().setName("AbortEndsTheBorrow-" + System.nanoTime());
        ds.createPool();
        ConnectionPool pool = ds.getPool();

        // the MBean's readings must agree with the pool's own counters
        org.apache.tomcat.jdbc.pool.jmx.ConnectionPool jmxPool = pool.getJmxPool();
        assertNotNull(jmxPool, "the fixture must have created the pool MBean");

        Connection pooled = ds.getConnection();
        assertEquals(1, pool.getSize());
        assertEquals(1, jmxPool.getSize());
        assertEquals(1, pool.getActive());
        assertEquals(1, jmxPool.getNumActive(), "JMX must report the borrow as active before the abort");

        pooled.abort(DIRECT_EXECUTOR);

        // the borrow ended and the session left the pool
        assertEquals(0, pool.getSize());
        // The MBean must match the pool's own counters after the abort, not just before it.
        assertEquals(0, jmxPool.getSize(), "the MBean must see the slot freed, not a phantom active session");
        assertEquals(0, jmxPool.getNumActive());
        assertEquals(0, jmxPool.getNumIdle());
        assertEquals(pool.getActive(), jmxPool.getNumActive());

        awaitSessions(0);
    }


    @Test
    void anAbortTakesTheSessionThroughTheDisconnectHookWithoutEndingTheRequest() throws Exception {
        // beginRequest and endRequest exist on java.sql.Connection from Java 9 on
        assumeRequestHintsExist();

        SpecAbortDriver.ABORTS.set(0);
        SpecAbortDriver.BEGIN_REQUESTS.set(0);
        SpecAbortDriver.END_REQUESTS.set(0);
        DisconnectRecordingInterceptor.DISCONNECTS.set(0);
        DataSource ds = newDataSource();
        ds.setDriverClassName(SpecAbortDriver.class.getName());
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setJdbcInterceptors(DisconnectRecordingInterceptor.class.getName());
        ds.createPool();

        Connection pooled = ds.getConnection();
        // The borrow opened a request at the driver, so a missing endRequest after the abort is a
        // real absence, not a request never begun.
        assertEquals(1, SpecAbortDriver.BEGIN_REQUESTS.get(), "precondition: the borrow opened its request at the driver");
        assertEquals(0, SpecAbortDriver.END_REQUESTS.get());

        pooled.abort(DIRECT_EXECUTOR);

        // an aborted session gets no endRequest hint, but the interceptors are
        // told once that it is disconnected
        assertEquals(0, SpecAbortDriver.END_REQUESTS.get(),
            "a session taken out of service is not hinted - its close subsumes the hint, as on every other discard path");
        // One disconnect per aborted session, the same as the release path reports.
        assertEquals(1, DisconnectRecordingInterceptor.DISCONNECTS.get(),
            "the interceptors must be told the session is gone, once, the same disconnect the release path runs");
    }


    // skips the test on a JDK whose Connection lacks the request boundary hints
    private static void assumeRequestHintsExist() {
        boolean exists;
        try {
            // getMethod throws NoSuchMethodException when the running JDK's Connection lacks
            // beginRequest.
            Connection.class.getMethod("beginRequest");
            exists = true;
        } catch (NoSuchMethodException e) {
            exists = false;
        }
        // Skips rather than fails the test when the request boundary hints are absent.
        Assumptions.assumeTrue(exists, "java.sql.Connection has no request boundary hints before Java 9");
    }


    /**
     * A Driver wrapping H2 whose abort follows the specification: a no-op on a
     * closed connection, an {@link SQLException} for a null executor, and
     * otherwise a close of the session. Counts the abort and request boundary
     * calls it receives; every other call is passed on to the H2 connection.
     */
    public static class SpecAbortDriver implements Driver {

        /**
         * These counters are static and inherited, so RefusingAbortDriver and SlowAbortDriver add
         * to the same SpecAbortDriver counts. That is why their tests reset and read
         * SpecAbortDriver.ABORTS.
         */
        static final AtomicInteger ABORTS = new AtomicInteger();
        static final AtomicInteger BEGIN_REQUESTS = new AtomicInteger();
        static final AtomicInteger END_REQUESTS = new AtomicInteger();

        /**
         * Each driver instance wraps its own H2 driver, which makes the real connections.
         */
        private final Driver delegate = new org.h2.Driver();


        @Override
        public java.sql.Connection connect(String url, Properties info) throws SQLException {
            final Connection real = delegate.connect(url, info);
            // Driver.connect answers null for a URL it does not accept, and the wrapper passes
            // that null on rather than proxying nothing.
            if (real == null) {
                return null;
            }
            return (java.sql.Connection) Proxy.newProxyInstance(SpecAbortDriver.class.getClassLoader(),
                    new Class<?>[] { java.sql.Connection.class }, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "abort":
                                // Counted before any branch, so a refusal, a no-op on a closed
                                // session and a null-executor failure each count as one abort
                                // request. That is why the refusing and null-executor tests expect
                                // exactly 1.
                                ABORTS.incrementAndGet();
                                // The refusal is checked before the closed-session and executor
                                // checks, so a refusing driver fails every abort, even one on a
                                // closed session.
                                if (refusesAbort()) {
                                    // a driver fixtured to fail every abort
                                    throw new SQLException("this driver refuses to abort");
                                }
                                // The closed check asks the real H2 connection, not the proxy, so
                                // a session already closed at H2 makes the abort a no-op.
                                final java.sql.Connection conn = real;
                                // abort on a closed connection is a no-op
                                if (conn.isClosed()) {
                                    return null;
                                }
                                Object executor = null;
                                // args is null for a call with no parameters. Abort has one, but
                                // the check keeps a missing array from failing with an index
                                // error.
                                if (args != null && args.length != 0) {
                                    executor = args[0];
                                }
                                if (executor == null) {
                                    throw new SQLException("executor is null");
                                }
                                // Runs after the executor check and before the close, so a
                                // blocking driver holds an open session while parked. The pool
                                // therefore sees an abort still in progress.
                                parkInAbort();
                                conn.close();
                                return null;
                            case "beginRequest":
                                BEGIN_REQUESTS.incrementAndGet();
                                break;
                            case "endRequest":
                                END_REQUESTS.incrementAndGet();
                                break;
                            default:
                                break;
                        }
                        try {
                            return method.invoke(real, args);
                        } catch (InvocationTargetException x) {
                            // Unwraps the reflective wrapper so the caller sees H2's own
                            // exception. The wrapper itself is rethrown only when it carries no
                            // cause.
                            throw x.getTargetException() != null ? x.getTargetException() : x;
                        }
                    });
        }


        /** Overridden by a driver fixtured to refuse its abort. */
        protected boolean refusesAbort() {
            return false;
        }


        /** Overridden by a driver fixtured to block inside its abort. */
        protected void parkInAbort() throws InterruptedException {
        }


        @Override
        public boolean acceptsURL(String url) throws SQLException {
            return delegate.acceptsURL(url);
        }


        @Override
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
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
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            // This wrapper offers no parent logger.
            throw new SQLFeatureNotSupportedException();
        }
    }


    /**
     * A SpecAbortDriver that refuses every abort with an {@link SQLException}.
     */
    public static class RefusingAbortDriver extends SpecAbortDriver {

        @Override
        protected boolean refusesAbort() {
            // Makes every abort fail before any check, after the abort has been counted.
            return true;
        }
    }


    /**
     * A SpecAbortDriver whose abort blocks until a test opens its gate. The
     * latches are static because the pool creates the driver itself from its
     * class name, so a test replaces them before the borrow.
     */
    public static class SlowAbortDriver extends SpecAbortDriver {

        /**
         * Volatile because the test thread assigns the latches and the aborting thread reads them
         * inside the driver.
         */
        static volatile CountDownLatch abortInDriver = new CountDownLatch(1);
        static volatile CountDownLatch releaseDriver = new CountDownLatch(1);


        @Override
        protected void parkInAbort() throws InterruptedException {
            abortInDriver.countDown();
            releaseDriver.await();
        }
    }


    /** Counts the disconnections the pool reports to its interceptors. */
    public static class DisconnectRecordingInterceptor extends JdbcInterceptor {

        static final AtomicInteger DISCONNECTS = new AtomicInteger();

        @Override
        public void reset(ConnectionPool parent, PooledConnection con) {
        }

        @Override
        public void disconnected(ConnectionPool parent, PooledConnection con, boolean finalizing) {
            // Counts each disconnect the pool reports, whatever the finalizing flag.
            DISCONNECTS.incrementAndGet();
        }
    }
}
