package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The arbitration of the futures returned for asynchronous borrowing.
 *
 * <p>A caller may {@linkplain Future#cancel cancel} the future while the
 * application thread is between taking a connection out of the queue and
 * pinning it to the borrow, for instance while the validator is working on it.
 * The cancellation must then fail, so that the connection is not returned to
 * the pool from underneath the thread that owns it.</p>
 *
 * <p>If the cancellation reported success, the application would see a
 * cancelled future and conclude that it owns nothing to release, while the
 * borrower hands it a connection that exists for no one else.</p>
 */
class TestAsyncBorrowCancelRace extends JdbcPoolBaseTest {

    /**
     * Validates connections and, on demand, parks the one that validates first
     * while it is inside.
     *
     * <p>Tagging the connection before parking puts the point of the race under
     * the test's control: the borrower holds a connection that belongs to the
     * session it tagged, and the state of that session is observable, without a
     * sleep guessing how long the borrow takes.</p>
     */
    public static class ParkingValidator implements Validator {

        /**
         * Counted down when the parked validation is inside parking.
         */
        volatile CountDownLatch insideSetup;

        /**
         * Lets the parked validation return.
         */
        volatile CountDownLatch resumeSetup;

        /**
         * The validations run so far, letting the parked one be told from the
         * others.
         */
        private final AtomicInteger calls = new AtomicInteger();

        @Override
        public boolean validate(final Connection connection, final int validateAction) {
            // Each latch is read once, so the check and the later use see the same pair even if
            // the test swaps them in between.
            final CountDownLatch inside = insideSetup;
            final CountDownLatch resume = resumeSetup;
            // The short circuit means calls only counts validations made after both latches are
            // set, so earlier borrows never decide which one parks.
            if (inside != null && resume != null && calls.incrementAndGet() == 1) {
                try (Statement st = connection.createStatement()) {
                    // The tag is written before parking, so the session the borrower holds can
                    // later be identified by reading 42 back.
                    st.execute("SET @BORROW_TEST_MARKER = 42");
                } catch (final SQLException x) {
                    throw new IllegalStateException(x);
                }
                inside.countDown();
                try {
                    // The wait is bounded, so a test that never counts down still lets the
                    // validation return after 15 seconds; the result of await is ignored.
                    resume.await(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                } catch (final InterruptedException x) {
                    // The interrupt flag is restored so the borrowing thread can still see it once
                    // validation returns true.
                    Thread.currentThread().interrupt();
                }
            }
            // Every connection is reported valid, so the only effect of this validator is the tag
            // and the pause.
            return true;
        }

    }

    /**
     * Hands out a connection the queue has produced, optionally parking the
     * thread that calls it first.
     */
    private static final class DeliveredFuture implements Future<PooledConnection> {

        private final PooledConnection pooled;

        private final CountDownLatch enteredGet;

        private final CountDownLatch releaseGet;

        /**
         * Whether the first call is the one that parks.
         */
        private final AtomicBoolean gatesFirstGet;

        DeliveredFuture(final PooledConnection pooled, final CountDownLatch enteredGet, final CountDownLatch releaseGet, final boolean gateFirstGet) {
            this.pooled = pooled;
            this.enteredGet = enteredGet;
            this.releaseGet = releaseGet;
            this.gatesFirstGet = new AtomicBoolean(gateFirstGet);
        }

        @Override
        public boolean cancel(final boolean mayInterruptIfRunning) {
            // The queue's connection is already produced, so this future can never be cancelled;
            // only the wrapping future arbitrates cancellation.
            return false;
        }

        @Override
        public PooledConnection get() throws InterruptedException, ExecutionException {
            return doGet();
        }

        @Override
        public PooledConnection get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
            return doGet();
        }

        private PooledConnection doGet() throws InterruptedException {
            // compareAndSet lets exactly one caller park, even when several threads call get
            // concurrently.
            if (gatesFirstGet.compareAndSet(true, false)) {
                enteredGet.countDown();
                // The timeout result is ignored, so after 15 seconds the connection is returned
                // anyway.
                releaseGet.await(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            }
            return pooled;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

    }


    /**
     * The value the tagged connection was given.  Reading it back is what tells
     * whether this connection is the one that was tagged.
     */
    private static Integer borrowMarker(final Connection c) throws SQLException {
        try (Statement st = c.createStatement();
            ResultSet rs = st.executeQuery("SELECT @BORROW_TEST_MARKER")) {
            rs.next();
            // getInt gives 0 for SQL NULL, so getObject is checked first to tell an untagged
            // session apart from a tagged one.
            return rs.getObject(1) == null ? null : Integer.valueOf(rs.getInt(1));
        }
    }

    @Test
    void cancellingWhileTheBorrowerHoldsTheConnectionReportsNothingCancelled() throws Exception {
        final ParkingValidator validator = new ParkingValidator();
        final DataSource ds = newDataSource();
        ds.getPoolProperties().setFairQueue(true);
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMinIdle(0);
        // Three connections at most, and the three synchronous borrows below take them all, so the
        // asynchronous poll has to wait.
        ds.getPoolProperties().setMaxActive(3);
        ds.getPoolProperties().setMaxIdle(3);
        ds.getPoolProperties().setTestOnBorrow(true);
        // Revalidate every borrow, including the parked one
        ds.getPoolProperties().setValidationInterval(0);
        ds.getPoolProperties().setValidator(validator);
        ds.createPool();

        final ConnectionPool pool = ds.getPool();
        // The returned count is kept as a difference from here, because the pool may have counted
        // returns before.
        final long returnedBefore = pool.getReturnedCount();

        // Every connection is borrowed, the asynchronous poll has to wait on the
        // queue
        final Connection holder = ds.getConnection();
        final Connection other = ds.getConnection();
        final Connection third = ds.getConnection();
        final Future<Connection> future = ds.getConnectionAsync();
        Assertions.assertFalse(future.isDone(), "the poll must still be waiting for a connection");

        // Return one connection and park its next validation, which is the
        // borrower's
        final CountDownLatch insideSetup = new CountDownLatch(1);
        final CountDownLatch resumeSetup = new CountDownLatch(1);
        // The latches are set only after the three synchronous borrows, so their validations did
        // not count toward the parked one.
        validator.insideSetup = insideSetup;
        validator.resumeSetup = resumeSetup;
        final AtomicReference<Connection> borrowed = new AtomicReference<>();
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        final Thread caller = new Thread(() -> {
            try {
                borrowed.set(future.get(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS));
            } catch (final Throwable e) {
                failure.set(e);
            }
        }, "async-borrower");
        // As a daemon, a borrower stuck past the timeouts does not keep the JVM alive.
        caller.setDaemon(true);
        caller.start();
        // This return is the first returned count; the queue hands the connection to the waiting
        // poll, whose validation then parks.
        holder.close();
        Assertions.assertTrue(insideSetup.await(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS), "the borrower must have taken a connection out of the queue");
        // A live thread after insideSetup shows the borrower is parked inside validation and has
        // not finished the borrow.
        Assertions.assertTrue(caller.isAlive(), "the borrower must still be setting that connection up");

        Assertions.assertFalse(future.cancel(true),
            "the caller that claimed the connection must not be cancelled out from under it, and the connection must not go back to the pool underneath it");
        // The cancellation was refused, so the parked borrow must now complete normally.
        resumeSetup.countDown();
        caller.join(AWAIT_TIMEOUT_MS);
        Assertions.assertFalse(caller.isAlive(), "the borrower must have finished");
        Assertions.assertNull(failure.get(), "the borrower must still be served its connection, got " + failure.get());
        final Connection connection = borrowed.get();
        Assertions.assertNotNull(connection, "the borrower must have received a connection");
        Assertions.assertEquals(Integer.valueOf(42), borrowMarker(connection), "the borrower must hold the session it took out of the queue");
        // A difference of 1 is the close of holder alone; a cancellation that gave the connection
        // back would make it 2.
        Assertions.assertEquals(1, pool.getReturnedCount() - returnedBefore, "only the borrower's connection may go back to the pool");
        Assertions.assertEquals(0, ds.getIdle(), "the connection a caller holds must not be up for grabs again");
        // other, third and the borrower's connection are all still out.
        Assertions.assertEquals(3, ds.getActive());

        // The connection the borrower holds is handed out normally, it just
        // works
        try (Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery("SELECT 1")) {
            Assertions.assertTrue(rs.next(), "the borrowed connection must still work");
        }
        connection.close();
        // The second return is the borrower's own close.
        Assertions.assertEquals(2, pool.getReturnedCount() - returnedBefore, "the connection must be returned once, by the one who owns it");
        Assertions.assertEquals(1, ds.getIdle());
        other.close();
        third.close();
        ds.close();
        awaitSessions(0);
    }

    /**
     * A cancellation that comes before the borrower claims the produced
     * connection wins, and the connection goes back to the pool.
     */
    @Test
    void cancellingBeforeTheBorrowerClaimsTheConnectionReturnsItToThePool() throws Exception {
        final DataSource ds = newDataSource();
        ds.getPoolProperties().setFairQueue(true);
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMinIdle(0);
        ds.getPoolProperties().setMaxActive(2);
        ds.getPoolProperties().setMaxIdle(2);
        ds.createPool();

        final ConnectionPool pool = ds.getPool();
        final long returnedBefore = pool.getReturnedCount();

        // The queue has handed out a connection
        final PooledConnection pooled = pool.create(true);
        final CountDownLatch insideQueueGet = new CountDownLatch(1);
        final CountDownLatch releaseQueueGet = new CountDownLatch(1);
        // Gating the first get parks the borrower after the connection is produced but before it
        // is claimed.
        final Future<PooledConnection> queueFuture = new DeliveredFuture(pooled, insideQueueGet, releaseQueueGet, true);
        final Future<Connection> future = pool.new ConnectionFuture(queueFuture);

        // The borrower parks inside the queue's get
        final AtomicReference<Connection> borrowed = new AtomicReference<>();
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        final Thread caller = new Thread(() -> {
            try {
                borrowed.set(future.get(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS));
            } catch (final Throwable e) {
                failure.set(e);
            }
        }, "async-borrower");
        caller.setDaemon(true);
        caller.start();
        Assertions.assertTrue(insideQueueGet.await(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS), "the borrower must hold the connection the queue produced");

        // The borrower is still inside the queue's get, so the cancellation claims the connection
        // first and must win.
        Assertions.assertTrue(future.cancel(true), "a cancellation that claims the produced connection must report it");
        // When released, the borrower gets the connection from the queue but must then lose it to
        // the cancellation.
        releaseQueueGet.countDown();
        caller.join(AWAIT_TIMEOUT_MS);

        Assertions.assertNull(borrowed.get(), "a cancelled borrow must not hand out the connection the cleanup reclaimed, it handed out " + borrowed.get());
        Assertions.assertTrue(failure.get() instanceof CancellationException, "a cancelled borrow must fail its caller with a cancellation, got " + failure.get());
        Assertions.assertTrue(future.isCancelled());
        Assertions.assertTrue(future.isDone());

        // The cancelled borrow did not forget the connection: it comes back once
        awaitUntil(() -> pool.getReturnedCount() - returnedBefore == 1);
        // The pause gives a late second return time to show up before the count is checked again.
        sleep(200);
        Assertions.assertEquals(1, pool.getReturnedCount() - returnedBefore, "the cancellation cleanup must return the connection exactly once");
        Assertions.assertEquals(1, ds.getIdle(), "the reclaimed connection must be idle again");
        Assertions.assertEquals(0, ds.getActive());
        // A new borrow gets the reclaimed connection, showing it is usable and counted as active
        // only once.
        try (Connection c = ds.getConnection()) {
            Assertions.assertEquals(1, ds.getActive());
        }
        ds.close();
    }

    /**
     * A future can be served without a caller having started the borrow; the
     * cancellation that gets there first owns the connection and has to return
     * it.
     */
    @Test
    void cancellingADeliveredPollWithNoBorrowerReclaimsTheConnection() throws Exception {
        final ParkingValidator validator = new ParkingValidator();
        final DataSource ds = newDataSource();
        ds.getPoolProperties().setFairQueue(true);
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMinIdle(0);
        ds.getPoolProperties().setMaxActive(2);
        ds.getPoolProperties().setMaxIdle(2);
        ds.getPoolProperties().setTestOnBorrow(true);
        // Validating every borrow makes the cleanup's own borrow go through the parking validator.
        ds.getPoolProperties().setValidationInterval(0);
        ds.getPoolProperties().setValidator(validator);
        ds.createPool();

        final ConnectionPool pool = ds.getPool();
        final long returnedBefore = pool.getReturnedCount();

        // The queue has handed out a connection, but no caller has asked for it
        final PooledConnection pooled = pool.create(true);
        // With a count of zero and gating off, these latches are never waited on.
        final CountDownLatch unused = new CountDownLatch(0);
        final Future<PooledConnection> queueFuture = new DeliveredFuture(pooled, unused, unused, false);
        final Future<Connection> future = pool.new ConnectionFuture(queueFuture);

        // The validation parks the cleanup inside its borrow
        final CountDownLatch insideCleanup = new CountDownLatch(1);
        final CountDownLatch resumeCleanup = new CountDownLatch(1);
        // The latches are set before cancel, so the first validation after this point, the
        // cleanup's, is the one that parks.
        validator.insideSetup = insideCleanup;
        validator.resumeSetup = resumeCleanup;
        // No getter has claimed the delivered connection, so the cancellation wins and takes over
        // returning it.
        Assertions.assertTrue(future.cancel(true), "a delivered poll nobody claimed must be cancellable");

        // While the cleanup is parked, a get with a timeout must learn of the
        // cancellation instead of reporting that it ran out of time
        Assertions.assertTrue(insideCleanup.await(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS),
            "the cleanup must have taken the produced connection into its borrow before the timed getter runs");
        // The 100 ms timeout is far shorter than the parked cleanup, so the get runs out of time
        // while the cleanup is still parked.
        Assertions.assertThrows(CancellationException.class, () -> future.get(100, TimeUnit.MILLISECONDS),
            "a timed get() that loses the claim to a won cancellation must report the cancellation, not a timeout");
        resumeCleanup.countDown();

        // The abandoned connection goes back, by the cleanup that owns it
        awaitUntil(() -> pool.getReturnedCount() - returnedBefore == 1);
        sleep(200);
        Assertions.assertEquals(1, pool.getReturnedCount() - returnedBefore, "the cleanup must return the connection exactly once");
        Assertions.assertEquals(1, ds.getIdle());
        Assertions.assertEquals(0, ds.getActive());
        Assertions.assertTrue(future.isCancelled());
        // The cancellation stays true, and keeps to it on every getter
        Assertions.assertThrows(CancellationException.class, () -> future.get(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS),
            "a completed cancellation must keep being reported");
        try (Connection c = ds.getConnection()) {
            Assertions.assertEquals(1, ds.getActive());
        }
        ds.close();
    }

    /**
     * A cancellation before anything comes out of the queue is the clean case.
     */
    @Test
    void cancellingBeforeDeliveryDeregistersThePollAndFailsItsGetters() throws Exception {
        final DataSource ds = newDataSource();
        ds.getPoolProperties().setFairQueue(true);
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMinIdle(0);
        // One connection at most, so once holder takes it the asynchronous poll has to wait in the
        // queue.
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setMaxIdle(1);
        ds.createPool();

        final Connection holder = ds.getConnection();
        // Tagging the held session lets the next borrower prove it received this same connection.
        setSessionMarker(holder, 7);
        final Future<Connection> future = ds.getConnectionAsync();
        Assertions.assertTrue(future.cancel(true), "a queued poll must be cancellable");
        Assertions.assertTrue(future.isCancelled());
        Assertions.assertTrue(future.isDone());
        // A getter must report the cancellation
        Assertions.assertThrows(CancellationException.class, () -> future.get(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS),
            "a cancelled poll must fail its caller with a cancellation");
        // An operation that has completed remembers that, and a second
        // cancellation reports that there is nothing left to cancel
        Assertions.assertFalse(future.cancel(true), "a second cancel must report nothing cancelled");

        // The connection that comes back goes to the next borrower, untouched
        holder.close();
        // The returned connection went to idle rather than to the cancelled poll.
        Assertions.assertEquals(1, ds.getIdle());
        try (Connection c = ds.getConnection()) {
            Assertions.assertEquals(Integer.valueOf(7), sessionMarker(c), "the connection must go to the next borrower, not to the cancelled poll");
        }
        ds.close();
    }

    /**
     * Two getters on the same future share one operation, not one connection
     * each.
     */
    @Test
    void concurrentGettersShareOneConnectionAndItIsReturnedOnce() throws Exception {
        final DataSource ds = newDataSource();
        ds.getPoolProperties().setFairQueue(true);
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMinIdle(0);
        ds.getPoolProperties().setMaxActive(2);
        ds.getPoolProperties().setMaxIdle(2);
        ds.createPool();

        final ConnectionPool pool = ds.getPool();
        final long returnedBefore = pool.getReturnedCount();
        // The connection is made directly and wrapped, so both getters race on an already
        // delivered future.
        final PooledConnection pooled = pool.create(true);
        final CountDownLatch unused = new CountDownLatch(0);
        final Future<PooledConnection> queueFuture = new DeliveredFuture(pooled, unused, unused, false);
        final Future<Connection> future = pool.new ConnectionFuture(queueFuture);

        // Two threads call the same future concurrently
        final AtomicInteger served = new AtomicInteger();
        final AtomicReference<Connection> handle = new AtomicReference<>();
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        final Runnable getter = () -> {
            try {
                final Connection c = future.get(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                // Only the first handle is kept; a second distinct connection would show up in the
                // active count, not here.
                handle.compareAndSet(null, c);
                served.incrementAndGet();
            } catch (final Throwable e) {
                failure.compareAndSet(null, e);
            }
        };
        final Thread a = new Thread(getter, "getter-a");
        final Thread b = new Thread(getter, "getter-b");
        a.setDaemon(true);
        b.setDaemon(true);
        a.start();
        b.start();
        a.join(AWAIT_TIMEOUT_MS);
        b.join(AWAIT_TIMEOUT_MS);

        Assertions.assertNull(failure.get(), "both getters must be served, got " + failure.get());
        Assertions.assertEquals(2, served.get());
        // A second connection would make this 2, since each getter would have borrowed its own.
        Assertions.assertEquals(1, ds.getActive(), "one connection must be borrowed, not two");
        handle.get().close();
        // Closing the one shared handle must count as one return.
        Assertions.assertEquals(1, pool.getReturnedCount() - returnedBefore, "the shared connection must be returned once");
        Assertions.assertEquals(1, ds.getIdle());
        ds.close();
    }

}
