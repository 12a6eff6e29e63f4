package org.apache.tomcat.jdbc.pool.interceptor;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The connection level settings (auto commit, transaction isolation, read
 * only) are applied to the physical session by {@link ConnectionState}.
 * The physical session is recycled across borrows, so the pool defaults
 * must be back in place for the next borrower.
 */
class TestSessionState extends JdbcPoolBaseTest {

    /**
     * Auto commit off differs from the JDBC default of on, so a borrower that sees it off shows
     * the configured defaults were applied.
     */
    private DataSource configuredPool() {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors(ConnectionState.class.getSimpleName());
        ds.getPoolProperties().setDefaultAutoCommit(Boolean.FALSE);
        ds.getPoolProperties().setDefaultTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        ds.getPoolProperties().setDefaultReadOnly(Boolean.FALSE);
        return ds;
    }

    @Test
    void aBorrowerSeesTheConfiguredDefaults() throws Exception {
        DataSource ds = configuredPool();
        ds.createPool();
        try (Connection c = ds.getConnection()) {
            Assertions.assertFalse(c.getAutoCommit(), "the configured auto commit must apply");
            Assertions.assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation(),
                    "the configured isolation level must apply");
            Assertions.assertFalse(c.isReadOnly(), "the configured read-only state must apply");
        }
    }

    @Test
    void theDefaultsAreRestoredForTheNextBorrower() throws Exception {
        DataSource ds = configuredPool();
        ds.createPool();

        try (Connection first = ds.getConnection()) {
            // The marker lets the second borrow prove it was handed this same session.
            setSessionMarker(first, 21);
            // Every setting is moved away from its pool default, so the restore can be seen on the
            // next borrow.
            first.setAutoCommit(true);
            first.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            first.setReadOnly(true);
            Assertions.assertTrue(first.getAutoCommit());
            Assertions.assertTrue(first.isReadOnly());
        }

        try (Connection second = ds.getConnection()) {
            // The defaults have to be restored on the same session, not on
            // a fresh connection
            Assertions.assertEquals(Integer.valueOf(21), sessionMarker(second),
                    "the same physical session must have been reused");
            Assertions.assertFalse(second.getAutoCommit(),
                    "auto commit must be back at the pool default for the next borrower");
            Assertions.assertEquals(Connection.TRANSACTION_SERIALIZABLE, second.getTransactionIsolation(),
                    "the isolation level must be back at the pool default");
            Assertions.assertFalse(second.isReadOnly(),
                    "the read-only flag must be back at the pool default");

            // Manual commit, time to prove it on the session
            String table = uniqueTable();
            try (Connection admin = adminConnection(); Statement st = admin.createStatement()) {
                st.execute("CREATE TABLE " + table + " (v INT)");
            }
            try (Statement st = second.createStatement()) {
                st.executeUpdate("INSERT INTO " + table + " VALUES (1)");
            }
            // Another session sees nothing while the write is uncommitted
            Assertions.assertEquals(0, adminRowCount(table),
                    "an uncommitted write must not be visible on a session in manual commit mode");
            // Rolled back so the row never lands and the table stays empty.
            second.rollback();
        }
        // One surviving physical session for both borrows: the state was
        // restored, not by throwing the session away
        Assertions.assertEquals(1, poolSessions(), "the session must have survived the state changes");
    }

    @Test
    void theReadOnlyFlagDoesNotOutliveTheBorrower() throws Exception {
        DataSource ds = configuredPool();
        String table = uniqueTable();
        ds.createPool();
        try (Connection admin = adminConnection(); Statement st = admin.createStatement()) {
            st.execute("CREATE TABLE " + table + " (v INT)");
        }

        try (Connection reader = ds.getConnection()) {
            // Set only inside this borrow; closing the connection hands the session back with the
            // flag still set unless it is reset.
            reader.setReadOnly(true);
            Assertions.assertTrue(reader.isReadOnly(),
                    "the borrower's own change must be visible to it");
        }

        // The physical session has to drop the flag again before the next
        // borrower gets it
        try (Connection writer = ds.getConnection()) {
            Assertions.assertFalse(writer.isReadOnly(),
                    "the read-only flag must not leak to the next borrower");
            // A write is the practical proof that the session itself is writable again, not only
            // that isReadOnly reports false.
            try (Statement st = writer.createStatement()) {
                Assertions.assertEquals(1,
                        st.executeUpdate("INSERT INTO " + table + " VALUES (2)"),
                        "the next borrower must be able to write again");
            }
            // The pool default is manual commit, so without this commit the admin session would
            // count 0 rows.
            writer.commit();
        }
        Assertions.assertEquals(1, adminRowCount(table));
    }
}
