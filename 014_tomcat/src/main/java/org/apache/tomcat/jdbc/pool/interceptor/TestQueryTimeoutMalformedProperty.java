package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Test;

/**
 * A {@code queryTimeout} value that is not an integer number of seconds
 * ({@code 5s}, or an empty value) keeps the one-second default in effect and is
 * reported as a warning that names the property and the rejected value, once
 * per configuration of the interceptor. An omitted property takes the default
 * silently; a value that parses is applied as given.
 */
class TestQueryTimeoutMalformedProperty extends JdbcPoolBaseTest {

    /** Message fragment identifying any of the property reports. */
    private static final String MALFORMED_REPORT = "is not an integer number of seconds";

    /** A pool whose chain consists of the given interceptor entry. */
    private DataSource poolWith(String interceptorEntry) {
        DataSource ds = newDataSource();
        // The entry is the whole chain, so no other interceptor takes part.
        ds.getPoolProperties().setJdbcInterceptors(interceptorEntry);
        return ds;
    }

    /**
     * Each call creates and closes a fresh statement. It therefore passes through the
     * interceptor's statement hook again and reads what that hook set.
     */
    private void assertDriverTimeout(Connection pooled, int expected, String why) throws Exception {
        try (Statement st = pooled.createStatement()) {
            assertEquals(expected, st.getQueryTimeout(), why);
        }
    }

    @Test
    void malformedValueKeepsTheOneSecondDefaultAndIsReportedPerConfiguration() throws Exception {
        // The capture is opened before createPool, so the report from the instance configured at
        // pool start is counted. Every expected total below includes it.
        try (PoolLogCapture logs = new PoolLogCapture()) {
            // 5s carries a unit suffix and so does not parse as an integer.
            DataSource ds = poolWith(QueryTimeoutInterceptor.class.getName() + "(queryTimeout=5s)");
            ds.createPool();

            // two connections that are alive at the same instant, so that two
            // borrows are observed to be served by two distinct physical
            // sessions - the test counts what is behind the borrows instead
            // of assuming it
            Connection first = ds.getConnection();
            Connection second = ds.getConnection();
            // If both borrows shared one session, the per-session part of the report total below
            // would be off by one.
            assertEquals(2, poolSessions(),
                    "both borrowed connections must sit on their own physical sessions");
            assertDriverTimeout(first, 1,
                    "the unparseable value must not replace the aggressive one-second default - the pool keeps "
                            + "cancelling statements at one second, which is exactly why the misconfiguration must not pass in silence");
            assertDriverTimeout(second, 1, "the second session carries the same kept default");
            first.close();
            second.close();

            // one report from the instance the pool configures at start, plus
            // one per session's own chain. The instance the pool configures
            // at stop is configured after this capture has been closed, so it
            // is not counted.
            List<LogRecord> reports = logs.assertMalformedValueReports(3,
                    "one report per configuration of the bad value: the instance the pool configures at start plus the "
                            + "chain of each of the two physical sessions; the instance configured at pool stop is "
                            + "configured after this capture is closed");
            // and each report has to name the value as the operator wrote it,
            // and the effective value that the bad value left in place
            for (LogRecord report : reports) {
                // The rejected value is quoted in square brackets exactly as written, suffix
                // included.
                assertTrue(report.getMessage().contains("queryTimeout [5s]"),
                        "the report must name the property and the offending value: " + report.getMessage());
                assertTrue(report.getMessage().contains("default 1-second query timeout"),
                        "the report must name the effective value the bad value left in effect: " + report.getMessage());
            }
        }
    }

    @Test
    void emptyValueIsReportedLikeAnyOtherTypoAndKeepsTheDefault() throws Exception {
        try (PoolLogCapture logs = new PoolLogCapture()) {
            // The parentheses are present with nothing after the equals sign. The property is
            // present but empty, unlike the bare class name in the omitted case.
            DataSource ds = poolWith(QueryTimeoutInterceptor.class.getName() + "(queryTimeout=)");
            ds.createPool();
            try (Connection pooled = ds.getConnection()) {
                assertDriverTimeout(pooled, 1,
                        "an empty value leaves the default in effect, like any unparseable one");
            }

            // The instance the pool configures at start, plus the chain this
            // test's first borrow builds when it sets its session up. The
            // empty value must not be silent either - an empty value is still
            // a value the operator wrote. The interceptor instance the pool
            // configures at pool stop is configured after this capture has
            // been closed, so it is not counted.
            List<LogRecord> reports = logs.assertMalformedValueReports(2,
                    "the instance the pool configures at start plus the chain the first borrow builds when it sets its "
                            + "session up; the pool-stop instance is configured after this capture is closed");
            for (LogRecord report : reports) {
                // Empty brackets: the report shows the empty value rather than leaving it out.
                assertTrue(report.getMessage().contains("queryTimeout []"),
                        "the report must show the empty value it rejected: " + report.getMessage());
            }
        }
    }

    @Test
    void omittedPropertyIsSilentAndKeepsTheOneSecondDefault() throws Exception {
        try (PoolLogCapture logs = new PoolLogCapture()) {
            // With no parentheses at all, queryTimeout is absent rather than empty.
            DataSource ds = poolWith(QueryTimeoutInterceptor.class.getName());
            ds.createPool();
            try (Connection pooled = ds.getConnection()) {
                assertDriverTimeout(pooled, 1,
                        "omitting the property is documented to apply the one-second default");
            }
            // There are zero reports even though the default is in effect. Only a written value
            // that fails to parse is reported.
            logs.assertMalformedValueReports(0,
                    "an omitted property is the documented way to take the default, not a misconfiguration to warn about");
        }
    }

    @Test
    void validValueIsSilentAndApplied() throws Exception {
        try (PoolLogCapture logs = new PoolLogCapture()) {
            // 5 differs from the 1-second default, so reading 5 back proves the value was applied
            // and not defaulted.
            DataSource ds = poolWith(QueryTimeoutInterceptor.class.getName() + "(queryTimeout=5)");
            ds.createPool();
            try (Connection pooled = ds.getConnection()) {
                assertDriverTimeout(pooled, 5, "a well-formed value is applied unchanged");
            }
            logs.assertMalformedValueReports(0, "a well-formed value has nothing to report");
        }
    }

    /**
     * Captures everything {@link QueryTimeoutInterceptor} logs, for the
     * duration of one test. Logger levels and handlers are global state:
     * restoring them is part of what this class is for.
     */
    private static final class PoolLogCapture implements AutoCloseable {

        /**
         * Probe message the constructor logs to check that the handler
         * receives what the interceptor's logger writes.
         */
        private static final String CANARY = "query-timeout-malformed-property-handler-wiring-canary";

        private final Logger logger = Logger.getLogger(QueryTimeoutInterceptor.class.getName());
        /**
         * This may be null when the level is inherited. setLevel(null) in close restores exactly
         * that.
         */
        private final Level originalLevel = logger.getLevel();
        /** Guarded by itself: the logging calls come from pool threads. */
        private final List<LogRecord> records = new ArrayList<>();
        private final Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (records) {
                    records.add(record);
                }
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
            // ALL on the logger. The handler's own level stays at its default of ALL.
            logger.setLevel(Level.ALL);
            // The probe is logged at error level so it reaches the handler whatever level was in
            // effect. If it is missing, juli is not writing to this java.util.logging logger.
            LogFactory.getLog(QueryTimeoutInterceptor.class).error(CANARY);

            synchronized (records) {
                boolean observed = records.stream()
                        .anyMatch(r -> CANARY.equals(r.getMessage()));
                if (!observed) {
                    // try-with-resources never closes a resource whose constructor threw, so the
                    // handler is removed here before failing.
                    close();
                    throw new AssertionError("the test handler must observe what this class logs");
                }
            }
        }

        /**
         * @return the property reports seen since construction: exactly the
         *         expected number (one per configuration of the bad value)
         *         and each of them a warning that names the property.
         */
        List<LogRecord> assertMalformedValueReports(int expected, String why) {
            List<LogRecord> seen;
            synchronized (records) {
                seen = new ArrayList<>(records);
            }
            // This counts matches since the capture was created. Each test opens a fresh capture,
            // so the totals are per test.
            List<LogRecord> reports = seen.stream()
                    .filter(r -> r.getMessage() != null
                            && r.getMessage().contains(MALFORMED_REPORT))
                    .collect(Collectors.toList());
            assertEquals(expected, reports.size(), why + ", messages seen: "
                    + seen.stream().map(LogRecord::getMessage).collect(Collectors.toList()));
            // the report of a bad value is a warning: the misconfiguration is
            // something the operator has to fix
            for (LogRecord record : reports) {
                assertEquals(Level.WARNING.intValue(), record.getLevel().intValue(),
                        "the report of a bad value is a warning, not something quieter: " + record.getMessage());
                assertTrue(record.getMessage().contains("queryTimeout"),
                        "the report must name the property it rejected: " + record.getMessage());
            }
            // The matched records are returned so callers can check the text that is specific to
            // the rejected value.
            return reports;
        }

        @Override
        public void close() {
            logger.removeHandler(handler);
            logger.setLevel(originalLevel);
        }
    }
}
