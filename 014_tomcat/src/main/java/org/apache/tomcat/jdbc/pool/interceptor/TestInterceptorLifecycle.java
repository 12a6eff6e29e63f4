/*
 * Checks that a SlowQueryReport named only by its short class name joins each borrowed
 * connection's interceptor chain with its configured properties, counts the statements of every
 * borrower, and has its per-pool statistics registered when the pool starts and dropped when it
 * closes. Each test builds its pool through reportedPool, and statistics are looked up by pool
 * name through the static getPoolStats, so createPool has to run before any statistics can exist.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Test;

/**
 * The interceptor lifecycle hooks the pool calls ({@code poolStarted} and {@code poolClosed}) as
 * well as interceptor instantiation by short name and property parsing.
 */
class TestInterceptorLifecycle extends JdbcPoolBaseTest {

    /**
     * The SQL text is also the key of its entry in the report, so the lookup below must use this
     * exact string.
     */
    private static final String REPORT_SQL = "SELECT COUNT(*) FROM SYSTEM_RANGE(1,10)";

    /** Pool with a {@code SlowQueryReport} configured by its short name. */
    private DataSource reportedPool() {
        DataSource ds = newDataSource();
        // The unqualified name must resolve to the interceptor class, and threshold=7 is the value
        // the first test reads back.
        ds.getPoolProperties().setJdbcInterceptors("SlowQueryReport(threshold=7,maxQueries=5)");
        return ds;
    }

    @Test
    void aShortInterceptorNameIsResolvedAndConfigured() throws Exception {
        DataSource ds = reportedPool();
        ds.createPool();

        try (Connection pooled = ds.getConnection()) {
            SlowQueryReport interceptor = interceptorOf(pooled, SlowQueryReport.class);
            assertNotNull(interceptor, "the interceptor named by short name must sit in the chain of"
                    + " a borrowed connection");
            assertEquals(7, interceptor.getThreshold(),
                    "the properties from the configuration string must be applied");
        }
    }

    @Test
    void theInterceptorSeesTheStatementsOfEveryBorrower() throws Exception {
        DataSource ds = reportedPool();
        ds.createPool();
        String poolName = ds.getPool().getName();

        // Two borrowers execute the identical statement.
        for (int i = 0; i < 2; i++) {
            // All three resources close at the end of each pass, so the two executions come from
            // two separate borrows.
            try (Connection pooled = ds.getConnection(); Statement st = pooled.createStatement();
                    ResultSet rs = st.executeQuery(REPORT_SQL)) {
                assertTrue(rs.next());
            }
        }

        Map<String, SlowQueryReport.QueryStats> stats =
                SlowQueryReport.getPoolStats(poolName);
        assertNotNull(stats, "a running pool must have its report registered");
        SlowQueryReport.QueryStats query = stats.get(REPORT_SQL);
        assertNotNull(query, "both executions must be reported, saw " + stats.keySet());
        // Two passes with one executeQuery each give exactly two invocations under the shared key.
        assertEquals(2, query.getNrOfInvocations(),
                "the report must see the work of every borrower");
    }

    @Test
    void thePoolLifecycleIsReportedToTheInterceptor() throws Exception {
        DataSource ds = reportedPool();
        // The pool does not exist yet, so the name comes from the properties, which are also what
        // the report is keyed by.
        String poolName = ds.getPoolProperties().getPoolName();

        // Null rather than an empty map shows that nothing was registered under this name before
        // createPool.
        assertNull(SlowQueryReport.getPoolStats(poolName),
                "nothing may be published before the pool starts");

        ds.createPool();
        assertNotNull(SlowQueryReport.getPoolStats(poolName),
                "poolStarted must have reached the interceptor");

        try (Connection pooled = ds.getConnection(); Statement st = pooled.createStatement()) {
            st.execute(REPORT_SQL);
        }
        // One execute is enough to put an entry in the map.
        assertFalse(SlowQueryReport.getPoolStats(poolName).isEmpty(),
                "the report must hold data while the pool runs");

        ds.close();
        // Null, not just empty, means close removed the registration itself.
        assertNull(SlowQueryReport.getPoolStats(poolName),
                "poolClosed must have made the interceptor give its statistics up");
    }
}
