package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PooledConnection;
import org.apache.tomcat.jdbc.pool.ProxyConnection;
import org.junit.jupiter.api.Test;

/*
 * ConnectionState restores the configured connection settings when a connection is borrowed again.
 * These tests check that the work a previous borrower left in an open transaction is neither committed
 * by that restore (or by a validation) nor inherited by the next borrower of the same physical session.
 */
class TestPendingTransactionAcrossBorrowers extends JdbcPoolBaseTest {

    /** A pool whose ConnectionState has a configured auto-commit to restore. */
    private DataSource enforcingPool() {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors(ConnectionState.class.getSimpleName());
        // The first borrower switches auto-commit off, so on the next borrow ConnectionState sees
        // a mismatch with this default and must restore it. Under JDBC, switching auto-commit back
        // on in the middle of a transaction commits that transaction, and these tests guard
        // against exactly that.
        ds.getPoolProperties().setDefaultAutoCommit(true);
        return ds;
    }

    /** One fresh table per test. */
    private String createTable(DataSource ds) throws Exception {
        String t = uniqueTable();
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE " + t + " (v INT)");
        }
        return t;
    }

    /** Holds a transaction open and inserts a row in it, on the given borrowed connection. */
    private void insertInTransaction(Connection c, String table) throws Exception {
        // Held open deliberately - the transaction is never committed by this borrower.
        c.setAutoCommit(false);
        try (Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO " + table + " VALUES (1)");
        }
    }

    private int rowCount(Connection c, String table) throws Exception {
        try (Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }


    @Test
    void restoringAutoCommitDoesNotCommitThePreviousBorrowersWork() throws Exception {
        DataSource ds = enforcingPool();
        String t = createTable(ds);

        Connection first = ds.getConnection();
        setSessionMarker(first, 33);
        insertInTransaction(first, t);
        // Returns the connection to the pool with the transaction still open. The test never
        // commits or rolls back.
        first.close();

        try (Connection second = ds.getConnection()) {
            // The marker proves the second borrow got the same physical session. Without this
            // check, a fresh connection would make the zero-row assertion pass trivially.
            assertEquals(Integer.valueOf(33), sessionMarker(second), "the same physical session must have been reused");
        }

        // Checked after the second connection is closed, so both the restore on borrow and the
        // second return have happened. A 0 here means the insert was never committed.
        assertEquals(0, adminRowCount(t),
                "restoring the configured auto-commit must not commit the work the previous borrower abandoned");
    }

    @Test
    void theAbandonedTransactionIsNotInheritedByTheNextBorrower() throws Exception {
        DataSource ds = enforcingPool();
        String t = createTable(ds);

        Connection first = ds.getConnection();
        setSessionMarker(first, 31);
        insertInTransaction(first, t);
        first.close();

        try (Connection second = ds.getConnection()) {
            assertEquals(Integer.valueOf(31), sessionMarker(second), "the same physical session must have been reused");
            // The uncommitted row is visible only inside the transaction that inserted it. A count
            // of 0 therefore shows that the first borrower's transaction ended before the second
            // borrower received the session.
            assertEquals(0, rowCount(second, t),
                    "the next borrower must not find itself inside the previous borrower's transaction");
        }
    }

    @Test
    void withoutConfiguredDefaultsTheInterceptorLeavesTheTransactionAlone() throws Exception {
        // No defaults configured: the transaction must be left exactly as the previous borrower had it.
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors(ConnectionState.class.getSimpleName());

        String t = createTable(ds);

        Connection first = ds.getConnection();
        setSessionMarker(first, 32);
        insertInTransaction(first, t);
        first.close();

        try (Connection second = ds.getConnection()) {
            assertEquals(Integer.valueOf(32), sessionMarker(second), "the same physical session must have been reused");
            // Still inside the previous borrower's transaction, so its row is visible.
            assertEquals(1, rowCount(second, t),
                    "a caching-only configuration must keep the pool's documented transaction handling untouched");
        }
    }

    @Test
    void aRestoreNeededOnlyForTheIsolationLevelStillTerminatesTheTransaction() throws Exception {
        // Auto-commit already matches the configured value; only the isolation level needs a restore.
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors(ConnectionState.class.getSimpleName());
        // With auto-commit off by default, the first borrower is already inside a transaction
        // without calling setAutoCommit, so auto-commit never differs on the next borrow.
        ds.getPoolProperties().setDefaultAutoCommit(Boolean.FALSE);
        ds.getPoolProperties().setDefaultTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

        String t = createTable(ds);

        Connection first = ds.getConnection();
        setSessionMarker(first, 34);
        // SERIALIZABLE differs from the configured READ_COMMITTED, so the isolation level is the
        // only setting that needs a restore on the next borrow.
        first.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        try (Statement st = first.createStatement()) {
            st.executeUpdate("INSERT INTO " + t + " VALUES (1)");
        }
        first.close();

        try (Connection second = ds.getConnection()) {
            assertEquals(Integer.valueOf(34), sessionMarker(second), "the same physical session must have been reused");
            assertEquals(Connection.TRANSACTION_READ_COMMITTED, second.getTransactionIsolation(),
                    "the isolation level must be back at the pool default");
            assertEquals(0, rowCount(second, t),
                    "the isolation-only restore must still terminate the transaction the previous borrower left open");
        }
        assertEquals(0, adminRowCount(t), "the abandoned work must not have survived");
    }


    /**
     * Pending work must be discarded - not committed - by a pool-internal validation on borrow, return,
     * or while idle.
     */
    private DataSource enforcingPoolValidatingOn(String action) {
        // Built on the enforcing pool so its configuration matches the non-validating tests above.
        DataSource ds = enforcingPool();
        ds.getPoolProperties().setValidationQuery("SELECT 1");
        // An interval of 0 makes validation run on every occasion rather than being skipped as
        // recently validated.
        ds.getPoolProperties().setValidationInterval(0);
        // Any action other than these three leaves all test flags off, which gives a pool that
        // never validates.
        if ("borrow".equals(action)) {
            ds.getPoolProperties().setTestOnBorrow(true);
        } else if ("return".equals(action)) {
            ds.getPoolProperties().setTestOnReturn(true);
        } else if ("idle".equals(action)) {
            ds.getPoolProperties().setTestWhileIdle(true);
        }
        return ds;
    }

    private void assertReusableAndWorking(Connection second, String table, int marker) throws Exception {
        // Same physical session as before - the transaction is terminated in place, not by discarding
        // the connection.
        assertEquals(Integer.valueOf(marker), sessionMarker(second),
                "the same physical session must have been reused - the transaction is terminated in place,"
                        + " the connection is not discarded");
        assertEquals(0, rowCount(second, table),
                "the next borrower must not find itself inside the previous borrower's transaction");
        // A plain query must still run after the transaction was ended in place on this session.
        try (Statement st = second.createStatement(); ResultSet rs = st.executeQuery("SELECT 1")) {
            assertTrue(rs.next(), "the validated connection must still work");
        }
    }

    @Test
    void borrowValidationDoesNotCommitThePreviousBorrowersWork() throws Exception {
        DataSource ds = enforcingPoolValidatingOn("borrow");
        String t = createTable(ds);

        Connection first = ds.getConnection();
        setSessionMarker(first, 41);
        insertInTransaction(first, t);
        first.close();

        try (Connection second = ds.getConnection()) {
            assertReusableAndWorking(second, t, 41);
        }

        // Had the validation committed the INSERT, the row would survive without any further commit.
        assertEquals(0, adminRowCount(t),
                "the validation on borrow must not commit the work the previous borrower abandoned");
    }

    @Test
    void returnValidationDoesNotCommitThePreviousBorrowersWork() throws Exception {
        DataSource ds = enforcingPoolValidatingOn("return");
        String t = createTable(ds);

        Connection first = ds.getConnection();
        setSessionMarker(first, 42);
        insertInTransaction(first, t);
        first.close();

        try (Connection second = ds.getConnection()) {
            assertReusableAndWorking(second, t, 42);
        }

        assertEquals(0, adminRowCount(t),
                "the validation on return must not commit the work the previous borrower abandoned");
    }

    @Test
    void idleValidationDoesNotCommitThePreviousBorrowersWork() throws Exception {
        DataSource ds = enforcingPoolValidatingOn("idle");
        String t = createTable(ds);

        Connection first = ds.getConnection();
        // Taken while the first borrower still holds the connection, so the same pooled connection
        // can be validated below while it sits idle.
        PooledConnection pooled = interceptorOf(first, ProxyConnection.class).getConnection();
        setSessionMarker(first, 43);
        insertInTransaction(first, t);
        first.close();

        // Validates the pooled connection directly while it sits in the pool.
        assertTrue(pooled.validate(3),
                "the idle validation must succeed on a live session");

        try (Connection second = ds.getConnection()) {
            assertReusableAndWorking(second, t, 43);
        }

        assertEquals(0, adminRowCount(t),
                "the validation while idle must not commit the work the previous borrower abandoned");
    }

    @Test
    void withoutConfiguredDefaultsValidationStillTerminatesTheTransaction() throws Exception {
        // ConnectionState has nothing configured to restore, yet the validation must still discard the
        // pending work.
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors(ConnectionState.class.getSimpleName());
        ds.getPoolProperties().setValidationQuery("SELECT 1");
        ds.getPoolProperties().setValidationInterval(0);
        // Only borrow validation is enabled, so any ending of the transaction comes from the
        // validation, not from a restore.
        ds.getPoolProperties().setTestOnBorrow(true);

        String t = createTable(ds);

        Connection first = ds.getConnection();
        setSessionMarker(first, 44);
        insertInTransaction(first, t);
        first.close();

        try (Connection second = ds.getConnection()) {
            assertReusableAndWorking(second, t, 44);
        }

        assertEquals(0, adminRowCount(t),
                "the validation must discard - not commit - the pending work even when no defaults are configured");
    }

}
