package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Connection validation against a real session: startup validation stops a pool that cannot
 * deliver a session, return and borrow validation drop broken connections, validation ends the
 * transaction left open on the session, and the validation query timeout cancels the validation.
 */
class TestValidation extends JdbcPoolBaseTest {

    // Runs for several seconds of wall clock.
    private static final String SLOW_SQL = "SELECT COUNT(*) FROM SYSTEM_RANGE(1,400000000) r1, SYSTEM_RANGE(1,3)";

    // Refers to no existing table, so it always fails.
    private static final String BROKEN_SQL = "SELECT * FROM NO_SUCH_VALIDATION_TABLE";

    /**
     * Builds a pool that validates with the given query. Which events validate (connect, borrow or
     * return) is left to each test to switch on.
     */
    private DataSource validatingDataSource(String validationQuery) {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setValidationQuery(validationQuery);
        // The interval gates BORROW validation; 0 means every borrow validates.
        ds.getPoolProperties().setValidationInterval(0);
        return ds;
    }

    /**
     * Reaches past the pool's handle through javax.sql.PooledConnection. Closing what this returns
     * ends the database session without the pool seeing a release.
     */
    private static Connection physical(Connection pooled) throws SQLException {
        return ((javax.sql.PooledConnection) pooled).getConnection();
    }

    @Test
    void aFailingValidationQueryFailsTheBorrowAndLeaksNothing() throws Exception {
        DataSource ds = validatingDataSource(BROKEN_SQL);
        ds.getPoolProperties().setTestOnBorrow(true);
        // With a cap of one, the pool cannot open a second connection to mask the failure. The
        // idle connection that fails validation is the only candidate.
        ds.getPoolProperties().setMaxActive(1);
        // Keeps the exhausted-pool case from blocking forever instead of rejecting promptly.
        ds.getPoolProperties().setMaxWait(2000);
        ds.createPool();
        Assertions.assertEquals(1, poolSessions(), "the initial connection exists before the borrow");

        // The only connection is idle, so the borrow must take it and then fail to validate it.
        Assertions.assertThrows(SQLException.class, ds::getConnection,
                "an idle connection that fails validation must not be handed out");
        // Both checks are needed. The session count shows the database side was closed, and the
        // pool size shows the pool dropped its entry.
        Assertions.assertEquals(0, poolSessions(), "the rejected connection must be closed on the database");
        Assertions.assertEquals(0, ds.getSize(), "the pool must not keep a connection it rejected");
    }

    @Test
    void aConnectionCreatedDuringTheBorrowIsNotValidatedOnBorrow() throws Exception {
        DataSource ds = validatingDataSource(BROKEN_SQL);
        ds.getPoolProperties().setTestOnBorrow(true);
        // With no initial connection, the borrow below has to create the connection itself.
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMaxActive(2);
        ds.createPool();

        // The pool is empty, so this borrow creates the connection; the failing validation
        // query must not be run against it.
        try (Connection c = ds.getConnection()) {
            c.createStatement().execute("SELECT 1");
            Assertions.assertEquals(1, poolSessions());
        }
        Assertions.assertEquals(1, ds.getIdle(),
                "the newly created connection is pooled without borrow validation");
    }

    @Test
    void aFailingValidationQueryAtConnectStopsThePoolFromStarting() throws Exception {
        DataSource ds = validatingDataSource(BROKEN_SQL);
        ds.getPoolProperties().setTestOnConnect(true);
        // One initial connection makes createPool open a session and validate it during startup.
        ds.getPoolProperties().setInitialSize(1);

        // testOnConnect is startup validation: a session that cannot be validated aborts
        // creation rather than limping along.
        Assertions.assertThrows(SQLException.class, ds::createPool,
                "testOnConnect must fail fast when the initial connection does not validate");
        Assertions.assertEquals(0, poolSessions(), "no session may survive the failed startup");
    }

    @Test
    void aDeadIdleConnectionIsReplacedOnBorrowWithoutError() throws Exception {
        DataSource ds = validatingDataSource("SELECT 1");
        ds.getPoolProperties().setTestOnBorrow(true);
        ds.createPool();

        Connection first = ds.getConnection();
        // Tags the session so a later borrow can tell whether it got this session back.
        setSessionMarker(first, 11);
        // Kill this pooled connection's physical session behind the pool's back.
        Connection physical = physical(first);
        // The handle is returned first, so the dead connection sits idle in the pool where the
        // next borrow will find it.
        first.close();
        physical.close();
        // Waits until the server has dropped the session, so the borrow cannot race its teardown.
        awaitSessions(0);

        // The borrow takes the dead pooled connection, fails validation, discards it and finds
        // a replacement - the caller simply gets a working connection.
        try (Connection second = ds.getConnection()) {
            // The dead pooled connection's session-scoped state must not reach this caller.
            Assertions.assertNull(sessionMarker(second),
                    "the borrow must not get the dead session back, but a fresh one");
            try (ResultSet rs = second.createStatement().executeQuery("SELECT 1")) {
                Assertions.assertTrue(rs.next(), "the replacement connection must work");
            }
        }
        Assertions.assertEquals(1, ds.getSize(), "the dead connection must be replaced, not lost");
        awaitSessions(1);
    }

    @Test
    void aDeadConnectionIsReleasedOnReturn() throws Exception {
        DataSource ds = validatingDataSource("SELECT 1");
        ds.getPoolProperties().setTestOnReturn(true);
        ds.createPool();

        Connection pooled = ds.getConnection();
        // Sever the connection behind the pool's back.
        physical(pooled).close();

        // testOnReturn fires at release; a connection that fails validation must not go back
        // into the pool and wait for the next borrower to discover it.
        pooled.close();
        Assertions.assertEquals(0, ds.getSize(), "a connection that failed the return validation must leave the pool");
        Assertions.assertEquals(0, ds.getIdle());
        awaitSessions(0);

        // And the pool recovers: the next borrow gets a fresh, working connection.
        try (Connection fresh = ds.getConnection()) {
            fresh.createStatement().execute("SELECT 1");
        }
        Assertions.assertEquals(1, ds.getSize(), "the pool must recover with a new connection");
    }

    @Test
    void theValidationQueryTimeoutCancelsAnUnfinishedValidation() throws Exception {
        DataSource ds = validatingDataSource(SLOW_SQL);
        ds.getPoolProperties().setTestOnConnect(true);
        // With no initial connection, createPool validates nothing. The slow validation runs on
        // the borrow that creates the connection.
        ds.getPoolProperties().setInitialSize(0);
        // The timeout is in seconds. The bound below expects about 1000 ms and accepts anything
        // from 900 ms up.
        ds.getPoolProperties().setValidationQueryTimeout(1);
        ds.getPoolProperties().setMaxWait(5000);
        ds.createPool();

        long start = System.currentTimeMillis();
        Assertions.assertThrows(SQLException.class, ds::getConnection,
                "a validation query that outlives its timeout must fail the borrow");
        long elapsed = System.currentTimeMillis() - start;

        // The timeout must have cancelled the statement near its deadline.
        Assertions.assertTrue(elapsed >= 900 && elapsed < 10000,
                "the validation must be cancelled at the configured timeout, took " + elapsed + " ms");

        // Wait for the discarded connection to leave the server.
        awaitSessions(0);
    }

    @Test
    void aCustomValidatorReplacesTheQueryBasedValidation() throws Exception {
        CountingValidator validator = new CountingValidator();
        // This query always fails, so the borrows below succeed only if the validator is used in
        // its place.
        DataSource ds = validatingDataSource(BROKEN_SQL);
        ds.getPoolProperties().setValidator(validator);
        ds.getPoolProperties().setTestOnBorrow(true);
        ds.createPool();

        for (int i = 0; i < 2; i++) {
            try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
                st.execute("SELECT 1");
            }
        }
        // The interval is 0, so each of the two borrows validates exactly once.
        Assertions.assertEquals(2, validator.actions.size(), "the validator must be consulted once per borrow");
        for (Integer action : validator.actions) {
            Assertions.assertEquals(Integer.valueOf(1),
                    action, "a borrow validation must report the borrow action to the validator");
        }

        // The validator does the vouching now: an answer of false turns the session away.
        validator.accept = false;
        Assertions.assertThrows(SQLException.class, ds::getConnection,
                "a rejecting validator must keep the connection out of the application");
        awaitSessions(0);

        // Validation failure discards the session; once it passes, the pool serves again.
        validator.accept = true;
        try (Connection c = ds.getConnection()) {
            c.createStatement().execute("SELECT 1");
        }
        Assertions.assertEquals(1, ds.getSize(), "the pool must serve again once validation passes");
    }

    @Test
    void validationTerminatesTheTransactionOpenOnTheSession() throws Exception {
        // testOnReturn: the transaction left open by the borrower must be ended - by the
        // validation roundtrip - before the connection is pooled, on the SAME session.
        DataSource ds = validatingDataSource("SELECT 1");
        ds.getPoolProperties().setDefaultAutoCommit(Boolean.FALSE);
        ds.getPoolProperties().setTestOnReturn(true);
        String table = uniqueTable();
        try (Connection admin = adminConnection(); Statement st = admin.createStatement()) {
            st.execute("CREATE TABLE " + table + " (v INT)");
        }
        Connection first = ds.getConnection();
        setSessionMarker(first, 13);
        try (Statement st = first.createStatement()) {
            st.executeUpdate("INSERT INTO " + table + " VALUES (1)");
        }
        first.close();

        // A separate session sees no uncommitted state.
        Assertions.assertEquals(0, adminRowCount(table),
                "the validation on return must leave no open transaction behind, "
                + "and it must not commit the pending work");

        // The SAME session came back, so this was not a reconnect.
        try (Connection second = ds.getConnection()) {
            Assertions.assertEquals(Integer.valueOf(13), sessionMarker(second),
                    "the session must have been reused - the transaction was terminated "
                    + "in place, not by a reconnect");
            try (ResultSet rs = second.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
                rs.next();
                // The count is 0 even inside the session that ran the insert, so the row was
                // rolled back rather than just being hidden from other sessions.
                Assertions.assertEquals(0, rs.getInt(1),
                        "the next borrower must not inherit the open transaction");
            }
        }
    }

    @Test
    void theValidationIntervalSuppressesRepeatedChecks() throws Exception {
        CountingValidator validator = new CountingValidator();
        DataSource ds = validatingDataSource("SELECT 1");
        ds.getPoolProperties().setValidator(validator);
        ds.getPoolProperties().setTestOnBorrow(true);
        // A ten-minute interval: no borrow within it may trigger a validation.
        ds.getPoolProperties().setValidationInterval(600000L);
        ds.createPool();

        for (int i = 0; i < 3; i++) {
            try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
                st.execute("SELECT 1");
            }
        }
        // Three borrows fall inside the ten-minute window, so none of them calls the validator.
        Assertions.assertEquals(0, validator.actions.size(), "within the validation interval no borrow may validate");

        // With the interval switched off, the very same pool validates.
        ds.getPoolProperties().setValidationInterval(0);
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            st.execute("SELECT 1");
        }
        Assertions.assertEquals(1, validator.actions.size(), "with the interval switched off the borrow must validate");
    }

    /**
     * Records the action passed on every call and answers with accept. Because accept is read on
     * each call, flipping it changes the outcome of the next validation.
     */
    private static final class CountingValidator implements Validator {
        private final List<Integer> actions = new ArrayList<>();
        private volatile boolean accept = true;

        @Override
        public boolean validate(Connection connection, int validateAction) {
            actions.add(validateAction);
            return accept;
        }
    }
}
