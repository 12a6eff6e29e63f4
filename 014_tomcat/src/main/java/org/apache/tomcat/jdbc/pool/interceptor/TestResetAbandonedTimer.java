package org.apache.tomcat.jdbc.pool.interceptor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Keep-alive tests for {@link ResetAbandonedTimer}. Calls on a connection, whether they succeed or fail, must keep
 * it from being abandoned. Every scenario below therefore expects a freshly borrowed, idle connection (the control)
 * to be abandoned and one that is busy to be kept, which is asserted on the physical session behind the
 * connection: the idle connection is torn down, the busy one survives and keeps working.
 */
class TestResetAbandonedTimer extends JdbcPoolBaseTest {
    /**
     * At least 2500 ms, well past the 1 s abandon timeout, so the idle control is abandoned while
     * the busy connection is still in use.
     */
    private static final long STORM_MILLIS = 2500;
    /**
     * A floor that only proves the loop kept issuing calls; it is not a throughput target.
     */
    private static final int  MIN_STORM_CALLS = 5;

    private DataSource pool;


    /**
     * The abandon check fires after 1 s without activity and the cleaner runs every 100 ms.
     * ResetAbandonedTimer is the only interceptor, so any keep-alive must come from it.
     */
    private DataSource abandonedTimerPool() throws SQLException {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.ResetAbandonedTimer");
        ds.getPoolProperties().setRemoveAbandoned(true);
        ds.getPoolProperties().setRemoveAbandonedTimeout(1);
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(100);
        ds.createPool();
        // Kept so the AfterEach hook can close the pool even when a scenario fails mid-way.
        pool = ds;
        return ds;
    }


    @AfterEach
    void disconnectLeakedBusyConnections() {
        // The scenarios leave borrowed connections behind; disconnect whatever survived.
        if (pool != null) {
            // close(true) also shuts connections that are still borrowed, instead of waiting for
            // their return.
            pool.close(true);
        }
    }


    /**
     * Marker 1 proves the busy connection is still on its original session. A null marker means
     * that session was torn down; any other value means it now runs on a different session.
     */
    private void assertBusySurvivedAndIdleAbandoned(Connection busy) throws SQLException {
        Integer marker = sessionMarker(busy);
        Assertions.assertNotNull(marker, "the session of the busy connection must still be alive");
        Assertions.assertEquals(1, marker.intValue(), "the busy connection must still own its original session");
        // The idle control connection must have been abandoned and its physical session torn down.
        awaitSessions(1);
    }


    /**
     * The idle connection is borrowed first and the busy one second, each tagged so survival can
     * be checked per physical session.
     */
    private Connection borrowBusyWithIdleControl(DataSource ds) throws SQLException {
        // Idle control: checked out, marked, never used again.
        Connection idle = ds.getConnection();
        setSessionMarker(idle, 2);
        // The connection staying busy through the scenario.
        Connection busy = ds.getConnection();
        setSessionMarker(busy, 1);
        // Exactly two live sessions before the storm, so a later count of one can only mean a
        // session was torn down.
        Assertions.assertEquals(2, poolSessions(), "both borrowed connections must start on live physical sessions");
        return busy;
    }


    @Test
    void successfulQueriesKeepConnectionAliveWhileIdleControlIsAbandoned() throws Exception {
        // Starts from zero sessions, so the counts asserted later belong to this pool alone.
        awaitSessions(0);
        DataSource ds = abandonedTimerPool();
        Connection busy = borrowBusyWithIdleControl(ds);

        // Every execution succeeds.
        int queries = 0;
        long deadline = System.currentTimeMillis() + STORM_MILLIS;
        try (Statement st = busy.createStatement()) {
            // The do-while runs at least one call even if the deadline has already passed.
            do {
                try (ResultSet rs = st.executeQuery("SELECT 1")) {
                    Assertions.assertTrue(rs.next());
                }
                queries++;
            } while (System.currentTimeMillis() < deadline);
        }
        Assertions.assertTrue(queries >= MIN_STORM_CALLS, "the keep-alive loop must have run, only " + queries + " queries");
        assertBusySurvivedAndIdleAbandoned(busy);
    }


    @Test
    void failedStatementExecutionsKeepConnectionAlive() throws Exception {
        awaitSessions(0);
        DataSource ds = abandonedTimerPool();
        Connection busy = borrowBusyWithIdleControl(ds);

        // Every execution fails on a missing table; the failures must still keep the connection alive.
        String sql = "SELECT * FROM no_such_table_" + System.nanoTime();
        int failures = 0;
        long deadline = System.currentTimeMillis() + STORM_MILLIS;
        try (Statement st = busy.createStatement()) {
            do {
                SQLException failure = Assertions.assertThrows(SQLException.class, () -> st.executeQuery(sql));
                // The SQL state ties every failure to the missing table. A connection failing for
                // some other reason cannot pass as the intended storm.
                Assertions.assertEquals("42S04", failure.getSQLState(),
                        "the storm must fail on the missing table: " + failure.getMessage());
                failures++;
            } while (System.currentTimeMillis() < deadline);
        }
        Assertions.assertTrue(failures >= MIN_STORM_CALLS, "the failure storm must have run, only " + failures + " failures");
        assertBusySurvivedAndIdleAbandoned(busy);
    }


    @Test
    void failedConnectionLevelCallsKeepConnectionAlive() throws Exception {
        awaitSessions(0);
        DataSource ds = abandonedTimerPool();
        Connection busy = borrowBusyWithIdleControl(ds);

        // Every prepareStatement fails on the connection itself, without a statement ever being created.
        String sql = "SELECT * FROM no_such_table_" + System.nanoTime();
        int failures = 0;
        long deadline = System.currentTimeMillis() + STORM_MILLIS;
        do {
            // prepareStatement itself throws, so no statement handle exists. Any keep-alive must
            // come from the connection-level call.
            SQLException failure = Assertions.assertThrows(SQLException.class, () -> busy.prepareStatement(sql));
            Assertions.assertEquals("42S04", failure.getSQLState(),
                    "the storm must fail on the missing table: " + failure.getMessage());
            failures++;
        } while (System.currentTimeMillis() < deadline);
        Assertions.assertTrue(failures >= MIN_STORM_CALLS, "the failure storm must have run, only " + failures + " failures");
        assertBusySurvivedAndIdleAbandoned(busy);
    }

}
