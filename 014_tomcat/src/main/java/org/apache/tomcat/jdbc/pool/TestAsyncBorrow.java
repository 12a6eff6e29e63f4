package org.apache.tomcat.jdbc.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Test;

/**
 * Tests for getConnectionAsync(): the accounting it produces, how it depends on the fair queue,
 * and how its future completes on timeout, cancellation and pool closure.
 */
class TestAsyncBorrow extends JdbcPoolBaseTest {

    /*
     * getConnectionAsync is a future handed to the borrowing thread, not a
     * parallel checkout path. The accounting it produces has to match what the
     * same borrow would produce synchronously.
     */
    @Test
    void asyncBorrowKeepsAccountingConsistentWithTheDatabase() throws Exception {
        DataSource ds = newDataSource();
        // With initialSize 0 and minIdle 1, the assertions below expect createPool() to open
        // nothing. The first real connection comes from the first borrow.
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMinIdle(1);
        ds.getPoolProperties().setMaxActive(10);
        ds.createPool();

        assertEquals(0, ds.getSize(), "an empty pool must hold no connections");
        assertEquals(0, ds.getIdle());
        assertEquals(0, ds.getActive());
        assertEquals(0, poolSessions(), "the database must not see any session yet");

        // Borrowing and returning one connection must materialise exactly one
        // real connection and keep it idle.
        ds.getConnection().close();
        assertEquals(1, ds.getSize(), "the pool must keep the connection it created");
        assertEquals(1, ds.getIdle());
        assertEquals(0, ds.getActive());
        awaitSessions(1);

        // The pool now holds one idle connection, so this future should be served from it.
        Future<Connection> future = ds.getConnectionAsync();

        try (Connection c = future.get(15, TimeUnit.SECONDS)) {
            assertNotNull(c, "the future must hand out a connection");
            // Counts are checked while the connection is still held. After close they must flip
            // back to idle.
            assertEquals(1, ds.getActive(), "an async borrow must count as active");
            assertEquals(0, ds.getIdle());
            // The same physical connection is reused; no second one is opened.
            assertEquals(1, poolSessions(), "the async borrow must reuse the pooled connection, not open a second one");

            try (ResultSet rs = c.createStatement().executeQuery("SELECT 1")) {
                assertTrue(rs.next(), "the asynchronously borrowed connection must work");
            }
        }

        assertEquals(0, ds.getActive(), "the returned connection must stop counting as active");
        assertEquals(1, ds.getIdle());
        awaitSessions(1);
    }

    /*
     * An empty pool with a fair queue must establish the first connection for an
     * async borrow on demand.
     */
    @Test
    void asyncBorrowFromAnEmptyFairPoolEstablishesTheFirstConnection() throws Exception {
        DataSource ds = newDataSource();
        // The fair queue is what supports async borrows. An empty pool must still create the
        // connection on demand.
        ds.getPoolProperties().setFairQueue(true);
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMinIdle(0);
        ds.getPoolProperties().setMaxActive(5);
        ds.createPool();

        assertEquals(0, poolSessions());

        Future<Connection> future = ds.getConnectionAsync();
        try (Connection c = future.get(15, TimeUnit.SECONDS)) {
            assertNotNull(c, "an empty fair pool must create the connection on demand");
            try (ResultSet rs = c.createStatement().executeQuery("SELECT 1")) {
                assertTrue(rs.next());
            }
        }
        awaitSessions(1);
    }

    /*
     * A future for a connection that cannot be served immediately needs the fair
     * queue. Without it the call must fail loudly instead of returning work the
     * pool cannot deliver.
     */
    @Test
    void asyncBorrowOnAnExhaustedPoolNeedsTheFairQueue() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setFairQueue(false);
        // With maxActive 1, the single holder below leaves nothing to borrow.
        ds.getPoolProperties().setMaxActive(1);
        ds.createPool();

        // Exhaust the pool so the synchronous path has nothing to offer either.
        Connection holder = ds.getConnection();
        try {
            SQLException error = assertThrows(SQLException.class,
                    ((DataSourceProxy) ds)::getConnectionAsync,
                    "a non-fair queue cannot hand out futures once the pool is exhausted");
            // Lower-cased so that the check does not depend on how the message capitalises the
            // word.
            assertTrue(error.getMessage().toLowerCase().contains("fair"),
                    "the failure must name the missing configuration, was: " + error.getMessage());
        } finally {
            holder.close();
        }
    }

    /*
     * A borrow failure whose cause carries no message. The DataSource is replaced
     * so that creation fails without one.
     */
    @Test
    void asyncBorrowFailureWithoutAMessageStillSurfacesAsSqlException() throws Exception {
        DataSource ds = newDataSource();
        // No initial connections, so the first attempt to create one is the async borrow under
        // test.
        ds.getPoolProperties().setInitialSize(0);
        ds.setDataSource(new javax.sql.DataSource() {

            @Override
            public Connection getConnection() {
                // An exception with no message. This pins the case where the cause has nothing to
                // copy.
                throw new IllegalStateException();
            }

            @Override
            public Connection getConnection(String username, String password) {
                throw new IllegalStateException();
            }

            @Override
            public java.io.PrintWriter getLogWriter() {
                return null;
            }

            @Override
            public void setLogWriter(java.io.PrintWriter out) {
            }

            @Override
            public void setLoginTimeout(int seconds) {
            }

            @Override
            public int getLoginTimeout() {
                return 0;
            }

            @Override
            public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
                throw new java.sql.SQLFeatureNotSupportedException();
            }

            @Override
            public <T> T unwrap(Class<T> iface) {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isWrapperFor(Class<?> iface) {
                return false;
            }
        });

        SQLException failure = assertThrows(SQLException.class,
                ((DataSourceProxy) ds)::getConnectionAsync,
                "the borrow failure must reach the caller as a SQLException even when its message is null");
        // new SQLException(cause) would set the message to cause.toString(), which is not null. So
        // this rules out that form of wrapping.
        assertNull(failure.getMessage(), "the rethrown failure must keep its absent message");
        assertTrue(failure.getCause() instanceof IllegalStateException,
                "the wrapped connector failure must be preserved as cause");
    }

    @Test
    void concurrentAsyncBorrowersAreAllServed() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setFairQueue(true);
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMaxActive(2);
        ds.createPool();

        // Six borrowers against maxActive 2, so at least four futures must wait for a returned
        // connection.
        final int borrowers = 6;
        AtomicInteger served = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();

        Thread[] threads = new Thread[borrowers];
        for (int i = 0; i < borrowers; i++) {
            final int index = i;
            threads[i] = new Thread(() -> {
                try {
                    Future<Connection> future = ds.getConnectionAsync();
                    try (Connection c = future.get(15, TimeUnit.SECONDS)) {
                        try (java.sql.Statement s = c.createStatement()) {
                            s.execute("SELECT 1");
                        }
                        served.incrementAndGet();
                    }
                } catch (Exception  e) {
                    failed.incrementAndGet();
                }
            }, "async-borrower-" + index);
            threads[i].start();
        }
        for (Thread t : threads) {
            // The join is bounded. A thread still running after 15 seconds shows up as a short
            // served count below.
            t.join(AWAIT_TIMEOUT_MS);
        }

        assertEquals(0, failed.get(), "no async borrower may fail");
        assertEquals(borrowers, served.get(), "every async borrower must be served");
        // Only 2 connections may ever exist, so all six borrowers were served by reusing them.
        assertEquals(0, ds.getActive());
        // Only maxActive connections are ever materialised; the rest of the asks
        // are satisfied by reusing them.
        assertEquals(2, ds.getIdle(), "the pool must keep at most maxActive connections");
        awaitSessions(2);
    }

    /*
     * The async borrow leaves the caller parked in Future.get() with no timeout.
     * If the pool closes under it, the poll is cancelled and the failure has to
     * reach that caller, or the borrowing thread blocks indefinitely.
     */
    @Test
    void closingThePoolTerminatesAnAsyncPollThatIsBlockedInGet() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setFairQueue(true);
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMinIdle(0);
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setMaxIdle(1);
        ds.createPool();
        // The reference is kept so that the closed pool itself can be checked at the end.
        ConnectionPool pool1 = ds.getPool();

        // Hold the pool's only connection so the poll below has to wait. Waiting
        // is what distinguishes the blocked caller from one that gets a value
        // straight back.
        ds.getConnection();

        Future<Connection> future = ds.getConnectionAsync();
        // If the future were already done, there would be no blocked poll for the closure to
        // cancel.
        assertTrue(!future.isDone(), "the poll must still be waiting for a connection");

        CountDownLatch parked = new CountDownLatch(1);
        CountDownLatch finished = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();

        Thread caller = new Thread(() -> {
            // The latch only shows that the thread has started, not that it is inside get(). The
            // sleep below covers that gap.
            parked.countDown();
            try {
                future.get();
            } catch (Throwable e) {
                failure.set(e);
            } finally {
                finished.countDown();
            }
        }, "blocked-async-borrower");
        caller.setDaemon(true);
        caller.start();

        assertTrue(parked.await(15, TimeUnit.SECONDS));
        // Give the caller time to actually be sitting in get(). If closing wins
        // the race the caller returns instead of parking, and the assertion below
        // would be passing for the wrong reason.
        sleep(200);

        // Close with abandon=true while a borrowed connection is still out.
        ds.close(true);

        // The bound turns a caller left blocked forever into a test failure instead of a hang.
        assertTrue(finished.await(15, TimeUnit.SECONDS), "closing the pool must release a caller blocked in get()");

        // The closure cancels the outstanding poll, and the cancellation is
        // reported the way java.util.concurrent reports it: as a
        // CancellationException.
        assertTrue(failure.get() instanceof java.util.concurrent.CancellationException,
                "a pool closure must fail an outstanding poll with a cancellation, got " + failure.get());
        assertTrue(future.isDone());
        assertTrue(future.isCancelled(), "an outstanding poll must be cancelled by the pool closure");
        // A cancelled future keeps throwing CancellationException on every get().
        assertThrows(java.util.concurrent.CancellationException.class, future::get,
                "a completed poll must keep reporting its cancellation");

        // Uses the pool held from before close(), so the rejection comes from that closed pool.
        assertThrows(SQLException.class, pool1::getConnectionAsync, "an async borrow on a closed pool must be rejected");

        awaitSessions(0);
    }

    /*
     * A timed get() that expires must not be reported as a cancellation, and an
     * untimed get() that follows must report the timeout instead of blocking.
     */
    @Test
    void aTimedOutAsyncBorrowFailsFurtherGettersInsteadOfBlockingThem() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setFairQueue(true);
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMinIdle(0);
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setMaxIdle(1);
        ds.createPool();

        // Hold the pool's only connection so the poll below cannot be served.
        Connection holder = ds.getConnection();

        // maxActive 1 is already held by holder, so this poll cannot complete yet.
        Future<Connection> future = ds.getConnectionAsync();

        // The poll cannot be served while the only connection is checked out, so
        // a short timed wait gives up.
        assertThrows(java.util.concurrent.TimeoutException.class,
                () -> future.get(100, TimeUnit.MILLISECONDS),
                "the borrow cannot be served while the pool holds its only slot");

        // The abandoned poll must not consume the connection that comes back; it
        // stays available for ordinary borrows.
        holder.close();
        // After the timeout, the returned connection must reach this ordinary borrow, not the
        // expired poll.
        try (Connection served = ds.getConnection()) {
            assertNotNull(served, "a returned connection must not be consumed by the abandoned poll");
        }

        // A further getter must report the earlier timeout instead of parking the
        // caller.
        java.util.concurrent.atomic.AtomicReference<Throwable> failure = new java.util.concurrent.atomic.AtomicReference<>();
        CountDownLatch finished = new CountDownLatch(1);
        Thread caller = new Thread(() -> {
            try {
                future.get();
            } catch (Throwable e) {
                failure.set(e);
            } finally {
                finished.countDown();
            }
        }, "timed-out-async-borrower");
        caller.setDaemon(true);
        caller.start();

        assertTrue(finished.await(15, TimeUnit.SECONDS),
                "an untimed get() after the timeout must not block forever");
        // Unlike the cancelled case, the timeout is delivered as the cause of an
        // ExecutionException.
        assertTrue(
                failure.get() instanceof java.util.concurrent.ExecutionException
                        && failure.get().getCause() instanceof java.util.concurrent.TimeoutException,
                "the untimed get() must report the earlier timeout as its cause, got " + failure.get());
        assertTrue(future.isDone(), "a poll whose timed get() timed out is complete");
        assertFalse(future.isCancelled(),
                "nobody cancelled the poll, a timeout must not report a cancellation");
        // And a repeat of the timed wait keeps reporting the timeout.
        assertThrows(java.util.concurrent.TimeoutException.class,
                () -> future.get(100, TimeUnit.MILLISECONDS),
                "a repeated timed get() must keep reporting the timeout");

        // Nothing is checked out at this point, so a plain close without abandon is enough.
        ds.close();
    }

    /*
     * Once the pool closure has cancelled a poll, a further cancel(true) must be
     * refused and must not retrieve or release anything.
     */
    @Test
    void cancellingAnAsyncPollAfterThePoolClosedReportsNothingCancelled() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setFairQueue(true);
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMinIdle(0);
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setMaxIdle(1);
        ds.createPool();
        // The pool reference is kept so getReleasedCount() can still be read after close.
        ConnectionPool pool = ds.getPool();

        // This connection is never returned. close(true) below reclaims it.
        ds.getConnection();
        Future<Connection> future = ds.getConnectionAsync();

        ds.close(true);
        assertTrue(future.isCancelled());
        assertTrue(future.isDone());

        // By the Future contract, cancel returns false once the future is already complete.
        assertFalse(future.cancel(true),
                "a poll the pool closure already cancelled must not report a further cancellation");
        // Nothing has been undone, and a repeated get() keeps reporting the
        // cancellation rather than silently turning into a null connection.
        assertTrue(future.isCancelled());
        assertTrue(future.isDone());
        assertThrows(java.util.concurrent.CancellationException.class, future::get,
                "the completed cancellation must keep being reported");

        // The refused cancel must not retrieve or release a connection.
        long releasedAfterClose = pool.getReleasedCount();
        // Allows time for any late release to be counted before the comparison.
        sleep(200);
        assertEquals(releasedAfterClose, pool.getReleasedCount(),
                "a refused cancel must not retrieve or release any connection");

        awaitSessions(0);
    }
}
