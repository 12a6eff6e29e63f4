/*
 * Tests transaction behaviour through pooled connections and checks the results with
 * adminRowCount, which counts rows over a separate connection. Each test makes its own pool and a
 * fresh table through createTable, writes with insert, then compares the committed row count. The
 * ConnectionState tests change auto-commit, isolation or read-only on one borrow and assert that
 * the next borrow sees the configured default again. The last test holds two connections at once
 * to show that their transactions are separate.
 */
package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Transactional visibility across a pool: what commit/rollback really do at the database, what the
 * default auto-commit mode buys you, and - most importantly - that an uncommitted transaction
 * cannot survive a borrow boundary and leak into the next user.
 */
class TestTransaction extends JdbcPoolBaseTest {

    /** Creates a fresh single-column table and returns its name. */
    private String createTable(final DataSource ds) throws Exception {
        // A per-test name means the tests do not share rows.
        final String t = uniqueTable();
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE " + t + " (v INT)");
        }
        return t;
    }

    /**
     * The caller keeps ownership of c; only the Statement is closed here, so the row joins
     * whatever transaction c has open.
     */
    private void insert(final Connection c, final String table, final int value) throws Exception {
        try (Statement st = c.createStatement()) {
            st.executeUpdate("INSERT INTO " + table + " VALUES (" + value + ")");
        }
    }

    @Test
    void autoCommitIsDefaultAndPersistsImmediately() throws Exception {
        final DataSource ds = newDataSource();
        final String t = createTable(ds);
        try (Connection c = ds.getConnection()) {
            // No default is configured here, so the pool's own default applies; with auto-commit
            // on, each statement commits as it runs.
            Assertions.assertTrue(c.getAutoCommit(), "auto-commit is the pool default");
            insert(c, t, 1);
            Assertions.assertEquals(1, adminRowCount(t));
        }
    }

    @Test
    void explicitRollbackDiscardsWork() throws Exception {
        final DataSource ds = newDataSource();
        final String t = createTable(ds);
        try (Connection c = ds.getConnection()) {
            // With auto-commit off, the insert opens a transaction that stays open until commit or
            // rollback.
            c.setAutoCommit(false);
            insert(c, t, 1);
            // Uncommitted work is invisible to the admin connection.
            Assertions.assertEquals(0, adminRowCount(t), "uncommitted work is invisible");
            c.rollback();
            Assertions.assertEquals(0, adminRowCount(t));
        }
        // Still 0 after the connection goes back to the pool: nothing committed the discarded row
        // on return.
        Assertions.assertEquals(0, adminRowCount(t));
    }

    @Test
    void explicitCommitPersistsWork() throws Exception {
        final DataSource ds = newDataSource();
        final String t = createTable(ds);
        try (Connection c = ds.getConnection()) {
            c.setAutoCommit(false);
            insert(c, t, 1);
            c.commit();
            Assertions.assertEquals(1, adminRowCount(t));
            // The first commit ended the transaction, so this insert starts a new one; the count
            // reaches 2 only after the second commit.
            insert(c, t, 2);
            c.commit();
            Assertions.assertEquals(2, adminRowCount(t));
        }
    }

    /**
     * Work left uncommitted at the borrow boundary must not leak to the next borrower. With
     * {@code rollbackOnReturn} the pool rolls the transaction back when the connection is returned.
     * We assert the outcome, not the mechanism.
     */
    @Test
    void rollbackOnReturnDiscardsUncommittedWork() throws Exception {
        final DataSource ds = newDataSource();
        // Connections start with auto-commit off, so the insert below is left uncommitted without
        // any explicit call.
        ds.getPoolProperties().setDefaultAutoCommit(Boolean.FALSE);
        ds.getPoolProperties().setRollbackOnReturn(true);
        final String t = createTable(ds);

        final Connection c1 = ds.getConnection();
        insert(c1, t, 1);
        // Returned with the insert still uncommitted; the rollback on return is expected to happen
        // at this point.
        c1.close();
        // The uncommitted row must not survive - checked via the admin connection, not the API.
        Assertions.assertEquals(0, adminRowCount(t), "uncommitted work must not survive");

        // If c2 is the same physical connection, an open transaction left over from c1 would let
        // it see its own uncommitted row; a count of 0 checks that session too, not only other
        // sessions.
        try (Connection c2 = ds.getConnection();
                Statement st = c2.createStatement();
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + t)) {
            Assertions.assertTrue(rs.next());
            Assertions.assertEquals(0, rs.getInt(1), "the next borrower must not observe the previous work");
        }
    }

    /** The pool must hand back a clean, properly-defaulted connection - observed via ConnectionState. */
    @Test
    void configuredDefaultAutoCommitIsRestoredForNextBorrower() throws Exception {
        final DataSource ds = newDataSource();
        ds.getPoolProperties().setDefaultAutoCommit(Boolean.TRUE);
        // ConnectionState is the interceptor these three tests rely on to put the configured
        // defaults back on a connection between borrows.
        ds.getPoolProperties().setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.ConnectionState");

        try (Connection c1 = ds.getConnection()) {
            Assertions.assertTrue(c1.getAutoCommit(), "configured default");
            // Changed away from the default and then returned without being reset by hand.
            c1.setAutoCommit(false);
            Assertions.assertFalse(c1.getAutoCommit());
        }
        try (Connection c2 = ds.getConnection()) {
            Assertions.assertTrue(c2.getAutoCommit(), "configured default must be restored before the next borrow");
        }
    }

    @Test
    void configuredDefaultIsolationIsRestoredForNextBorrower() throws Exception {
        final DataSource ds = newDataSource();
        ds.getPoolProperties().setDefaultTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        ds.getPoolProperties().setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.ConnectionState");

        try (Connection c1 = ds.getConnection()) {
            Assertions.assertEquals(Connection.TRANSACTION_READ_COMMITTED, c1.getTransactionIsolation(), "configured default");
            // SERIALIZABLE differs from the configured READ_COMMITTED, so a leak would show in
            // c2's isolation level.
            c1.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            Assertions.assertEquals(Connection.TRANSACTION_SERIALIZABLE, c1.getTransactionIsolation());
        }
        try (Connection c2 = ds.getConnection()) {
            Assertions.assertEquals(Connection.TRANSACTION_READ_COMMITTED, c2.getTransactionIsolation(),
                    "configured default must not leak to the next borrower");
        }
    }

    @Test
    void configuredDefaultReadOnlyIsRestoredAndNextBorrowerCanWrite() throws Exception {
        final DataSource ds = newDataSource();
        ds.getPoolProperties().setDefaultReadOnly(Boolean.FALSE);
        ds.getPoolProperties().setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.ConnectionState");
        final String t = createTable(ds);

        try (Connection c1 = ds.getConnection()) {
            c1.setReadOnly(true);
            Assertions.assertTrue(c1.isReadOnly());
        }
        try (Connection c2 = ds.getConnection()) {
            Assertions.assertFalse(c2.isReadOnly(), "configured default must be restored before the next borrow");
            // The insert shows that c2 can really write, not just report that it is not read-only;
            // auto-commit makes the row visible to adminRowCount.
            insert(c2, t, 1);
        }
        Assertions.assertEquals(1, adminRowCount(t));
    }

    @Test
    void transactionsAcrossBorrowBoundariesAreIndependent() throws Exception {
        final DataSource ds = newDataSource();
        // Two slots are needed so a and b can be held at the same time; with only one, the second
        // borrow would wait.
        ds.getPoolProperties().setMaxActive(2);
        final String t = createTable(ds);

        try (Connection a = ds.getConnection(); Connection b = ds.getConnection()) {
            a.setAutoCommit(false);
            b.setAutoCommit(false);
            insert(a, t, 1);
            insert(b, t, 2);
            // b rolls back before a commits, so a rollback that reached a's work would leave 0
            // rows, and a commit that took in b's row would leave 2.
            b.rollback();
            a.commit();
            // 1 not 0/2: a's write survives, b's rollback discarded only b's write.
            Assertions.assertEquals(1, adminRowCount(t), "one connection's rollback must not undo the other's commit");
        }
    }
}
