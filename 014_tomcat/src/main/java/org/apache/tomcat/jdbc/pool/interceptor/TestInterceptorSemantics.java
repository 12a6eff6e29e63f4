package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingSupplier;

/**
 * How the interceptors ({@link SlowQueryReport}, {@link QueryTimeoutInterceptor},
 * {@link StatementCache}, {@link StatementDecoratorInterceptor}) handle executions, timeouts and
 * statement reuse - not just whether the application gets a connection back.
 */
class TestInterceptorSemantics extends JdbcPoolBaseTest {

    /** A query that runs far longer than the timeout used below. */
    private static final String HEAVY_SQL =
            "SELECT COUNT(*) FROM SYSTEM_RANGE(1,400000000) r1, SYSTEM_RANGE(1,3)";

    /**
     * When a threshold is configured, an execution slower than it lands in the report that
     * {@link SlowQueryReport#getPoolStats(String)} hands out.
     *
     * The delay is caused by waiting for a row lock held by another connection.
     */
    @Test
    void slowQueryIsRecordedInPoolStats() throws Exception {
        // The lock is held five times longer than the threshold, so the blocked update should take
        // about 500 ms against a limit of 100 ms.
        long thresholdMillis = 100;
        long lockHoldMillis = 500;

        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors(
                "org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReport(threshold=" + thresholdMillis + ")");
        ds.createPool();
        String poolName = ds.getPoolProperties().getPoolName();

        String table = uniqueTable();
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE " + table + " (ID INT PRIMARY KEY, V INT)");
            st.execute("INSERT INTO " + table + " VALUES (1, 1)");
        }

        // Hold the row in an open transaction so the measured update blocks on the lock.
        Connection blocker = ds.getConnection();
        // With auto-commit off, the row lock from the update below stays held until commit().
        blocker.setAutoCommit(false);
        try (PreparedStatement ps = blocker.prepareStatement("UPDATE " + table + " SET V = V + 10 WHERE ID = 1")) {
            assertEquals(1, ps.executeUpdate());
        }
        // Only this thread ends the lock wait; if it never commits, the measured update blocks
        // until the lock timeout.
        Thread releaseLock = new Thread(() -> {
            sleep(lockHoldMillis);
            try {
                blocker.commit();
            } catch (SQLException ignored) {
                // If the connection was closed already the assertions below fail anyway.
            }
        }, "release-row-lock");

        // The nonce makes the SQL text unique to this run, so the report entry found cannot come
        // from another execution.
        String nonce = "nonce_" + System.nanoTime();
        String sql = "UPDATE " + table + " SET V = V + 1 WHERE ID = 1 /* " + nonce + " */";
        // Started before the measured update because that update blocks the test thread until the
        // commit.
        releaseLock.start();
        long elapsed;
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            // Let the update wait for the lock instead of failing early.
            st.execute("SET LOCK_TIMEOUT 60000");
            // Timing starts after SET LOCK_TIMEOUT, so only the blocked update is measured.
            long start = System.currentTimeMillis();
            assertFalse(st.execute(sql), "an UPDATE yields no result set");
            elapsed = System.currentTimeMillis() - start;
        }
        // The join is bounded at 15 s so a stuck thread cannot hang the test.
        releaseLock.join(AWAIT_TIMEOUT_MS);
        blocker.close();

        // This checks the premise: without the wait, the report check below would prove nothing.
        assertTrue(elapsed >= thresholdMillis,
                "the instrumented statement must have been slowed by the lock wait, took "
                + elapsed + " ms");

        ConcurrentHashMap<String, SlowQueryReport.QueryStats> stats =
                SlowQueryReport.getPoolStats(poolName);
        assertNotNull(stats, "stats must exist once a slow query was run");
        // Find the entry by the nonce in its SQL.
        String key = statsKeySet(stats).stream()
                .filter(k -> k.contains(nonce)).findFirst().orElse(null);
        assertNotNull(key, "slow query must be reported under pool " + poolName
                + ", recorded keys: " + statsKeySet(stats));
        SlowQueryReport.QueryStats qs = stats.get(key);
        // Exactly one booking: the UPDATE from the blocker has different text and its own entry.
        assertEquals(1, qs.getNrOfInvocations());
        assertTrue(qs.getMaxInvocationTime() >= thresholdMillis,
                "the recorded execution time must exceed the threshold, was "
                + qs.getMaxInvocationTime() + " ms");
    }

    /**
     * A query that fails does not produce a result - yet it must not vanish from the report either.
     */
    @Test
    void failedQueryIsRecordedInPoolStats() throws Exception {
        DataSource ds = newDataSource();
        // No threshold given; a failure must be booked whatever its duration.
        ds.getPoolProperties().setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReport");
        ds.createPool();
        String poolName = ds.getPoolProperties().getPoolName();

        String nonce = "fail_" + System.nanoTime();
        // The table never exists, so the query always fails in the driver.
        String sql = "SELECT * FROM no_such_table_" + nonce;

        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            assertThrows(SQLException.class, () -> st.executeQuery(sql));
        }

        ConcurrentHashMap<String, SlowQueryReport.QueryStats> stats =
                SlowQueryReport.getPoolStats(poolName);
        assertNotNull(stats, "stats must exist once a query failed");
        // Find the entry by the nonce in its SQL.
        assertTrue(statsKeySet(stats).stream().anyMatch(k -> k.contains(nonce)),
                "failed query must be reported under pool " + poolName
                + ", recorded keys: " + statsKeySet(stats));
    }

    /**
     * A method that is not an execution must not be booked as one, even over a prepared statement,
     * and the driver's exception from such a call must reach the application.
     */
    @Test
    void failedNonExecuteMethodPropagatesTheDriverException() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReport");
        ds.createPool();
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            // A negative fetch size is rejected by the driver under the JDBC contract, so this
            // call always fails without executing anything.
            assertThrows(SQLException.class, () -> st.setFetchSize(-1),
                    "the driver's SQLException must reach the application");
        }
    }

    @Test
    void failedNonExecuteMethodIsNotBookedAsAFailedQuery() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReport");
        ds.createPool();
        String poolName = ds.getPoolProperties().getPoolName();

        String nonce = "nontime_" + System.nanoTime();
        String sql = "SELECT 1 /* " + nonce + " */";

        Connection c = ds.getConnection();
        PreparedStatement ps = c.prepareStatement(sql);
        assertThrows(SQLException.class, () -> ps.setFetchSize(-1));

        // The prepare must have created the stats entry, or the next assertion would fail for the
        // wrong reason.
        ConcurrentHashMap<String, SlowQueryReport.QueryStats> stats =
                SlowQueryReport.getPoolStats(poolName);
        assertNotNull(stats, "the prepare must have created the stats map");
        String key = statsKeySet(stats).stream().filter(k -> k.contains(nonce)).findFirst().orElse(null);
        assertNotNull(key, "the prepared statement must have a stats entry, recorded keys: "
                + statsKeySet(stats));
        SlowQueryReport.QueryStats qs = stats.get(key);
        assertEquals(0, qs.getNrOfInvocations(), "a method that is not an execution must not be booked as an invocation of "
                + key);
        // An entry that has never been executed holds Long.MIN_VALUE as its maximum time.
        assertEquals(Long.MIN_VALUE, qs.getMaxInvocationTime(),
                "no invocation time may be recorded for a method that is not an execution");

        // And the bookkeeping must not have damaged the statement itself.
        ps.execute();
        // Read from the same entry the failed call was booked to.
        assertEquals(1, qs.getNrOfInvocations(), "the execution must be booked in the same entry");

        ps.close();
        c.close();
    }

    /** The keys of a report. */
    private static Set<String> statsKeySet(ConcurrentHashMap<String, SlowQueryReport.QueryStats> stats) {
        return stats.keySet();
    }

    /**
     * Looks an entry up by its exact SQL text; a miss fails the test with the recorded keys
     * listed.
     */
    private static SlowQueryReport.QueryStats statsFor(ConcurrentHashMap<String, SlowQueryReport.QueryStats> stats,
            String sql) {
        // Fail with the report instead of a bare null dereference.
        SlowQueryReport.QueryStats qs = stats.get(sql);
        assertNotNull(qs, "no stats entry for " + sql + ", recorded keys: " + statsKeySet(stats));
        return qs;
    }

    /**
     * The JDBC 4.2 executions {@code executeLargeUpdate} and {@code executeLargeBatch} must be
     * booked in the report: the update under its SQL, the batch as a batch execution.
     */
    @Test
    void jdbc42ExecutionsAreBookedInQueryStats() throws Exception {
        DataSource ds = newDataSource();
        // A unique pool name keeps this report apart from those of other tests.
        ds.getPoolProperties().setName("large_" + System.nanoTime());
        ds.getPoolProperties().setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReport");
        ds.createPool();
        String poolName = ds.getPoolProperties().getPoolName();

        String t = uniqueTable();
        String largeUpdateSql = "INSERT INTO " + t + " VALUES (1)";
        String batchedSql = "INSERT INTO " + t + " VALUES (2)";
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            c.createStatement().execute("CREATE TABLE " + t + " (v INT)");

            // One row through executeLargeUpdate.
            assertEquals(1L, st.executeLargeUpdate(largeUpdateSql));
            // And one through executeLargeBatch.
            st.addBatch(batchedSql);
            // One long per batched command, each counting one inserted row.
            assertArrayEquals(new long[] { 1L }, st.executeLargeBatch());
        }

        ConcurrentHashMap<String, SlowQueryReport.QueryStats> stats =
                SlowQueryReport.getPoolStats(poolName);
        assertNotNull(stats, "stats must exist once the executions ran");
        assertEquals(1, statsFor(stats, largeUpdateSql).getNrOfInvocations(),
                "executeLargeUpdate must be booked under its SQL");
        // Batches are booked under the key "batch".
        assertEquals(1, statsFor(stats, "batch").getNrOfInvocations(),
                "executeLargeBatch must be booked as a batch execution");
        // The row count confirms both executions reached the database, not just the report.
        assertEquals(2, adminRowCount(t), "both rows must be inserted");
    }

    /** A failing {@code executeLarge*} must be booked just like a failing {@code executeUpdate}. */
    @Test
    void failedJdbc42ExecutionIsBookedInQueryStats() throws Exception {
        DataSource ds = newDataSource();
        // A unique pool name keeps this report apart from those of other tests.
        ds.getPoolProperties().setName("largefail_" + System.nanoTime());
        ds.getPoolProperties().setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReport");
        ds.createPool();
        String poolName = ds.getPoolProperties().getPoolName();

        String nonce = "largefail_" + System.nanoTime();
        String sql = "INSERT INTO no_such_table_" + nonce + " VALUES (1)";

        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            assertThrows(SQLException.class, () -> st.executeLargeUpdate(sql));
        }

        ConcurrentHashMap<String, SlowQueryReport.QueryStats> stats =
                SlowQueryReport.getPoolStats(poolName);
        assertNotNull(stats, "stats must exist once a query failed");
        // Looked up by the exact SQL text; a failed executeLargeUpdate must land under the same
        // key a successful one would.
        assertEquals(1, statsFor(stats, sql).getNrOfInvocations(),
                "a failed executeLargeUpdate must be booked as an execution of " + sql);
    }

    /**
     * The query timeout set by the interceptor must cancel a long query around the configured
     * timeout, and the session must return to the pool in a usable state.
     */
    @Test
    void queryTimeoutInterceptorCancelsAndPoolStaysUsable() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors(
                "org.apache.tomcat.jdbc.pool.interceptor.QueryTimeoutInterceptor(queryTimeout=1)");
        // With one connection, the borrow after the cancel must get the very session that was
        // cancelled.
        ds.getPoolProperties().setMaxActive(1);

        // Timing includes the first borrow, since no createPool() precedes it; the upper bound
        // allows for that.
        long start = System.currentTimeMillis();
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            assertThrows(SQLException.class, () -> st.execute(HEAVY_SQL));
        }
        long elapsed = System.currentTimeMillis() - start;
        // queryTimeout=1 means one second. The window from 900 ms to 8 s allows for timer
        // granularity below and for a slow cancel above.
        assertTrue(elapsed >= 900 && elapsed < 8000, "query must be cancelled around the configured"
                + " timeout, took " + elapsed + " ms");

        // The session returned to the pool must be the only one, and it must be usable again.
        assertEquals(1, poolSessions());
        try (Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery("SELECT 1")) {
            assertTrue(rs.next());
        }
    }

    /**
     * Without a statement cache, closing a prepared statement closes it physically.
     */
    @Test
    void closedStatementFailsWithoutCacheControl() throws Exception {
        // No interceptors, so close() reaches the driver's statement directly.
        DataSource ds = newDataSource();
        String t = uniqueTable();
        try (Connection c = ds.getConnection()) {
            c.createStatement().execute("CREATE TABLE " + t + " (v INT)");

            PreparedStatement ps = c.prepareStatement("INSERT INTO " + t + " VALUES (1)");
            assertEquals(1, ps.executeUpdate());
            ps.close();
            assertThrows(SQLException.class, ps::executeUpdate, "a physically closed statement must fail");
        }
    }

    /**
     * With {@link StatementCache}, preparing the same SQL again within one borrow must give a usable
     * statement after the first one was closed.
     */
    @Test
    void statementCacheServesRepeatedPreparesWithinOneBorrow() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors(
                "org.apache.tomcat.jdbc.pool.interceptor.StatementCache(prepared=true,max=10)");
        // One connection, so both prepares run on the same physical session.
        ds.getPoolProperties().setMaxActive(1);

        String t = uniqueTable();
        try (Connection c = ds.getConnection()) {
            c.createStatement().execute("CREATE TABLE " + t + " (v INT)");
            String sql = "INSERT INTO " + t + " VALUES (1)";

            PreparedStatement first = c.prepareStatement(sql);
            assertEquals(1, first.executeUpdate());
            first.close();

            // Same borrow, same physical session: the cache must serve the statement closed above.
            PreparedStatement second = c.prepareStatement(sql);
            assertEquals(1, second.executeUpdate(), "the cached statement must be usable again after close");
            second.close();
        }
        // Two rows, one from each prepare, prove the second statement executed.
        assertEquals(2, adminRowCount(t));
    }

    /**
     * A statement decorated by {@link StatementDecoratorInterceptor} must reject execution once
     * closed.
     */
    @Test
    void decoratedStatementProxyEnforcesClosedContract() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors(
                "org.apache.tomcat.jdbc.pool.interceptor.StatementDecoratorInterceptor");

        String t = uniqueTable();
        try (Connection c = ds.getConnection()) {
            c.createStatement().execute("CREATE TABLE " + t + " (v INT)");

            Statement st = c.createStatement();
            assertFalse(st.isClosed());
            try (ResultSet rs = st.executeQuery("SELECT v FROM " + t)) {
                assertFalse(rs.next(), "empty table");
            }
            st.close();
            assertTrue(st.isClosed());
            assertThrows(SQLException.class,
                    () -> st.execute("INSERT INTO " + t + " VALUES (1)"),
                    "closed decorated statement must reject execution");
        }
        assertEquals(0, adminRowCount(t), "execution attempted after close must not reach the database");
    }

    /**
     * Reporting is secondary to executing - a reporter that fails must not cost the application a
     * statement that worked.
     *
     * The exception is thrown after the reporting, so the execution must still be in the report.
     */
    @Test
    void throwingSuccessReporterDoesNotAffectExecution() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setName("throw_" + System.nanoTime());
        ds.getPoolProperties().setJdbcInterceptors(
                ThrowingReportInterceptor.class.getName() + "(threshold=60000)");
        ds.createPool();
        String poolName = ds.getPoolProperties().getPoolName();

        String t = uniqueTable();
        String sql = "CREATE TABLE " + t + " (v INT)";
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            // The cast selects the ThrowingSupplier overload; the boolean-returning lambda would
            // otherwise match Executable as well, and the call would be ambiguous.
            assertDoesNotThrow((ThrowingSupplier<Boolean>) () -> st.execute(sql),
                    "a throwing reporter must not disturb the application");
        }

        ConcurrentHashMap<String, SlowQueryReport.QueryStats> stats =
                SlowQueryReport.getPoolStats(poolName);
        assertEquals(1, statsFor(stats, sql).getNrOfInvocations(), "the reporting hook must have run before it threw");
    }

    /**
     * The same failure path as above, through reportFailedQuery(): the driver's SQLException must
     * still reach the application.
     */
    @Test
    void throwingFailedReporterDoesNotMaskDriverException() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setName("throwfail_" + System.nanoTime());
        ds.getPoolProperties().setJdbcInterceptors(
                ThrowingReportInterceptor.class.getName() + "(threshold=60000)");
        ds.createPool();
        String poolName = ds.getPoolProperties().getPoolName();

        String nonce = "throwfail_" + System.nanoTime();
        String sql = "SELECT * FROM no_such_table_" + nonce;
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            assertThrows(SQLException.class, () -> st.execute(sql),
                    "the driver's SQLException must reach the application even if the reporter throws");
        }

        ConcurrentHashMap<String, SlowQueryReport.QueryStats> stats =
                SlowQueryReport.getPoolStats(poolName);
        // The failed query must be booked under its exact text even though the reporter threw.
        assertEquals(1, statsFor(stats, sql).getNrOfInvocations(), "the failed-query reporting hook must have run before it threw");
    }

    /** {@link SlowQueryReport} that throws after its reporting hooks have run. */
    public static class ThrowingReportInterceptor extends SlowQueryReport {
        @Override
        protected String reportQuery(String query, Object[] args, String name, long start, long delta) {
            // The superclass runs first, so the execution is booked before the exception.
            super.reportQuery(query, args, name, start, delta);
            throw new IllegalStateException("reporter intentionally fails");
        }

        @Override
        protected String reportFailedQuery(String query, Object[] args, String name, long start, long delta,
                Throwable t) {
            // As above: the failure is booked before the exception is thrown.
            super.reportFailedQuery(query, args, name, start, delta, t);
            throw new IllegalStateException("reporter intentionally fails");
        }
    }
}
