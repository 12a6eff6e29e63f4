package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Test;

/**
 * Pins down how
 * {@link org.apache.tomcat.jdbc.pool.interceptor.QueryTimeoutInterceptor} and
 * {@link org.apache.tomcat.jdbc.pool.interceptor.StatementCache} combine:
 * both intercept {@code prepareStatement}, and their relative position in the
 * interceptor chain decides whether a prepared statement served from the cache
 * carries the configured timeout. With the timeout interceptor listed first, a
 * cache hit gets the timeout; with the cache listed first, it comes back
 * without one, and the pool warns about that order at start.
 */
class TestQueryTimeoutWithStatementCache extends JdbcPoolBaseTest {

    /**
     * Both prepares use the same text, so the second one is a cache hit for the first.
     */
    private static final String SQL = "SELECT 42";

    /** A pool whose chain is the given interceptor entries, in order. */
    private DataSource poolWith(String... interceptors) throws SQLException {
        // Entries are joined with ';' in argument order, which is the chain order under test.
        StringBuilder chain = new StringBuilder();
        for (String interceptor : interceptors) {
            if (chain.length() > 0) {
                chain.append(';');
            }
            chain.append(interceptor);
        }
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors(chain.toString());
        // The pool is started here. A capture that must see start-up warnings has to be open
        // before this call.
        ds.createPool();
        return ds;
    }

    /**
     * Timeouts on: {@code QueryTimeoutInterceptor} sits in front of the cache,
     * so a cache hit is wrapped and the configured timeout lands on the
     * returned statement.
     */
    @Test
    void reusedStatementKeepsTheTimeoutWhenTheInterceptorIsListedFirst() throws Exception {
        DataSource ds = poolWith(QueryTimeoutInterceptor.class.getName() + "(queryTimeout=5)",
                StatementCache.class.getName() + "(prepared=true,max=5)");
        try (Connection pooled = ds.getConnection()) {
            PreparedStatement first = pooled.prepareStatement(SQL);
            // The creating call passes through the timeout interceptor, so the wrapper reports the
            // configured 5 seconds.
            assertEquals(5, first.getQueryTimeout());
            Statement physical = driverStatement(first);
            // closing the wrapper hands the statement to the cache (which
            // resets the timeout on the physical statement) instead of closing
            // it against the driver
            first.close();
            // This is read on the physical statement after close, so 0 shows the cache's reset and
            // not a fresh statement.
            assertEquals(0, physical.getQueryTimeout(),
                    "the cache must have recycled the statement with the timeout reset");

            PreparedStatement reused = pooled.prepareStatement(SQL);
            // Identity, not equality: only the very same driver statement proves a cache hit
            // rather than a new prepare.
            assertSame(physical, driverStatement(reused),
                    "the same driver statement must come back from the cache");
            assertEquals(5, reused.getQueryTimeout(),
                    "a cache hit served through an outer QueryTimeoutInterceptor must carry the configured timeout");
            reused.close();
        }
    }

    /**
     * Timeouts on: the cache sits in front of
     * {@code QueryTimeoutInterceptor} and intercepts {@code prepareStatement}
     * first. On a cache hit the call never reaches the timeout interceptor,
     * and the caller gets the statement the cache reset, with no timeout.
     */
    @Test
    void reusedStatementLosesTheTimeoutWhenTheCacheIsListedFirst() throws Exception {
        DataSource ds = poolWith(StatementCache.class.getName() + "(prepared=true,max=5)",
                QueryTimeoutInterceptor.class.getName() + "(queryTimeout=5)");
        try (Connection pooled = ds.getConnection()) {
            PreparedStatement first = pooled.prepareStatement(SQL);
            // the creating call is intercepted either way - misordering is not
            // a fault on the initial call, which is what makes it hard to
            // notice without a pair of tests
            assertEquals(5, first.getQueryTimeout(),
                    "the creating call reaches the interceptor even in this order");
            Statement physical = driverStatement(first);
            first.close();
            assertEquals(0, physical.getQueryTimeout(),
                    "the cache must have recycled the statement with the timeout reset");

            PreparedStatement reused = pooled.prepareStatement(SQL);
            assertSame(physical, driverStatement(reused),
                    "the same driver statement must come back from the cache");
            // if this ever passes with 5 instead, the cache hit no longer
            // bypasses an inner timeout interceptor and the order dependency
            // is gone
            assertEquals(0, reused.getQueryTimeout(),
                    "a cache hit served around an inner QueryTimeoutInterceptor carries no timeout - "
                            + "which is why the interceptor must be listed before the cache; if this ever "
                            + "reads the configured value instead, the order dependency has been removed "
                            + "and the notes on QueryTimeoutInterceptor and StatementCache must be "
                            + "updated along with this test");
            reused.close();
        }
    }

    /**
     * Captures everything {@link ConnectionPool} logs, for the duration of one
     * test.
     */
    private static final class PoolLogCapture implements AutoCloseable {

        /**
         * Probe message the constructor logs to check that the handler
         * receives what the pool's logger writes.
         */
        private static final String CANARY = "interceptor-order-handler-wiring-canary";

        private final Logger logger = Logger.getLogger(ConnectionPool.class.getName());
        private final Level originalLevel = logger.getLevel();
        /**
         * The list is synchronized because pool threads may log while a test reads it. snapshot
         * also locks on the list while it copies.
         */
        private final List<LogRecord> records = Collections.synchronizedList(new ArrayList<>());
        private final Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
                // nothing is buffered
            }

            @Override
            public void close() {
                // tearing down is a non-event
            }
        };

        PoolLogCapture() {
            logger.addHandler(handler);
            logger.setLevel(Level.ALL);
            // error level, so that the probe passes whatever level is in effect
            LogFactory.getLog(ConnectionPool.class).error(CANARY);

            // Handlers run on the logging thread, so if the wiring works, the probe record is
            // already in the list when this line reads it.
            boolean observed = records.stream()
                    .anyMatch(r -> CANARY.equals(r.getMessage()));
            if (!observed) {
                close();
                throw new AssertionError("the test handler must observe what this class logs");
            }
        }

        /**
         * The order warning names the statement cache configured before the
         * timeout interceptor. Only warnings count.
         */
        private static boolean isOrderWarning(LogRecord record) {
            // Levels are compared by int value, and a record without a message never matches. The
            // match is on a fragment of the warning text. If the warning is reworded, the positive
            // tests fail and the negative ones pass without checking anything.
            return record.getLevel().intValue() == Level.WARNING.intValue()
                    && record.getMessage() != null
                    && record.getMessage().contains("[StatementCache] interceptor is configured before");
        }

        void assertOrderWarningLogged() {
            assertTrue(Arrays.stream(snapshot()).anyMatch(PoolLogCapture::isOrderWarning),
                    "a chain that lists the statement cache before the timeout interceptor must be warned "
                            + "about at pool start, records: " + Arrays.toString(snapshot()));
        }

        void assertNoOrderWarningLogged() {
            // Every record is checked, so a correctly ordered chain passes only if no record at
            // all matches.
            for (LogRecord record : snapshot()) {
                assertFalse(isOrderWarning(record),
                        "a correctly ordered chain must not be warned about: " + record.getMessage());
            }
        }

        /** Stable copy - further records keep arriving from pool threads. */
        private LogRecord[] snapshot() {
            synchronized (records) {
                return records.toArray(new LogRecord[0]);
            }
        }

        @Override
        public void close() {
            logger.removeHandler(handler);
            logger.setLevel(originalLevel);
        }
    }

    @Test
    void cacheListedFirstIsWarnedAboutAtPoolStart() throws Exception {
        // The capture comes first because poolWith starts the pool, and the order warning is
        // logged at start.
        try (PoolLogCapture logs = new PoolLogCapture()) {
            poolWith(StatementCache.class.getName() + "(prepared=true,max=5)",
                    QueryTimeoutInterceptor.class.getName() + "(queryTimeout=5)");
            logs.assertOrderWarningLogged();
        }
    }

    @Test
    void timeoutListedFirstIsNotWarnedAbout() throws Exception {
        try (PoolLogCapture logs = new PoolLogCapture()) {
            poolWith(QueryTimeoutInterceptor.class.getName() + "(queryTimeout=5)",
                    StatementCache.class.getName() + "(prepared=true,max=5)");
            logs.assertNoOrderWarningLogged();
        }
    }

    /** Short interceptor names go through the same order check as full class names. */
    @Test
    void shortNamesNormalizeToTheSameOrderCheck() throws Exception {
        try (PoolLogCapture logs = new PoolLogCapture()) {
            // These are bare short names without parameters. The warning depends on order alone,
            // not on the cache being set up for prepared statements.
            poolWith("StatementCache", "QueryTimeoutInterceptor");
            logs.assertOrderWarningLogged();
        }

        try (PoolLogCapture logs = new PoolLogCapture()) {
            // The reverse order, written as short names with parameters, must stay silent.
            poolWith("QueryTimeoutInterceptor(queryTimeout=5)", "StatementCache(prepared=true)");
            logs.assertNoOrderWarningLogged();
        }
    }
}
