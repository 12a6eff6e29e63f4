package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.JdbcInterceptor;
import org.apache.tomcat.jdbc.pool.PooledConnection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The order in which the interceptors of a chain are reset, and how failures of a reset or of the
 * instantiation of an interceptor are reported and what becomes of the connection.
 */
public class TestInterceptorResetOrder extends JdbcPoolBaseTest {

    /** Reset calls recorded by the interceptors below. */
    private static final List<String> RESETS = Collections.synchronizedList(new ArrayList<>());

    @BeforeEach
    void clearResets() {
        RESETS.clear();
        // The flag is static and outlives a test, so it is lowered before each one.
        Unconstructable.fail = false;
    }

    /**
     * Joins fully qualified names with ';' in argument order, e.g. First, Second gives
     * "...TestInterceptorResetOrder$First;...TestInterceptorResetOrder$Second". The chain order is
     * the reset order the tests expect.
     */
    private DataSource pool(Class<?>... interceptors) {
        DataSource ds = newDataSource();
        // With a single connection any borrow is guaranteed to return the connection that was
        // returned before it.
        ds.getPoolProperties().setMaxActive(1);
        StringBuilder chain = new StringBuilder();
        for (Class<?> interceptor : interceptors) {
            if (chain.length() > 0) {
                chain.append(';');
            }
            chain.append(interceptor.getName());
        }
        ds.getPoolProperties().setJdbcInterceptors(chain.toString());
        return ds;
    }

    @Test
    void resetOrderOnNewConnection() throws Exception {
        DataSource ds = pool(First.class, Second.class);
        // No createPool() call; the first borrow alone must yield exactly one reset per
        // interceptor.
        ds.getConnection().close();
        assertEquals(Arrays.asList("first", "second"), RESETS);
    }

    @Test
    void resetOrderOnReusedConnection() throws Exception {
        DataSource ds = pool(First.class, Second.class);

        try (Connection first = ds.getConnection()) {
            setSessionMarker(first, 1);
        }

        // Only the resets of the second borrow are to be checked.
        RESETS.clear();

        try (Connection reused = ds.getConnection()) {
            // The pool's only connection, returned above; the marker shows the interceptor chain
            // is exercised on the same physical session.
            assertEquals(Integer.valueOf(1), sessionMarker(reused),
                    "the cached interceptor chain must be exercised on the same physical session");
            assertEquals(Arrays.asList("first", "second"), RESETS);
        }
    }

    @Test
    void resetFailureIsReportedAndTheConnectionDiscarded() throws Exception {
        // Failing sits between the two, so a reset that stops at the failure leaves only "first"
        // recorded.
        DataSource ds = pool(First.class, Failing.class, Second.class);

        SQLException e = assertThrows(SQLException.class, ds::getConnection);
        // reset() gets no checked exceptions; the cause must be the interceptor's own failure.
        assertInstanceOf(IllegalStateException.class, e.getCause());
        assertTrue(e.getMessage().contains(Failing.class.getName()), e.getMessage());

        // The broken connection must be discarded rather than returned to the pool for the next
        // getConnection() to stumble over.
        assertEquals(Arrays.asList("first"), RESETS);
        // Neither active nor idle: the connection left the pool altogether.
        assertEquals(0, ds.getPool().getActive());
        assertEquals(0, ds.getPool().getIdle());
        awaitSessions(0);
    }

    @Test
    void instantiationFailureIsReportedAndTheConnectionReturned() throws Exception {
        DataSource ds = pool(Unconstructable.class);
        // Short wait for the failing borrows below.
        ds.getPoolProperties().setMaxWait(500);
        // The pool is created while construction still succeeds; only the borrows after the flag
        // is raised fail.
        ds.createPool();

        Unconstructable.fail = true;

        // Each failed borrow must leave the connection idle in the pool.
        for (int i = 0; i < 2; i++) {
            SQLException e = assertThrows(SQLException.class, ds::getConnection);
            assertTrue(e.getMessage().contains("instantiate"), e.getMessage());
            assertEquals(0, ds.getPool().getActive());
            assertEquals(1, ds.getPool().getIdle());
        }

        // Still the one physical session, not a replacement.
        awaitSessions(1);
    }

    /** A well-behaved interceptor announcing its reset. */
    public static class First extends JdbcInterceptor {
        @Override
        public void reset(ConnectionPool parent, PooledConnection con) {
            // Calls without a pool are not borrow resets and are not recorded.
            if (parent != null) {
                RESETS.add("first");
            }
        }
    }

    /** A well-behaved interceptor announcing its reset. */
    public static class Second extends JdbcInterceptor {
        @Override
        public void reset(ConnectionPool parent, PooledConnection con) {
            if (parent != null) {
                RESETS.add("second");
            }
        }
    }

    /** An interceptor whose instantiation can be made to fail. */
    public static class Unconstructable extends JdbcInterceptor {
        /**
         * Volatile because the constructor may run on a thread other than the one that sets the
         * flag.
         */
        static volatile boolean fail;

        public Unconstructable() {
            if (fail) {
                throw new IllegalStateException();
            }
        }

        @Override
        public void reset(ConnectionPool parent, PooledConnection con) {
            // Nothing to reset.
        }
    }

    /** An interceptor whose reset fails whenever it is given a pool. */
    public static class Failing extends JdbcInterceptor {
        @Override
        public void reset(ConnectionPool parent, PooledConnection con) {
            // Throws only when given a pool, so calls without one pass.
            if (parent != null) {
                throw new IllegalStateException();
            }
        }
    }
}
