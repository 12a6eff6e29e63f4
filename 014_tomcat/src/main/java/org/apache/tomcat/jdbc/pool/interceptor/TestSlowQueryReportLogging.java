/*
 * Tests that the SlowQueryReport interceptors, configured through the pool's interceptor string,
 * still log slow-query and failed-query warnings when maxQueries=0 leaves the per-pool statistics
 * empty, and log none when logSlow and logFailed are false. Each test names its pool with
 * System.nanoTime so statistics looked up by pool name are not shared with another test. It opens
 * a PoolLogCapture before borrowing the connection, then runs a query slowed by a database alias
 * bound to Thread.sleep or one against a missing table. Finally it checks the captured records,
 * the notifications and getPoolStats for that name.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Test;

/**
 * Checks that {@link SlowQueryReport} and {@link SlowQueryReportJmx} still
 * warn about slow and failed queries when {@code maxQueries=0} disables the
 * query statistics store, and stay silent when the log flags are off.
 */
class TestSlowQueryReportLogging extends JdbcPoolBaseTest {

    /**
     * Sleep every slow query performs, so it always takes at least 60 ms; with threshold=0 that is
     * enough to count as slow.
     */
    private static final long SLOW_WAIT_MILLIS = 60L;

    /**
     * Registers SLOW_SLEEP through the admin connection before building the SQL; IF NOT EXISTS
     * lets every test call this again. The marker becomes part of the SQL text, e.g. marker 1
     * gives "SELECT 1 FROM SYSTEM_RANGE(1,1) WHERE SLOW_SLEEP(60) IS NULL", and "SELECT 1 FROM" is
     * what the log assertion then searches for.
     */
    private String slowSql(int marker) throws SQLException {
        try (Connection admin = adminConnection(); Statement st = admin.createStatement()) {
            st.execute("CREATE ALIAS IF NOT EXISTS SLOW_SLEEP FOR \"java.lang.Thread.sleep(long)\"");
        }
        return "SELECT " + marker + " FROM SYSTEM_RANGE(1,1) WHERE SLOW_SLEEP(" + SLOW_WAIT_MILLIS + ") IS NULL";
    }

    /**
     * A query against a table that does not exist, so it fails at once.
     */
    private String failingSql() {
        // The _NO_SUCH_TABLE suffix is also the fragment the failed-query assertions look for in
        // the warning.
        return "SELECT * FROM " + uniqueTable() + "_NO_SUCH_TABLE";
    }

    /**
     * An SQLException from creating or closing the statement is wrapped in AssertionError, so the
     * helper declares no checked exception and such a failure still fails the test.
     */
    private static void assertFails(Connection con, String sql) {
        try {
            try (Statement st = con.createStatement()) {
                assertThrows(SQLException.class, () -> st.execute(sql), "executing [" + sql + "] must fail");
            }
        } catch (SQLException x) {
            throw new AssertionError(x);
        }
    }

    @Test
    void slowQueryIsWarnedAboutWhenTheStatisticsStoreIsDisabled() throws Exception {
        String poolName = "SlowLogStoreOff-" + System.nanoTime();
        DataSource ds = newDataSource();
        ds.setName(poolName);
        ds.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReport" +
                "(maxQueries=0,threshold=0,logSlow=true)");
        // The pool opens no connections when it starts, only the one the test borrows.
        ds.getPoolProperties().setInitialSize(0);
        // Resources close in reverse order, so the statement and connection close while the
        // capture is still attached, and the capture is attached before getConnection creates the
        // pool.
        try (PoolLogCapture logs = new PoolLogCapture(); Connection con = ds.getConnection();
                Statement st = con.createStatement()) {
            st.execute(slowSql(1));

            logs.assertSlowQueryWarned("SELECT 1 FROM");

            // The warning above was logged even though nothing was booked under this pool name.
            assertTrue(SlowQueryReport.getPoolStats(poolName).isEmpty(),
                    "maxQueries=0 must keep the statistics map empty");
        }
    }

    @Test
    void failedQueryIsWarnedAboutWhenTheStatisticsStoreIsDisabled() throws Exception {
        String poolName = "FailedLogStoreOff-" + System.nanoTime();
        DataSource ds = newDataSource();
        ds.setName(poolName);
        ds.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReport" +
                "(maxQueries=0,logFailed=true)");
        ds.getPoolProperties().setInitialSize(0);
        try (PoolLogCapture logs = new PoolLogCapture(); Connection con = ds.getConnection()) {
            // The query fails at once; with logFailed=true and no store, the warning must still
            // appear.
            assertFails(con, failingSql());

            logs.assertFailedQueryWarned("NO_SUCH_TABLE");

            assertTrue(SlowQueryReport.getPoolStats(poolName).isEmpty(),
                    "maxQueries=0 must keep the statistics map empty");
        }
    }

    @Test
    void storeDisabledPoolStillLogsAndNotifiesTogether() throws Exception {
        String poolName = "StoreOffChannels-" + System.nanoTime();
        DataSource ds = newDataSource();
        ds.setName(poolName);
        // With notifyPool=false the test listens on the interceptor instance itself rather than
        // through the pool.
        ds.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReportJmx" +
                "(notifyPool=false,maxQueries=0,threshold=0,logSlow=true)");
        ds.getPoolProperties().setInitialSize(0);

        // A thread-safe list, so the listener can add to it while the assertion streams it.
        List<Notification> received = new CopyOnWriteArrayList<>();
        NotificationListener listener = (notification, handback) -> received.add(notification);

        try (PoolLogCapture logs = new PoolLogCapture(); Connection con = ds.getConnection();
                Statement st = con.createStatement()) {
            // The listener must be registered on the instance in this connection's chain before
            // the query runs, or the notification would be missed.
            SlowQueryReportJmx report = interceptorOf(con, SlowQueryReportJmx.class);
            assertNotNull(report, "the chain must hold the configured SlowQueryReportJmx instance");
            report.addNotificationListener(listener, null, null);

            st.execute(slowSql(2));

            // The notification must have the type "SLOW QUERY" and carry the SQL text in its
            // message; the log check follows so both channels fire for one query.
            assertTrue(received.stream().anyMatch(n ->
                    "SLOW QUERY".equals(n.getType()) && n.getMessage() != null && n.getMessage().contains("SELECT 2 FROM")),
                    "the slow query must notify through the name's broadcaster, received: " + received);

            logs.assertSlowQueryWarned("SELECT 2 FROM");
        }
    }

    @Test
    void storeDisabledAndLoggingDisabledLogsNothing() throws Exception {
        String poolName = "StoreOffLogOff-" + System.nanoTime();
        DataSource ds = newDataSource();
        ds.setName(poolName);
        ds.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReport" +
                "(maxQueries=0,threshold=0,logSlow=false,logFailed=false)");
        ds.getPoolProperties().setInitialSize(0);
        try (PoolLogCapture logs = new PoolLogCapture(); Connection con = ds.getConnection();
                Statement st = con.createStatement()) {
            // Both a slow and a failing query run, so both disabled flags are exercised in one
            // test.
            st.execute(slowSql(4));
            assertFails(con, failingSql());

            logs.assertNoQueryReportWarnings();
        }
    }

    @Test
    void storeEnabledBookingAndLoggingAreUnchanged() throws Exception {
        String poolName = "StoreOn-" + System.nanoTime();
        DataSource ds = newDataSource();
        ds.setName(poolName);
        // with the store available, a query booked in the map keeps being
        // logged together with it
        ds.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReport" +
                "(maxQueries=10,threshold=0,logSlow=true,logFailed=true)");
        ds.getPoolProperties().setInitialSize(0);
        // Built once so the same string is both executed and used as the statistics key below.
        String slow = slowSql(3);
        try (PoolLogCapture logs = new PoolLogCapture(); Connection con = ds.getConnection();
                Statement st = con.createStatement()) {
            st.execute(slow);
            assertFails(con, failingSql());

            logs.assertSlowQueryWarned("SELECT 3 FROM");
            logs.assertFailedQueryWarned("NO_SUCH_TABLE");

            // The statistics map is keyed by the exact SQL text.
            SlowQueryReport.QueryStats slowStats =
                    SlowQueryReport.getPoolStats(poolName).get(slow);
            assertNotNull(slowStats, "the slow query must be booked in the store");
            // At least one, not exactly one, since only the count for this query's key is checked.
            assertTrue(slowStats.getNrOfInvocations() >= 1, "the slow invocation must be counted");
        }
    }

    /** Captures what SlowQueryReport logs through java.util.logging. */
    private static final class PoolLogCapture implements AutoCloseable {

        /**
         * Logged once at error level to prove the handler receives what the JULI log for
         * SlowQueryReport writes.
         */
        private static final String CANARY = "slow-query-logging-handler-wiring-canary";

        /**
         * The JDK logger named after SlowQueryReport's fully qualified class name; the
         * constructor's canary check verifies that JULI output reaches it.
         */
        private final Logger logger = Logger.getLogger(SlowQueryReport.class.getName());
        /**
         * Saved before the constructor sets ALL; may be null, meaning inherited, and close puts it
         * back.
         */
        private final Level originalLevel = logger.getLevel();
        /**
         * Synchronized because the handler may publish from any thread that logs; snapshot copies
         * it under the same lock.
         */
        private final List<LogRecord> records = Collections.synchronizedList(new ArrayList<>());
        private final Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
                // nothing to flush
            }

            @Override
            public void close() {
                // nothing to close
            }
        };

        /**
         * Level ALL lets warnings through whatever level is configured. If the canary is not seen,
         * close detaches the handler before throwing, because try-with-resources never receives
         * this object to close it.
         */
        PoolLogCapture() {
            logger.addHandler(handler);
            logger.setLevel(Level.ALL);
            // make sure the handler actually sees what LogFactory logs for this class
            LogFactory.getLog(SlowQueryReport.class).error(CANARY);
            if (records.stream().noneMatch(r -> CANARY.equals(r.getMessage()))) {
                close();
                throw new AssertionError("the test handler must observe what this class logs");
            }
        }

        /**
         * Matches only records at exactly WARNING whose message holds the marker and ends like a
         * report, e.g. "Slow Query Report SQL=SELECT 1 FROM ...; time=61 ms;" passes, while a
         * WARNING with another text does not.
         */
        private static boolean isQueryReportWarning(LogRecord record, String marker) {
            String message = record.getMessage();
            return record.getLevel().intValue() == Level.WARNING.intValue() &&
                    message != null && message.contains(marker) &&
                    message.contains("; time=") && message.endsWith(" ms;");
        }

        /**
         * The failure message includes every captured record, so a wrong format is visible.
         */
        void assertSlowQueryWarned(String sqlFragment) {
            assertTrue(Arrays.stream(snapshot()).anyMatch(r ->
                    isQueryReportWarning(r, "Slow Query Report SQL=") && r.getMessage().contains(sqlFragment)),
                    "a slow query must be warned about in the log even when the statistics store is disabled" +
                            ", records: " + Arrays.toString(snapshot()));
        }

        void assertFailedQueryWarned(String sqlFragment) {
            assertTrue(Arrays.stream(snapshot()).anyMatch(r ->
                    isQueryReportWarning(r, "Failed Query Report SQL=") && r.getMessage().contains(sqlFragment)),
                    "a failed query must be warned about in the log even when the statistics store is disabled" +
                            ", records: " + Arrays.toString(snapshot()));
        }

        void assertNoQueryReportWarnings() {
            // Comparing with an empty array makes a failure print the offending warnings.
            assertArrayEquals(new LogRecord[0], Arrays.stream(snapshot()).filter(r ->
                    isQueryReportWarning(r, "Slow Query Report SQL=") ||
                    isQueryReportWarning(r, "Failed Query Report SQL=")).toArray(LogRecord[]::new),
                    "no query must be warned about while the log flags are off");
        }

        /**
         * Copies under the list's lock so records published later cannot change what is being
         * streamed.
         */
        private LogRecord[] snapshot() {
            synchronized (records) {
                return records.toArray(new LogRecord[0]);
            }
        }

        @Override
        public void close() {
            // Detaches the handler and restores the level, so later tests see the logger as it
            // was.
            logger.removeHandler(handler);
            logger.setLevel(originalLevel);
        }
    }
}
