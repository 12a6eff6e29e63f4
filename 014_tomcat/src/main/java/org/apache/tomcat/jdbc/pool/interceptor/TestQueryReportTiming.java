/*
 * Drives the report proxy of a query report directly, with no pool: CapturingReport records what
 * each report hook received, and dynamic-proxy statements whose execute sleeps and then returns or
 * throws play the driver. Each test wraps such a statement in the report's StatementProxy, calls
 * the handler's invoke directly, then checks which hook fired and compares the start and delta it
 * got with wall clock readings taken around the call. One test instead calls
 * SlowQueryReport.reportFailedQuery directly with a start in the future and checks that the stored
 * statistics and the WARNING record use the duration passed in.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The time a call that was actually made is reported with must match the duration it took, the moment it
 * is reported with must match the wall clock instant the call began, and a call that was not made must
 * carry nothing.
 */
class TestQueryReportTiming {

    /**
     * Serves both as the query handed to StatementProxy and as the argument passed to execute.
     */
    private static final String SQL = "SELECT 1";

    /** Minimal report that records what the execution reported, through the real report proxy. */
    private static class CapturingReport extends AbstractQueryReport {

        /**
         * Each of the three report hooks below sets its flag and stores the start and delta it was
         * given; the tests read these fields after invoke returns.
         */
        private boolean fastReported;
        private boolean slowReported;
        private boolean failedReported;
        private long fastStart;
        private long fastDelta;
        private long slowStart;
        private long slowDelta;
        private long failedStart;
        private long failedDelta;

        /**
         * These overrides are empty, so only the three report hooks leave a trace.
         */
        @Override
        protected void prepareStatement(String sql, long time) {
        }

        @Override
        protected void prepareCall(String query, long time) {
        }

        @Override
        public void closeInvoked() {
        }

        /**
         * Receives executions that are not reported as slow, as the tests below expect.
         */
        @Override
        protected String reportQuery(String query, Object[] args, String name, long start, long delta) {
            fastReported = true;
            fastStart = start;
            fastDelta = delta;
            // Calling super keeps the base class's behaviour and return value, so the proxy gets
            // the same string it would without the capture.
            return super.reportQuery(query, args, name, start, delta);
        }

        @Override
        protected String reportSlowQuery(String query, Object[] args, String name, long start, long delta) {
            slowReported = true;
            slowStart = start;
            slowDelta = delta;
            return super.reportSlowQuery(query, args, name, start, delta);
        }

        @Override
        protected String reportFailedQuery(String query, Object[] args, String name, long start, long delta,
                Throwable t) {
            failedReported = true;
            failedStart = start;
            failedDelta = delta;
            return super.reportFailedQuery(query, args, name, start, delta, t);
        }
    }

    /** Stand-in for the driver's statement; its execute takes {@code sleepMillis} to return. */
    private static Statement slowDelegate(long sleepMillis) {
        // execute answers TRUE after sleeping; every other method, including the clearBatch used
        // below, returns null.
        return (Statement) Proxy.newProxyInstance(
                TestQueryReportTiming.class.getClassLoader(),
                new Class<?>[] { Statement.class },
                (proxy, method, args) -> {
                    if ("execute".equals(method.getName())) {
                        if (sleepMillis > 0) {
                            // The sleep is the whole cost of execute, so the measured delta should
                            // sit close to sleepMillis.
                            Thread.sleep(sleepMillis);
                        }
                        return Boolean.TRUE;
                    }
                    return null;
                });
    }

    /** Stand-in for the driver's statement; its execute takes {@code sleepMillis} and then fails. */
    private static Statement failingDelegate(long sleepMillis) {
        return (Statement) Proxy.newProxyInstance(
                TestQueryReportTiming.class.getClassLoader(),
                new Class<?>[] { Statement.class },
                (proxy, method, args) -> {
                    if ("execute".equals(method.getName())) {
                        if (sleepMillis > 0) {
                            Thread.sleep(sleepMillis);
                        }
                        // Statement.execute declares SQLException, so the dynamic proxy passes it
                        // to the caller as it is, without wrapping it.
                        throw new SQLException("the driver refused the statement");
                    }
                    return null;
                });
    }

    private static Object instrumentedProxy(CapturingReport report, Statement delegate) {
        // The report's StatementProxy is the handler of a new Statement proxy; tests fetch that
        // handler back with getInvocationHandler and call invoke on it.
        return Proxy.newProxyInstance(
                TestQueryReportTiming.class.getClassLoader(),
                new Class<?>[] { Statement.class },
                report.new StatementProxy(delegate, SQL));
    }

    @Test
    void anExecutionReportsADurationMatchingItsDurationAndAWallClockStart() throws Throwable {
        // Below the default threshold, so the fast hook carries the duration.
        long sleepMillis = 40;
        CapturingReport report = new CapturingReport();

        // The two wall clock readings bracket proxy creation and the call, bounding where a
        // reported start may fall.
        long wallStart = System.currentTimeMillis();
        Object proxy = instrumentedProxy(report, slowDelegate(sleepMillis));
        Proxy.getInvocationHandler(proxy).invoke(proxy, Statement.class.getMethod("execute", String.class),
                new Object[] { SQL });
        long wallEnd = System.currentTimeMillis();

        assertTrue(report.fastReported && !report.slowReported,
                "an execution below the threshold must be reported as a query, not as a slow query");
        // the reported duration must lie close to the time the delegate slept
        assertTrue(report.fastDelta >= sleepMillis - 10, new StringBuilder()
                .append("the reported duration must track the time the execution took, was ").append(report.fastDelta)
                .append(" ms for a ").append(sleepMillis).append(" ms execution").toString());
        // With sleepMillis 40, this and the previous check accept a delta from 30 to 940 ms.
        assertTrue(report.fastDelta <= sleepMillis + 900, new StringBuilder()
                .append("the reported duration must stay near the time the execution took, was ").append(report.fastDelta)
                .append(" ms for a ").append(sleepMillis).append(" ms execution").toString());
        // The start may lie up to one second outside the span from wallStart to wallEnd.
        assertTrue(report.fastStart >= wallStart - 1000 && report.fastStart <= wallEnd + 1000,
                "the start the hooks carry must be the wall clock instant the execution began, was "
                        + report.fastStart + " with the test at " + wallStart);
    }

    @Test
    void anExecutionIsNeverReportedWithANegativeDuration() throws Throwable {
        CapturingReport report = new CapturingReport();
        // everything is slow, so the call is reported rather than merely recorded
        report.setThreshold(0);

        // With threshold 0, a 40 ms call is expected to reach only the slow hook.
        Object proxy = instrumentedProxy(report, slowDelegate(40));
        Proxy.getInvocationHandler(proxy).invoke(proxy, Statement.class.getMethod("execute", String.class),
                new Object[] { SQL });

        assertTrue(report.slowReported && !report.fastReported,
                "an execution over the threshold must be reported as a slow query");
        assertTrue(report.slowDelta >= 0, "a duration handed to the report hooks can never be negative, was "
                + report.slowDelta);
        // A positive value rules out a start left at zero.
        assertTrue(report.slowStart > 0, "a reported execution must carry a wall clock start, was "
                + report.slowStart);
    }

    @Test
    void aNegativeThresholdRecordsEveryExecutionAsMeasuredAndNoneAsSlow() throws Throwable {
        // under a negative threshold no execution may be reported as slow
        CapturingReport report = new CapturingReport();
        // Under a negative threshold, even a call with no sleep is expected at the fast hook only.
        report.setThreshold(-1);

        Object proxy = instrumentedProxy(report, slowDelegate(0));
        Proxy.getInvocationHandler(proxy).invoke(proxy, Statement.class.getMethod("execute", String.class),
                new Object[] { SQL });

        assertTrue(report.fastReported && !report.slowReported,
                "a fast execution under a negative threshold must be recorded as a measured query and must "
                        + "never be reported as slow");
        assertTrue(report.fastDelta >= 0, "the recorded duration must be a real duration, was " + report.fastDelta);
    }

    @Test
    void aFailingExecutionReportsADurationMatchingItsDurationAndAWallClockStart() throws Throwable {
        long sleepMillis = 40;
        CapturingReport report = new CapturingReport();

        long wallStart = System.currentTimeMillis();
        Object proxy = instrumentedProxy(report, failingDelegate(sleepMillis));
        Method execute = Statement.class.getMethod("execute", String.class);
        Object[] args = new Object[] { SQL };
        // The SQLException the driver proxy throws must come out of invoke as an SQLException.
        assertThrows(SQLException.class,
                () -> Proxy.getInvocationHandler(proxy).invoke(proxy, execute, args),
                "the driver's exception must reach the application, not the reporting");
        long wallEnd = System.currentTimeMillis();

        assertTrue(report.failedReported, "a failed execution must reach the failed query hook");
        // The three hooks are expected to be exclusive: a failure reaches only the failed hook.
        assertFalse(report.fastReported || report.slowReported,
                "an execution that failed must not be reported as measured or as slow");
        // same bounds as in the success case above
        assertTrue(report.failedDelta >= sleepMillis - 10, new StringBuilder()
                .append("the reported duration must track the time the failing execution took, was ")
                .append(report.failedDelta).append(" ms for a ").append(sleepMillis).append(" ms execution").toString());
        assertTrue(report.failedDelta <= sleepMillis + 900, new StringBuilder()
                .append("the reported duration must stay near the time the failing execution took, was ")
                .append(report.failedDelta).append(" ms for a ").append(sleepMillis).append(" ms execution").toString());
        // Same one-second window around the call as in the success case.
        assertTrue(report.failedStart >= wallStart - 1000 && report.failedStart <= wallEnd + 1000,
                "the start the failed query hook carries must be the wall clock instant the execution began, was "
                        + report.failedStart + " with the test at " + wallStart);
    }

    /**
     * A failed execution must be booked and logged with the duration handed to the hook, not with a
     * difference of wall clock readings.
     */
    @Test
    void aFailedExecutionIsBookedWithItsMeasuredDurationAndNotWithAClockStep() {
        // The nanoTime suffix makes the query text unique, so the log record matched below can
        // only come from this call.
        String sql = "SELECT stepped_back_clock_" + System.nanoTime();
        long measuredMillis = 42;

        SlowQueryReport report = new SlowQueryReport();
        // A fresh map, so the entry read back at the end holds only this one call.
        report.queries = new ConcurrentHashMap<>();
        // the WARN is only produced when logging of failed queries is on
        report.setLogFailed(true);

        // a start ten minutes ahead, as though the wall clock stepped backwards during the call
        long steppedBackStart = System.currentTimeMillis() + 600_000;

        Logger logger = Logger.getLogger(SlowQueryReport.class.getName());
        // The logger's level is saved so the finally block can restore it for other tests.
        Level originalLevel = logger.getLevel();
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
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
        logger.addHandler(handler);
        // ALL lets the WARNING record pass the logger's own level check while the capturing
        // handler is attached.
        logger.setLevel(Level.ALL);
        try {
            // Start 600000 ms ahead of now with a delta of 42: a duration computed from the clock
            // minus the start would come out near -600000, not 42.
            report.reportFailedQuery(sql, null, "executeQuery", steppedBackStart, measuredMillis,
                    new SQLException("the driver refused the statement"));
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(originalLevel);
        }

        // Count 1 and total, minimum and maximum all equal to 42 show that only the delta passed
        // in was booked.
        SlowQueryReport.QueryStats qs = report.queries.get(sql);
        assertNotNull(qs, "the failed execution must be booked in the store");
        assertEquals(1, qs.getNrOfInvocations(), "the failed execution must count as one invocation");
        assertEquals(measuredMillis, qs.getTotalInvocationTime(),
                "the booked total must be the measured duration, not the difference of two wall clock readings");
        assertEquals(measuredMillis, qs.getMinInvocationTime(),
                "a clock step must not pull the booked minimum below the measured duration");
        assertEquals(measuredMillis, qs.getMaxInvocationTime(),
                "the booked maximum must be the measured duration");

        // Levels are compared by intValue; the message must contain the unique query and the exact
        // fragment "; time=42 ms;".
        assertTrue(records.stream().anyMatch(r -> r.getLevel().intValue() == Level.WARNING.intValue()
                && r.getMessage() != null
                && r.getMessage().contains(sql) && r.getMessage().contains("; time=" + measuredMillis + " ms;")),
                "the failed query WARN must report the measured duration, records: " + records);
    }

    @Test
    void aNonExecutionReachesNeitherReportHook() throws Throwable {
        CapturingReport report = new CapturingReport();
        report.setThreshold(-1);

        Object proxy = instrumentedProxy(report, slowDelegate(0));
        // clearBatch takes no arguments, so null is passed as the argument array; no report hook
        // is expected to fire.
        Proxy.getInvocationHandler(proxy).invoke(proxy, Statement.class.getMethod("clearBatch"), null);

        assertFalse(report.fastReported || report.slowReported,
                "a method that is not an execution must not reach any report hook");
    }
}
