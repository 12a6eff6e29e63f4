package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * An interceptor throwing from {@link JdbcInterceptor#disconnected} must neither keep the physical
 * connection from being closed nor keep the interceptors after it from receiving disconnected().
 */
class TestThrowingDisconnectedInterceptor extends JdbcPoolBaseTest {

    /** Counts the {@code disconnected()} calls it receives. */
    public static class RecordingInterceptor extends JdbcInterceptor {
        /**
         * Static because the pool creates interceptors from their class names. It is shared across
         * tests, so each test resets it first.
         */
        static final AtomicInteger DISCONNECTED_CALLS = new AtomicInteger();

        @Override
        public void reset(ConnectionPool parent, PooledConnection con) {
            // Nothing to do, it is the disconnected() hook that is exercised here.
        }

        @Override
        public void disconnected(ConnectionPool parent, PooledConnection con, boolean finalizing) {
            DISCONNECTED_CALLS.incrementAndGet();
        }
    }

    @Test
    void throwingDisconnectedInterceptorDoesNotLeakPhysicalConnections() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setJdbcInterceptors(BoomInterceptor.class.getName());

        Connection first = ds.getConnection();
        Connection second = ds.getConnection();
        // The H2 connections are captured while borrowed, so the test can check them directly
        // after the pool is closed.
        Connection physicalFirst = first.unwrap(PooledConnection.class).getConnection();
        Connection physicalSecond = second.unwrap(PooledConnection.class).getConnection();

        awaitSessions(2);
        // Return both connections, then close the pool, so disconnected() runs while the pool is
        // shutting down.
        first.close();
        second.close();
        ds.close();

        // A leak is visible in the physical connection itself.
        awaitSessions(0);
        Assertions.assertTrue(physicalFirst.isClosed(), "the physical connection must be closed despite the throwing hook");
        Assertions.assertTrue(physicalSecond.isClosed(), "the physical connection must be closed despite the throwing hook");
    }

    @Test
    void throwingLinkDoesNotAbortTheDisconnectedChain() throws Exception {
        // Not just the physical connection: the links after the throwing one must still get
        // disconnected().
        RecordingInterceptor.DISCONNECTED_CALLS.set(0);

        DataSource ds = newDataSource();
        ds.getPoolProperties().setInitialSize(0);
        // The thrower first, so the recorder behind it is only reached if the chain continues.
        ds.getPoolProperties().setJdbcInterceptors(
                BoomInterceptor.class.getName() + ";" + RecordingInterceptor.class.getName());

        Connection con = ds.getConnection();
        Connection physical = con.unwrap(PooledConnection.class).getConnection();
        con.close();
        ds.close();

        // Exactly 1: one connection was closed, so the recorder gets one call.
        Assertions.assertEquals(1, RecordingInterceptor.DISCONNECTED_CALLS.get(),
                "interceptors after a throwing link must still receive disconnected()");
        awaitSessions(0);
        Assertions.assertTrue(physical.isClosed(), "the physical connection must be closed despite the throwing link");
    }
}
