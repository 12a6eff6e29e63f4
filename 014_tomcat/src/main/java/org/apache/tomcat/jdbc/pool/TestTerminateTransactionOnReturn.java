package org.apache.tomcat.jdbc.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Test;

/**
 * Transaction handling when a connection goes back to the pool:
 * <ul>
 *   <li>{@code commitOnReturn} and {@code rollbackOnReturn} act whenever auto-commit is off, not only
 *       when {@code defaultAutoCommit=false} is configured.</li>
 *   <li>When both are set, rollback takes precedence.</li>
 *   <li>Return validation overrides neither.</li>
 * </ul>
 */
class TestTerminateTransactionOnReturn extends JdbcPoolBaseTest {

    private String createTable(DataSource ds) throws Exception {
        // A fresh table per test keeps each count free of rows left by other tests.
        String t = uniqueTable();
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE " + t + " (v INT)");
        }
        return t;
    }

    private int rowCount(Connection c, String table) throws Exception {
        try (Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            // COUNT(*) always yields exactly one row, so the result of next() needs no check.
            rs.next();
            return rs.getInt(1);
        }
    }

    /** Must also work without {@code defaultAutoCommit=false} configured. */
    @Test
    void rollbackOnReturnIsNotGatedOnDefaultAutoCommitFalse() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setRollbackOnReturn(true);
        String t = createTable(ds);

        Connection c1 = ds.getConnection();
        // Auto-commit is turned off on this connection only, leaving defaultAutoCommit unset; that
        // is the case the flags must still handle.
        c1.setAutoCommit(false);
        try (Statement st = c1.createStatement()) {
            st.executeUpdate("INSERT INTO " + t + " VALUES (1)");
        }
        c1.close();  // return -> rollback

        // The count is read outside this borrow, so it shows only what the return left committed.
        assertEquals(0, adminRowCount(t), "uncommitted work must not survive the return");

        try (Connection c2 = ds.getConnection()) {
            assertEquals(0, rowCount(c2, t), "the next borrower must not observe the previous borrower's uncommitted work");
        }
    }

    @Test
    void commitOnReturnIsNotGatedOnDefaultAutoCommitFalse() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setCommitOnReturn(true);
        String t = createTable(ds);

        Connection c1 = ds.getConnection();
        c1.setAutoCommit(false);
        try (Statement st = c1.createStatement()) {
            st.executeUpdate("INSERT INTO " + t + " VALUES (1)");
        }
        c1.close();  // return -> commit

        assertEquals(1, adminRowCount(t), "commitOnReturn must persist the work on return, even without defaultAutoCommit=false");
    }

    @Test
    void withoutEitherFlagTheTransactionSurvivesTheReturn() throws Exception {
        DataSource ds = newDataSource();
        String t = createTable(ds);

        Connection c1 = ds.getConnection();
        c1.setAutoCommit(false);
        try (Statement st = c1.createStatement()) {
            st.executeUpdate("INSERT INTO " + t + " VALUES (1)");
        }
        c1.close();  // no flag -> no transaction handling

        // With no flag the insert stays uncommitted, so the count is read through the next borrow,
        // not adminRowCount.
        try (Connection c2 = ds.getConnection()) {
            assertEquals(1, rowCount(c2, t), "without either flag the pool must leave the transaction untouched");
        }
    }

    /** When both are set, rollback takes precedence. */
    @Test
    void rollbackWinsWhenBothFlagsAreSet() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setRollbackOnReturn(true);
        ds.getPoolProperties().setCommitOnReturn(true);
        String t = createTable(ds);

        Connection c1 = ds.getConnection();
        c1.setAutoCommit(false);
        try (Statement st = c1.createStatement()) {
            st.executeUpdate("INSERT INTO " + t + " VALUES (1)");
        }
        c1.close();

        // A count of 0 means the rollback ran and no commit preceded it; had the commit run first,
        // the row would remain.
        assertEquals(0, adminRowCount(t), "when both flags are set, rollbackOnReturn takes precedence");
    }

    /**
     * A pool that validates every connection on return, so the validation runs alongside the configured
     * commit or rollback.
     */
    private DataSource validatingOnReturn() {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setTestOnReturn(true);
        ds.getPoolProperties().setValidationQuery("SELECT 1");
        ds.getPoolProperties().setValidationInterval(0);  // validate on every return
        return ds;
    }

    @Test
    void returnValidationDoesNotOverrideRollbackOnReturn() throws Exception {
        DataSource ds = validatingOnReturn();
        ds.getPoolProperties().setRollbackOnReturn(true);
        String t = createTable(ds);

        Connection c1 = ds.getConnection();
        c1.setAutoCommit(false);
        try (Statement st = c1.createStatement()) {
            st.executeUpdate("INSERT INTO " + t + " VALUES (1)");
        }
        c1.close();  // passing validation must not commit the work the user configured to roll back

        // Validation on return must not itself end the transaction.
        assertEquals(0, adminRowCount(t), "the return validation must not turn a configured rollback into a commit");
    }

    @Test
    void returnValidationDoesNotOverrideCommitOnReturn() throws Exception {
        DataSource ds = validatingOnReturn();
        ds.getPoolProperties().setCommitOnReturn(true);
        String t = createTable(ds);

        Connection c1 = ds.getConnection();
        c1.setAutoCommit(false);
        try (Statement st = c1.createStatement()) {
            st.executeUpdate("INSERT INTO " + t + " VALUES (1)");
        }
        c1.close();  // passing validation must not discard the work the user configured to commit

        assertEquals(1, adminRowCount(t), "the return validation must not discard the work a configured commitOnReturn promised to commit");
    }
}
