package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The pool's borrowed, returned and created counters: every borrow counts once,
 * however its connection was obtained, and connections nobody borrowed do not
 * count as borrows.
 */
class TestBorrowReturnStatistics extends JdbcPoolBaseTest {

    /**
     * A connection newly created for a borrower counts as a borrow exactly as one
     * received ready from the queue does.
     */
    @Test
    void aBorrowServedByANewConnectionCountsAsABorrow() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMinIdle(0);
        // maxActive 1 forces every borrow onto one physical connection, so the created count stays
        // at 1 throughout.
        ds.getPoolProperties().setMaxActive(1);
        ds.createPool();
        ConnectionPool pool = ds.getPool();

        Assertions.assertEquals(0L, pool.getBorrowedCount());
        Assertions.assertEquals(0L, pool.getReturnedCount());
        Assertions.assertEquals(0L, pool.getCreatedCount());

        // The queue is empty: this borrow makes the pool create a connection for it.
        Connection created = ds.getConnection();
        // Creation and borrow are counted separately for the same connection: created 1, borrowed
        // 1.
        Assertions.assertEquals(1L, pool.getBorrowedCount(),
                "a borrower that received a freshly created connection must count as a borrow, " +
                "the same way one that received an idle connection does");
        Assertions.assertEquals(1L, pool.getCreatedCount(),
                "the physical creation itself must still count as one creation");

        created.close();
        Assertions.assertEquals(1L, pool.getReturnedCount());

        // The other route, for contrast: the same borrow now finds the connection in
        // the queue instead of creating it.
        Connection reused = ds.getConnection();
        Assertions.assertEquals(2L, pool.getBorrowedCount());
        Assertions.assertEquals(1L, pool.getCreatedCount(),
                "reusing the idle connection must not create anything");
        reused.close();

        // Two borrows and two returns; the counts must match.
        Assertions.assertEquals(2L, pool.getReturnedCount(),
                "once every connection has been returned, the returned count must equal " +
                "the borrowed count");

        // The data source is never closed here, so its one idle connection keeps one session open.
        awaitSessions(1);
    }

    /**
     * Connections the pool creates at start-up before anybody borrows them are no
     * borrows, so they must not be counted as such.
     */
    @Test
    void preCreatedConnectionsAreNotBorrows() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setInitialSize(2);
        ds.createPool();
        ConnectionPool pool = ds.getPool();

        Assertions.assertEquals(2L, pool.getCreatedCount(),
                "the initial connections are physically created");
        // initialSize 2 gives created 2 but borrowed 0.
        Assertions.assertEquals(0L, pool.getBorrowedCount(),
                "the pool pre-creating its initialSize connections hands them to no "
                + "borrower, so none of them is a borrow");
    }

    /**
     * The same contract for asynchronous borrows, checked on both paths: a poll
     * that finds an idle connection, and a poll that has to wait for a connection
     * to be returned.
     */
    @Test
    void anAsyncBorrowCountsAsABorrowOnEitherPath() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setFairQueue(true);
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMinIdle(0);
        ds.getPoolProperties().setMaxActive(1);
        ds.createPool();
        ConnectionPool pool = ds.getPool();

        // A synchronous borrow puts the connection in place.
        ds.getConnection().close();
        // Borrow 1. The single connection is now idle.
        Assertions.assertEquals(1L, pool.getBorrowedCount());

        // A poll that takes the connection from the queue.
        Future<Connection> ready = ds.getConnectionAsync();
        // Borrow 2, counted by getConnectionAsync() itself before any get(), because the idle
        // connection is taken at once.
        Assertions.assertEquals(2L, pool.getBorrowedCount(),
                "an async borrow that takes an idle connection is one borrow");
        ready.get(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS).close();
        Assertions.assertEquals(2L, pool.getReturnedCount());

        // The pool is now exhausted, and a poll has to wait for a connection to be
        // returned.
        Connection holder = ds.getConnection();
        Future<Connection> queued = ds.getConnectionAsync();
        // Must still be pending, or the waiting path would not be exercised.
        Assertions.assertFalse(queued.isDone(), "the poll must wait for a connection the pool cannot spare");

        // Returning the holder's connection is what serves the waiting poll, which becomes borrow
        // 4.
        holder.close();
        try (Connection served = queued.get(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            // The connection is counted once the borrower holds it.
            Assertions.assertEquals(4L, pool.getBorrowedCount(),
                    "the connection the queue handed to the waiting poll is one borrow, counted " +
                    "once it is set up for the borrower that retrieves it");
        }

        Assertions.assertEquals(4L, pool.getReturnedCount(),
                "once every connection has been returned, the returned count must equal " +
                "the borrowed count");
        // Four borrows and four returns, all on one physical connection.
        Assertions.assertEquals(1L, pool.getCreatedCount(),
                "every borrow here rode the same single physical connection");

        awaitSessions(1);
    }
}
