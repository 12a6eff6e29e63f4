package org.apache.tomcat.jdbc.pool.interceptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Checks that {@link ResetAbandonedTimer} keeps a connection that is busy
 * with its result set from being removed as abandoned, while an idle
 * connection on the same pool is removed.
 */
class TestResetAbandonedTimerStreaming extends JdbcPoolBaseTest {

    /** Long enough for more than one check interval. */
    private static final long STREAM_MILLIS = 2500;
    /** Enough reads to prove the loop ran rather than finished at once. */
    private static final int MIN_STREAM_ROWS = 20;
    /** Enough failed reads to prove the loop ran. */
    private static final int MIN_FAILURE_CALLS = 5;

    /**
     * Set only once createPool has returned, so the cleanup hook never closes a pool that failed
     * to start.
     */
    private DataSource pool;

    /**
     * The abandon timeout is one second and the checks run every 100ms, so
     * only the interceptor resetting the timer keeps a busy connection alive.
     */
    private DataSource streamingPool() throws SQLException {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.ResetAbandonedTimer");
        ds.getPoolProperties().setRemoveAbandoned(true);
        ds.getPoolProperties().setRemoveAbandonedTimeout(1);
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(100);
        // Hand out the statement proxies without a facade in front of them
        ds.getPoolProperties().setUseStatementFacade(false);
        ds.createPool();
        pool = ds;
        return ds;
    }

    /**
     * Closes the pool, including connections a test left borrowed.
     */
    @AfterEach
    void disconnectLeakedBusyConnections() {
        if (pool != null) {
            // The busy connection is never returned by the tests, so without this its session
            // would stay open into the next test, which begins by waiting for zero sessions.
            pool.close(true);
        }
    }

    /**
     * The idle connection is a control: nobody streams on it, so the
     * abandon check must remove its session while the busy one survives.
     * Both sessions carry a marker; the busy connection is returned.
     */
    private Connection borrowBusyWithIdleControl(DataSource ds) throws SQLException {
        Connection idle = ds.getConnection();
        setSessionMarker(idle, 2);

        Connection busy = ds.getConnection();
        setSessionMarker(busy, 1);

        // Two sessions here means each borrow holds its own physical session, so the two markers
        // cannot overwrite each other.
        Assertions.assertEquals(2, poolSessions(),
               "both borrowed connections must start on live physical sessions");
        return busy;
    }

    /**
     * The passing outcome of both streaming tests: the busy connection
     * kept its own physical session all the way, the idle control did
     * not. If the busy connection had been abandoned, the marker would
     * have disappeared with its session.
     */
    private void assertBusySurvivedAndIdleAbandoned(Connection busy) throws SQLException {
        Integer marker = sessionMarker(busy);
        Assertions.assertNotNull(marker,
                "the session of the busy connection must still be alive");
        Assertions.assertEquals(1, marker.intValue(),
                "the busy connection must still own its original session");
        // Only the busy session is left: the idle control was removed, which also shows the
        // abandon check really ran during the stream.
        awaitSessions(1);
    }

    @Test
    void streamingAResultSetKeepsConnectionAlive() throws Exception {
        // Start from no live sessions so the session counts asserted later belong to this test
        // alone.
        awaitSessions(0);
        DataSource ds = streamingPool();
        Connection busy = borrowBusyWithIdleControl(ds);

        // A small fetch size keeps the result set streaming instead of
        // being fully buffered by executeQuery
        int rows = 0;
        try (Statement st = busy.createStatement()) {
            st.setFetchSize(10);
            // 100000 rows at about 10ms per read would take far longer than 2500ms, so the range
            // never runs out before the deadline.
            try (ResultSet rs = st.executeQuery("SELECT X FROM SYSTEM_RANGE(1,100000)")) {
                // Time based, so the stream outlasts several abandon checks
                long deadline = System.currentTimeMillis() + STREAM_MILLIS;
                // The deadline is checked before rs.next(), so no further row is fetched once time
                // is up.
                while (System.currentTimeMillis() < deadline && rs.next()) {
                    rows++;
                    // Reads land about every 10ms, well inside the 100ms check interval, so every
                    // abandon check follows recent activity on the result set.
                    sleep(10);
                }
            }
        }
        // 20 reads at 10ms each is at least 200ms of streaming, so a loop that stopped almost at
        // once fails here.
        Assertions.assertTrue(rows >= MIN_STREAM_ROWS,
                "the streaming loop must have run, only " + rows + " rows");
        assertBusySurvivedAndIdleAbandoned(busy);
    }

    @Test
    void failedResultSetReadsKeepConnectionAlive() throws Exception {
        awaitSessions(0);
        DataSource ds = streamingPool();
        Connection busy = borrowBusyWithIdleControl(ds);

        // Every read fails on a bad column index. The loop runs against
        // the clock and the resulting state is checked afterwards. Every
        // failure is expected to carry the same SQL state.
        int failures = 0;
        String failureState = null;
        long deadline = System.currentTimeMillis() + STREAM_MILLIS;
        try (Statement st = busy.createStatement();
                ResultSet rs = st.executeQuery("SELECT X FROM SYSTEM_RANGE(1,2)")) {
            // Positioned on a real row, so each failure comes from the column index and not from a
            // cursor before the first row.
            Assertions.assertTrue(rs.next());
            // A do-while makes at least one failing call even if the deadline has already passed.
            do {
                // Each failing call still goes through the result set handed out by the pool; the
                // test expects that activity alone to keep the connection from being abandoned.
                SQLException failure = Assertions.assertThrows(SQLException.class, () -> rs.getBlob(999));
                if (failureState == null) {
                    failureState = failure.getSQLState();
                } else {
                    Assertions.assertEquals(failureState, failure.getSQLState(),
                            "the storm must fail on the bad column index: " + failure.getMessage());
                }
                failures++;
            } while (System.currentTimeMillis() < deadline);
        }
        Assertions.assertTrue(failures >= MIN_FAILURE_CALLS,
                "the failure storm must have run, only " + failures + " failures");

        assertBusySurvivedAndIdleAbandoned(busy);
    }

    /**
     * A result set must hand out the statement handle it came from, whether
     * that came from createStatement, prepareStatement, generated keys or
     * getResultSet, and the handles must compare sanely.
     */
    @Test
    void resultSetsOnEveryAccessPathStayUsableAndHandleStable() throws Exception {
        awaitSessions(0);
        assertResultSetHandlesCompose();
    }

    private void assertResultSetHandlesCompose() throws SQLException {
        // Same interceptor and facade-free setup as the streaming tests, so the handles compared
        // below are the ones those tests use.
        DataSource ds = streamingPool();
        Connection con = ds.getConnection();
        String table = uniqueTable();
        try (Statement st = con.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT X FROM SYSTEM_RANGE(1,3)")) {
                // assertSame checks identity: an equal but different wrapper would fail here.
                Assertions.assertSame(st, rs.getStatement(),
                        "the statement behind the result set must be the handle in use");
                Assertions.assertTrue(rs.equals(rs),
                        "a result set handle must be equal to itself");
                Assertions.assertFalse(rs.equals(null),
                        "a result set handle is not equal to null");
                Assertions.assertFalse(rs.equals(st),
                        "a result set handle is not equal to its statement");
                Assertions.assertFalse(rs.equals(new Object()),
                        "a result set handle is not equal to a foreign object");
                Assertions.assertTrue(st.equals(st),
                        "a statement handle must be equal to itself");
                Assertions.assertFalse(st.equals(null),
                        "a statement handle is not equal to null");
                Assertions.assertFalse(st.equals(rs),
                        "a statement handle is not equal to its result set");

                int rows = 0;
                while (rs.next()) {
                    Assertions.assertEquals(rows + 1, rs.getInt(1));
                    rows++;
                }
                Assertions.assertEquals(3, rows);
            }
            // Generated keys travel on the very same proxy object
            st.execute("CREATE TABLE " + table + "(X INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY)");
            try (PreparedStatement ins = con.prepareStatement(
                    "INSERT INTO " + table + "(X) VALUES (DEFAULT)", Statement.RETURN_GENERATED_KEYS)) {
                Assertions.assertEquals(1, ins.executeUpdate());
                try (ResultSet keys = ins.getGeneratedKeys()) {
                    // Generated keys must point back at the prepared statement that produced them,
                    // not at the statement that created the table.
                    Assertions.assertSame(ins, keys.getStatement());
                    Assertions.assertTrue(keys.next(), "the generated key must come through the proxy");
                }
            }
            // The result set surfaces through getResultSet as well
            Assertions.assertTrue(st.execute("SELECT X FROM SYSTEM_RANGE(1,2)"));
            // A true result from execute means a result set is waiting; getResultSet must hand it
            // out wrapped like executeQuery does.
            try (ResultSet rs = st.getResultSet()) {
                Assertions.assertNotNull(rs,
                        "the query result must be reachable through getResultSet");
                Assertions.assertSame(st, rs.getStatement());
                int rows = 0;
                while (rs.next()) {
                    rows++;
                }
                Assertions.assertEquals(2, rows);
            }
        }
        try (PreparedStatement ps = con.prepareStatement("SELECT X FROM SYSTEM_RANGE(4,6)");
                ResultSet rs = ps.executeQuery()) {
            Assertions.assertSame(ps, rs.getStatement());
            int rows = 0;
            while (rs.next()) {
                rows++;
            }
            Assertions.assertEquals(3, rows);
        }
        try (Statement st = con.createStatement()) {
            st.execute("DROP TABLE " + table);
        }
        // Not in a finally block; if an assertion fails first, the pool close in the cleanup hook
        // releases this connection.
        con.close();
    }
}
