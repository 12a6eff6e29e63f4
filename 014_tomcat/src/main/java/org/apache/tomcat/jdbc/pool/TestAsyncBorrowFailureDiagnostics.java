package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * What the caller of an asynchronous borrow is told when the borrow fails or is
 * cancelled, and what the pool logs about it.
 */
class TestAsyncBorrowFailureDiagnostics extends JdbcPoolBaseTest {

    /**
     * A queue future that has already delivered the given connection and never
     * blocks.
     */
    private static final class DeliveredFuture implements Future<PooledConnection> {

        private final PooledConnection pooled;

        DeliveredFuture(PooledConnection pooled) {
            this.pooled = pooled;
        }

        /**
         * Already completed, so by the Future contract cancel() cannot succeed and reports false.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public PooledConnection get() throws InterruptedException, ExecutionException {
            return pooled;
        }

        /**
         * Ignores the timeout because the result is already there.
         */
        @Override
        public PooledConnection get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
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
     * A queue wait that produces no connection: once cancelled, it reports only
     * the cancellation.
     */
    private static final class ClosedQueueWait implements Future<PooledConnection> {

        /**
         * cancel() and get() may run on different threads, the test's and the cleanup's, so the
         * flag must be visible across them.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean(false);

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Records the cancellation but reports false, as a wait that could not be cancelled.
            // The ConnectionFuture's own cancel() is still expected to return true.
            cancelled.set(true);
            return false;
        }

        @Override
        public PooledConnection get() throws InterruptedException, ExecutionException {
            failAsCancelled();
            return null;
        }

        @Override
        public PooledConnection get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
            failAsCancelled();
            return null;
        }

        private void failAsCancelled() {
            // Guards against a get() before the cancellation.
            if (!cancelled.get()) {
                throw new AssertionError("this mock only serves a cancelled wait");
            }
            // After cancellation every get() throws CancellationException, so whoever reads this
            // wait receives no connection.
            throw new CancellationException();
        }

        @Override
        public boolean isCancelled() {
            return cancelled.get();
        }

        @Override
        public boolean isDone() {
            // A cancelled future counts as done. Before cancel() this wait never completes.
            return cancelled.get();
        }
    }

    /**
     * A handler that sees what the pool logs. The handler is attached for the
     * test only, and verifies at setup that it does observe records logged for
     * the class under test.
     */
    private static final class PoolLogCapture implements AutoCloseable {

        /**
         * The message of the probe record emitted by {@link #PoolLogCapture()}
         * itself, distinct from anything a test does. Seeing it back proves that
         * the handler is attached where the pool's records arrive.
         */
        private static final String CANARY = "connectionpool-handler-wiring-canary";

        /**
         * Must be the logger that the pool's log facade writes ConnectionPool records to. The
         * canary check in the constructor proves that it is.
         */
        private final Logger logger = Logger.getLogger(ConnectionPool.class.getName());
        /**
         * Read before setLevel(ALL) so that close() can restore it. Null means the level was
         * inherited, and setting null again restores that inheritance.
         */
        private final Level originalLevel = logger.getLevel();
        /**
         * Pool threads may publish records while the test reads them, hence the synchronized list.
         */
        private final List<LogRecord> records = Collections.synchronizedList(new ArrayList<>());

        private final Handler handler = new Handler() {

            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
                // Nothing is buffered.
            }

            @Override
            public void close() {
                // Nothing to release.
            }
        };

        PoolLogCapture() {
            // The handler must be attached before the canary is logged, or the check below could
            // never pass.
            logger.addHandler(handler);
            // ALL lets through records that the inherited level would otherwise drop before they
            // reach the handler.
            logger.setLevel(Level.ALL);
            // A capture that never sees a record would let every check pass, so verify
            // that a record logged through the pool's log facade reaches this handler.
            LogFactory.getLog(ConnectionPool.class).error(CANARY);
            if (records.stream().noneMatch(r -> CANARY.equals(r.getMessage()))) {
                // A constructor that throws never reaches the try-with-resources close(), so the
                // handler and level are undone here.
                close();
                throw new AssertionError("the test handler must observe what this class logs");
            }
        }

        /**
         * Fails if a record at SEVERE level or above reports that a
         * ConnectionFuture could not be cancelled.
         */
        void assertNoCancelErrorLogged() {
            LogRecord[] snapshot;
            // Copying under the list's own lock keeps records added meanwhile from disturbing the
            // loop.
            synchronized (records) {
                snapshot = records.toArray(new LogRecord[0]);
            }
            for (LogRecord record : snapshot) {
                // Comparing intValue() makes any level at or above SEVERE match. A record's
                // message may be null, hence the guard, and it is the raw message before parameter
                // formatting.
                Assertions.assertFalse(record.getLevel().intValue() >= Level.SEVERE.intValue()
                        && record.getMessage() != null && record.getMessage().contains("Unable to cancel ConnectionFuture"),
                        "a cancellation cleanup that completed must not be logged as an error: " +
                        record.getMessage() + " " + record.getThrown());
            }
        }

        @Override
        public void close() {
            // Runs on every exit from the try-with-resources block, so a failing test still leaves
            // the logger as it found it.
            logger.removeHandler(handler);
            logger.setLevel(originalLevel);
        }
    }

    /**
     * Release the connection a queue future has delivered before the
     * ConnectionFuture claims it. The caller must be told that the borrow failed,
     * not handed an empty {@link ExecutionException}.
     */
    @Test
    void aConnectionReleasedUnderTheAsyncBorrowFailsWithADescriptiveCause() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setFairQueue(true);
        // initialSize and minIdle 0 keep the pool empty, so the idle and active checks below see
        // only this test's connection.
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMinIdle(0);
        ds.getPoolProperties().setMaxActive(2);
        ds.getPoolProperties().setMaxIdle(2);
        ds.createPool();
        ConnectionPool pool = ds.getPool();
        // Taken before create(), so the final check proves that neither the creation nor the
        // failed hand-off counted as a borrow.
        long borrowedBefore = pool.getBorrowedCount();

        // Created directly rather than borrowed. The DeliveredFuture then hands it over as if the
        // queue had.
        PooledConnection pooled = pool.create(true);
        // ConnectionFuture is an inner class of ConnectionPool, so it is bound to this pool
        // instance.
        Future<Connection> future = pool.new ConnectionFuture(new DeliveredFuture(pooled));

        // The caller's connection goes away the instant it seemed to belong to it.
        pool.release(pooled);

        // The 15 s bound turns a hang into a failure. The DeliveredFuture never blocks, so any
        // wait would come from the ConnectionFuture.
        ExecutionException failure = Assertions.assertThrows(ExecutionException.class,
                () -> future.get(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS),
                "a borrow whose connection went away must fail its caller");
        Throwable cause = failure.getCause();
        Assertions.assertNotNull(cause,
                "the caller must be told what happened, not handed an empty ExecutionException: " + failure);
        Assertions.assertInstanceOf(SQLException.class, cause,
                "a failed borrow must be reported as a SQL failure");
        String message = cause.getMessage();
        Assertions.assertNotNull(message, "the failure must carry a message");
        Assertions.assertTrue(message.contains("released"),
                "the failure must say that the connection was released, got: " + message);

        // The failure must stay the answer, not evaporate after the first report.
        ExecutionException again = Assertions.assertThrows(ExecutionException.class,
                () -> future.get(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS),
                "a later get() must keep reporting the failure");
        // The cause is published once and reused by every later get(), not rebuilt each time.
        Assertions.assertSame(cause, again.getCause(),
                "the same published cause must be reported, not an empty one");
        ExecutionException untimed = Assertions.assertThrows(ExecutionException.class,
                () -> future.get(), "the untimed get() must report the failure too, not hang");
        Assertions.assertSame(cause, untimed.getCause(),
                "the untimed get() must report the same cause");

        // A hand-off that was never set up must not look as if it had happened.
        Assertions.assertFalse(future.isCancelled());
        Assertions.assertTrue(future.isDone());
        Assertions.assertEquals(borrowedBefore, pool.getBorrowedCount(),
                "a hand-off that was never set up must not count as a borrow");
        // Released, not returned: afterwards the connection is neither idle nor active.
        Assertions.assertEquals(0, ds.getIdle(),
                "the released connection must not have been put back in the queue");
        Assertions.assertEquals(0, ds.getActive());

        ds.close();
        awaitSessions(0);
    }

    /**
     * Cancel a borrow whose connection has been delivered but not claimed, and
     * let the cancellation's cleanup return that connection. The caller must be
     * told about the cancellation, and nothing may be logged as an error.
     */
    @Test
    void aSuccessfulCancellationDoesNotLogAnError() throws Exception {
        try (PoolLogCapture logs = new PoolLogCapture()) {
            DataSource ds = newDataSource();
            ds.getPoolProperties().setFairQueue(true);
            ds.getPoolProperties().setInitialSize(0);
            ds.getPoolProperties().setMinIdle(0);
            ds.getPoolProperties().setMaxActive(2);
            ds.getPoolProperties().setMaxIdle(2);
            ds.createPool();
            ConnectionPool pool = ds.getPool();
            // Baseline, so the checks below count only the cleanup's return.
            long returnedBefore = pool.getReturnedCount();

            PooledConnection pooled = pool.create(true);
            Future<Connection> future = pool.new ConnectionFuture(new DeliveredFuture(pooled));

            // The hand-over is complete, but nobody has claimed the result yet --
            // the window in which a cancellation may reclaim the connection.
            Assertions.assertTrue(future.cancel(true),
                    "a delivered poll nobody claimed must be cancellable");
            // The cleanup returns the connection asynchronously. Wait for exactly one return
            // before checking that it did not happen twice.
            awaitUntil(() -> pool.getReturnedCount() - returnedBefore == 1L);
            // Give a late cleanup time to act again.
            sleep(200L);

            // The cleanup ran to its end -- the connection has been returned.
            Assertions.assertEquals(1L, pool.getReturnedCount() - returnedBefore,
                    "the cleanup must have returned the connection once");
            // maxIdle 2 leaves room, so the returned connection lands in the idle queue.
            Assertions.assertEquals(1, ds.getIdle(), "the reclaimed connection must be idle again");

            // The caller is told about the cancellation ...
            Assertions.assertTrue(future.isCancelled());
            // The cancelled future must throw and never hand over the connection the cleanup
            // already returned.
            Assertions.assertThrows(CancellationException.class,
                    () -> future.get(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS),
                    "a completed cancellation must be reported as a cancellation");

            // ... and the pool's error log stays quiet about an ordinary cancellation.
            logs.assertNoCancelErrorLogged();

            // The reclaimed connection is accounted for and usable.
            try (Connection c = ds.getConnection()) {
                // An active count of 1 after this borrow shows the reclaimed connection can be
                // handed out again.
                Assertions.assertEquals(1, ds.getActive());
            }

            ds.close();
        }
    }

    /**
     * Cancel a borrow whose queue wait produces no connection. The cleanup has
     * nothing to return, and that uneventful outcome must not be logged as an
     * error.
     */
    @Test
    void aCleanupThatFindsTheQueueWaitCancelledDoesNotLogAnError() throws Exception {
        try (PoolLogCapture logs = new PoolLogCapture()) {
            DataSource ds = newDataSource();
            ds.getPoolProperties().setFairQueue(true);
            ds.getPoolProperties().setInitialSize(0);
            ds.getPoolProperties().setMinIdle(0);
            ds.getPoolProperties().setMaxActive(2);
            ds.getPoolProperties().setMaxIdle(2);
            ds.createPool();
            ConnectionPool pool = ds.getPool();
            long returnedBefore = pool.getReturnedCount();

            // A borrow whose queue wait yields no connection.
            Future<Connection> future = pool.new ConnectionFuture(new ClosedQueueWait());

            // True even though ClosedQueueWait.cancel() returns false, because the
            // ConnectionFuture reports its own cancellation.
            Assertions.assertTrue(future.cancel(true),
                    "the cleanup arms even when the queue future was lost");
            // Give the cleanup time to act.
            sleep(200L);

            // The cleanup's get() threw CancellationException, so no connection reached the pool.
            Assertions.assertEquals(0L, pool.getReturnedCount() - returnedBefore,
                    "a wait that produced nothing has no connection to return");
            Assertions.assertEquals(0, ds.getIdle());
            Assertions.assertEquals(0, ds.getActive());

            Assertions.assertTrue(future.isCancelled());
            Assertions.assertTrue(future.isDone());
            Assertions.assertThrows(CancellationException.class,
                    () -> future.get(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS),
                    "the caller is told about the cancellation");

            logs.assertNoCancelErrorLogged();

            ds.close();
        }
    }
}
