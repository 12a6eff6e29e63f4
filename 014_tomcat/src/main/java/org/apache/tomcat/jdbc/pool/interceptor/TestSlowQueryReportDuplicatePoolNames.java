/*
 * Tests how long the statistics of SlowQueryReport live in its per-name map, which is read through
 * getPoolStats. The first test runs two pools under one name, closes one and checks that the other
 * keeps both the booked entries and further recording. It then checks that closing the last pool
 * makes getPoolStats return null. The second test frees a name by closing its only pool, then
 * starts a new pool under it and expects a map with only the new query. System.nanoTime in each
 * name keeps runs apart in the static map.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Two running pools of the same name share the per-name statistics map of {@link SlowQueryReport}. Closing
 * one of them must not discard the statistics of the other, and a pool started under a name that has been
 * freed must collect into a fresh map.
 */
class TestSlowQueryReportDuplicatePoolNames extends JdbcPoolBaseTest {

    // A different statement per step, so the entries of the shared per-name map tell the pools apart.
    private static final String QUERY_FIRST = "SELECT COUNT(*) FROM SYSTEM_RANGE(1,3)";
    private static final String QUERY_SECOND = "SELECT COUNT(*) FROM SYSTEM_RANGE(1,5)";
    private static final String QUERY_AFTER_CLOSE = "SELECT COUNT(*) FROM SYSTEM_RANGE(1,7)";

    /**
     * With threshold=-1 the tests expect every executed query to appear in the map.
     */
    private DataSource reportedPoolNamed(String name) {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setName(name);
        // Statistics only, no MBean registration.
        ds.getPoolProperties().setJdbcInterceptors("SlowQueryReport(threshold=-1)");
        return ds;
    }

    /**
     * try-with-resources returns the connection to the pool, so the pool stays live with nothing
     * borrowed when the test closes it.
     */
    private static void run(DataSource ds, String sql) throws SQLException {
        try (Connection pooled = ds.getConnection();
                Statement st = pooled.createStatement()) {
            st.execute(sql);
        }
    }

    @Test
    void closingOneOfTwoPoolsOfTheSameNameKeepsTheOtherStatistics() throws Exception {
        String poolName = "dup-" + System.nanoTime();
        DataSource first = reportedPoolNamed(poolName);
        DataSource second = reportedPoolNamed(poolName);
        // Both pools are started before any query, so both are live under the name when statistics
        // are booked.
        first.createPool();
        second.createPool();

        run(first, QUERY_FIRST);
        run(second, QUERY_SECOND);

        Map<String, SlowQueryReport.QueryStats> shared = SlowQueryReport.getPoolStats(poolName);
        Assertions.assertNotNull(shared, "the running pools must publish statistics under their name");
        Assertions.assertTrue(shared.containsKey(QUERY_FIRST) && shared.containsKey(QUERY_SECOND),
                "both pools must book into the shared map, saw " + shared.keySet());

        // The second pool is still live here, so the shared map must outlive this close.
        first.close();
        Assertions.assertNotNull(SlowQueryReport.getPoolStats(poolName),
                "closing one of two live pools of the same name must not throw the still-running pool's statistics away");

        // The second pool must keep collecting after the first one closed.
        run(second, QUERY_AFTER_CLOSE);
        Map<String, SlowQueryReport.QueryStats> surviving = SlowQueryReport.getPoolStats(poolName);
        Assertions.assertNotNull(surviving, "the surviving pool must keep collecting after the other pool closed");
        Assertions.assertTrue(surviving.containsKey(QUERY_AFTER_CLOSE),
                "a query run after the other pool closed must be collected, saw " + surviving.keySet());
        // A count of 1 for the query the closed pool booked shows the map was kept, not replaced
        // by a fresh one.
        Assertions.assertEquals(1, surviving.get(QUERY_FIRST).getNrOfInvocations(),
                "the statistics booked before the other pool closed must survive");

        // This is now the last live pool of the name, so its close must release the map.
        second.close();
        Assertions.assertNull(SlowQueryReport.getPoolStats(poolName),
                "closing the last live pool of a name must release its statistics");
    }

    @Test
    void aPoolStartedUnderAFreedNameCollectsIntoAFreshMap() throws Exception {
        String poolName = "dup-" + System.nanoTime();
        DataSource first = reportedPoolNamed(poolName);
        first.createPool();
        run(first, QUERY_FIRST);
        first.close();
        Assertions.assertNull(SlowQueryReport.getPoolStats(poolName),
                "closing the only pool of a name must release the statistics");

        DataSource second = reportedPoolNamed(poolName);
        second.createPool();
        run(second, QUERY_SECOND);
        Map<String, SlowQueryReport.QueryStats> stats = SlowQueryReport.getPoolStats(poolName);
        Assertions.assertNotNull(stats, "the restarted name must be monitored again");
        // An exact singleton key set proves QUERY_FIRST from the closed pool was not carried over.
        Assertions.assertEquals(Collections.singleton(QUERY_SECOND), stats.keySet(),
                "a pool started after the name was freed must collect into a fresh map, not inherit the closed pool's statistics");
        second.close();
    }
}
