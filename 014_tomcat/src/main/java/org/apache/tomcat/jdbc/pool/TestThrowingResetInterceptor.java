package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * An interceptor throwing from the shutdown-time {@link JdbcInterceptor#reset} must neither abort
 * closing the pool nor keep the interceptors after it from being reset.
 */
class TestThrowingResetInterceptor extends JdbcPoolBaseTest {

    /**
     * Throws from the shutdown-time {@code reset()}, the one made without a connection.
     */
    public static class ThrowResetInterceptor extends JdbcInterceptor {
        @Override
        public void reset(ConnectionPool parent, PooledConnection con) {
            // Only the connection-less shutdown reset throws, so resets during borrow and return
            // behave normally.
            if (con == null) {
                throw new IllegalStateException("boom from reset(null,null)");
            }
        }
    }

    /**
     * Counts the shutdown-time {@code reset()} calls, the ones made without a connection.
     */
    public static class RecordingInterceptor extends JdbcInterceptor {
        /**
         * Static and shared across tests, so the test zeroes it before use.
         */
        static final AtomicInteger SHUTDOWN_RESETS = new AtomicInteger();

        @Override
        public void reset(ConnectionPool parent, PooledConnection con) {
            if (con == null) {
                SHUTDOWN_RESETS.incrementAndGet();
            }
        }
    }

    @Test
    void throwingShutdownResetDoesNotAbortThePoolClose() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setJdbcInterceptors(ThrowResetInterceptor.class.getName());

        // Two connections, so a throw while closing one cannot hide whether the other was closed.
        Connection first = ds.getConnection();
        Connection second = ds.getConnection();
        PooledConnection pooledFirst = first.unwrap(PooledConnection.class);
        PooledConnection pooledSecond = second.unwrap(PooledConnection.class);
        Connection physicalFirst = pooledFirst.getConnection();
        Connection physicalSecond = pooledSecond.getConnection();

        awaitSessions(2);
        first.close();
        second.close();

        // Every connection must be closed, not just those before the first throwing reset.
        ds.close();
        awaitSessions(0);

        Assertions.assertTrue(physicalFirst.isClosed(), "the physical connection must be closed despite the throwing reset");
        Assertions.assertTrue(physicalSecond.isClosed(), "the physical connection must be closed despite the throwing reset");

        // No destroyed connection keeps its interceptor chain.
        Assertions.assertNull(pooledFirst.getHandler(), "a destroyed connection must not keep a stale interceptor chain");
        Assertions.assertNull(pooledSecond.getHandler(), "a destroyed connection must not keep a stale interceptor chain");
    }

    @Test
    void throwingLinkDoesNotAbortTheShutdownResetChain() throws Exception {
        // The links after a throwing reset() must still be reset for shutdown.
        RecordingInterceptor.SHUTDOWN_RESETS.set(0);

        DataSource ds = newDataSource();
        ds.getPoolProperties().setInitialSize(0);
        // The thrower first, so the recorder behind it is only reached if the chain continues.
        ds.getPoolProperties().setJdbcInterceptors(
                ThrowResetInterceptor.class.getName() + ";" + RecordingInterceptor.class.getName());

        Connection con = ds.getConnection();
        Connection physical = con.unwrap(PooledConnection.class).getConnection();
        con.close();
        ds.close();

        // At least one: the test only needs the recorder behind the thrower to be reached, not a
        // count of shutdown resets.
        Assertions.assertTrue(RecordingInterceptor.SHUTDOWN_RESETS.get() >= 1,
                "interceptors after a throwing link must still be reset for shutdown");
        awaitSessions(0);
        Assertions.assertTrue(physical.isClosed(), "the physical connection must be closed despite the throwing reset");
    }
}
