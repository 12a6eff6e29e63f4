/*
 * Tests that a SlowQueryReport whose queries field was cleared by reset(null, null) still logs a
 * slow query on its still-open connection, and that SlowQueryReportJmx also still sends its SLOW
 * QUERY notification. Each test borrows a connection, takes the interceptor instance from its
 * chain, releases its statistics, then runs a query slowed by a database alias bound to
 * Thread.sleep. A PoolLogCapture attached before the connection collects what the JDK logger named
 * after SlowQueryReport receives, verified by a canary at construction, and restores the logger on
 * close.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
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
 * Checks that an interceptor instance whose statistics reference was taken
 * away by {@code reset(null, null)} still warns about slow queries in the
 * log and, for {@link SlowQueryReportJmx}, still sends its notifications.
 */
class TestSlowQueryReportSlowLogAfterChainRelease extends JdbcPoolBaseTest {

    /**
     * Every slow query sleeps at least this long, which exceeds threshold=0.
     */
    private static final long SLOW_WAIT_MILLIS = 60;

    /**
     * Registers SLOW_SLEEP through the admin connection; IF NOT EXISTS makes repeated calls
     * harmless. Marker 2 gives "SELECT 2 FROM SYSTEM_RANGE(1,1) WHERE SLOW_SLEEP(60) IS NULL",
     * whose "SELECT 2 FROM" the assertions search for.
     */
    private String slowSql(int marker) throws SQLException {
        try (Connection admin = adminConnection(); Statement st = admin.createStatement()) {
            st.execute("CREATE ALIAS IF NOT EXISTS SLOW_SLEEP FOR \"java.lang.Thread.sleep(long)\"");
        }
        return "SELECT " + marker + " FROM SYSTEM_RANGE(1,1) WHERE SLOW_SLEEP(" + SLOW_WAIT_MILLIS + ") IS NULL";
    }

    /**
     * Calls reset with a null parent and connection, then reads the package-visible queries field
     * to prove the precondition before any query runs.
     */
    private static void releaseStatisticsOf(SlowQueryReport report) {
        report.reset(null, null);
        assertNull(report.queries, "the chain release must have taken the statistics reference away from this" +
                " interceptor instance");
    }

    @Test
    void slowQueryIsWarnedAboutWhenTheStatisticsCannotBeResolved() throws Exception {
        String poolName = "SlowLogNoStats-" + System.nanoTime();
        DataSource ds = newDataSource();
        ds.setName(poolName);
        // maxQueries is left at its default, so the statistics exist until the test releases them.
        ds.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReport" +
                "(logSlow=true,threshold=0)");
        ds.getPoolProperties().setInitialSize(0);
        try (PoolLogCapture logs = new PoolLogCapture(); Connection con = ds.getConnection();
                Statement st = con.createStatement()) {
            SlowQueryReport report = interceptorOf(con, SlowQueryReport.class);
            assertNotNull(report, "the chain must hold the configured SlowQueryReport instance");

            // Released after borrowing and before executing, so the slow query runs while queries
            // is null.
            releaseStatisticsOf(report);

            st.execute(slowSql(1));

            logs.assertSlowQueryWarned("SELECT 1 FROM");
        }
    }

    @Test
    void slowQueryWarnsAndNotifiesTogetherWhenTheStatisticsCannotBeResolved() throws Exception {
        String poolName = "SlowLogChannels-" + System.nanoTime();
        DataSource ds = newDataSource();
        ds.setName(poolName);
        ds.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReportJmx" +
                "(notifyPool=false,threshold=0,logSlow=true)");
        ds.getPoolProperties().setInitialSize(0);

        List<Notification> received = new CopyOnWriteArrayList<>();
        NotificationListener listener = (notification, handback) -> received.add(notification);

        try (PoolLogCapture logs = new PoolLogCapture(); Connection con = ds.getConnection();
                Statement st = con.createStatement()) {
            SlowQueryReportJmx report = interceptorOf(con, SlowQueryReportJmx.class);
            assertNotNull(report, "the chain must hold the configured SlowQueryReportJmx instance");
            // The listener is registered before the release, and the test expects it to still be
            // served afterwards.
            report.addNotificationListener(listener, null, null);

            releaseStatisticsOf(report);

            st.execute(slowSql(2));

            // Requires type "SLOW QUERY" with the SQL in the message, then checks the log for the
            // same query.
            assertTrue(received.stream().anyMatch(n ->
                    "SLOW QUERY".equals(n.getType()) && n.getMessage() != null && n.getMessage().contains("SELECT 2 FROM")),
                    "the slow query must still notify through the name's broadcaster in this window, received: " + received);

            logs.assertSlowQueryWarned("SELECT 2 FROM");
        }
    }

    /** Captures what SlowQueryReport logs through java.util.logging. */
    private static final class PoolLogCapture implements AutoCloseable {

        /**
         * Logged once at error level; the constructor fails unless the handler receives it.
         */
        private static final String CANARY = "slow-query-log-handler-wiring-canary";

        /**
         * JDK logger named after SlowQueryReport; the canary check confirms JULI output lands
         * here.
         */
        private final Logger logger = Logger.getLogger(SlowQueryReport.class.getName());
        /**
         * May be null, meaning inherited; close restores it.
         */
        private final Level originalLevel = logger.getLevel();
        /**
         * Synchronized, since the handler may publish from any logging thread.
         */
        private final List<LogRecord> records = Collections.synchronizedList(new ArrayList<>());
        private final Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };

        /**
         * ALL lets warnings through regardless of configuration. On a missing canary, close
         * detaches the handler first, because try-with-resources never receives this object.
         */
        PoolLogCapture() {
            logger.addHandler(handler);
            logger.setLevel(Level.ALL);
            LogFactory.getLog(SlowQueryReport.class).error(CANARY);
            if (records.stream().noneMatch(r -> CANARY.equals(r.getMessage()))) {
                close();
                throw new AssertionError("the test handler must observe what this class logs");
            }
        }

        /**
         * Accepts only exactly WARNING with the slow-report prefix and the "; time=" ... " ms;"
         * shape.
         */
        private static boolean isSlowQueryWarning(LogRecord record) {
            String message = record.getMessage();
            return record.getLevel().intValue() == Level.WARNING.intValue() &&
                    message != null && message.contains("Slow Query Report SQL=") &&
                    message.contains("; time=") && message.endsWith(" ms;");
        }

        /**
         * The failure message lists every captured record for diagnosis.
         */
        void assertSlowQueryWarned(String sqlFragment) {
            assertTrue(Arrays.stream(snapshot()).anyMatch(r ->
                    isSlowQueryWarning(r) && r.getMessage().contains(sqlFragment)),
                    "a slow query whose statistics cannot be resolved must still be warned about in the log" +
                            ", records: " + Arrays.toString(snapshot()));
        }

        /**
         * Copied under the list's lock so later records cannot change the array being streamed.
         */
        private LogRecord[] snapshot() {
            synchronized (records) {
                return records.toArray(new LogRecord[0]);
            }
        }

        @Override
        public void close() {
            // Detaches the handler and restores the saved level for later tests.
            logger.removeHandler(handler);
            logger.setLevel(originalLevel);
        }
    }
}
