/*
 * Checks that turning off useStatementFacade has no effect: statements and result sets handed out
 * by the pool stay tied to the borrow they came from. Each test uses a pool limited to one
 * connection, so the second borrow reuses the session the first one returned. A session marker on
 * that session shows whether a leftover handle reached the next borrower. The setting itself is
 * still stored and reported.
 */
package org.apache.tomcat.jdbc.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Test;

/**
 * {@code useStatementFacade} is deprecated and ignored: statements are always
 * wrapped, so even a configuration that asks for no facade must not hand out
 * handles that stay usable after the borrow ended.
 */
class TestStatementFacadeAlwaysUsed extends JdbcPoolBaseTest {

    /**
     * Builds a data source that asks for no statement facade and caps the pool at a single
     * connection, then creates the pool.
     */
    private DataSource facadelessConfiguration() throws SQLException {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setUseStatementFacade(false);
        // With maxActive and maxIdle both 1, a second borrow has to get the same physical session
        // back, and the marker preconditions in the tests rely on that.
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setMaxIdle(1);
        // The pool is created after the property change so it sees the
        // deprecated value.
        ds.createPool();
        return ds;
    }

    /**
     * assertSame checks reference identity, so each getConnection path must return the very proxy
     * the pool lent out, not an equal-looking object.
     */
    @Test
    void aStatementFromDeprecatedFacadelessConfigurationReportsThePooledHandle() throws Exception {
        DataSource ds = facadelessConfiguration();
        try (Connection pooled = ds.getConnection()) {
            // The interface getter must report the pooled handle, never the
            // driver's connection.
            try (Statement plain = pooled.createStatement()) {
                assertSame(pooled, plain.getConnection(),
                        "the facadeless request must not resurrect the driver's connection behind getConnection()");
            }
            try (Statement prepared = pooled.prepareStatement("SELECT 1")) {
                assertSame(pooled, prepared.getConnection(),
                        "a prepared statement must report the pooled handle as well");
            }
            try (Statement st = pooled.createStatement();
                    ResultSet rs = st.executeQuery("SELECT 1")) {
                assertSame(pooled, rs.getStatement().getConnection(),
                        "the connection reached through a result set must be the pooled handle");
            }
        }
    }

    @Test
    void aStatementFromDeprecatedFacadelessConfigurationIsRetiredWithTheBorrow() throws Exception {
        DataSource ds = facadelessConfiguration();
        Connection first = ds.getConnection();
        // Marker 7 tags the physical session so that later reads show both that it was reused and
        // that nothing overwrote it.
        setSessionMarker(first, 7);
        // The statement is created during the first borrow and kept past close(), which makes it
        // the leftover handle under test.
        Statement survivor = first.createStatement();
        first.close();

        Connection second = ds.getConnection();
        assertEquals(7, sessionMarker(second).intValue(),
                "precondition: the pool re-armed the same physical session");

        // Had this statement run, it would set the marker on the session now held by second, which
        // the check for 7 below would catch.
        SQLException thrown = assertThrows(SQLException.class,
                () -> survivor.execute("SET @POOL_TEST_MARKER = 999"),
                "a statement whose borrow ended must not run against the next borrower's session");
        // Matching the facade's message separates the pool refusing the call from some other
        // SQLException raised by the driver.
        assertTrue(thrown.getMessage()
                .contains("The pooled connection this statement was created from has been returned to the pool."),
                "the failure must be the facade's wording, but said: " + thrown.getMessage());
        assertEquals(7, sessionMarker(second).intValue(),
                "the next borrower's session must be untouched");

        // The retired handle still answers closed-state, identity and close
        // calls without failing.
        assertTrue(survivor.isClosed(), "a retired handle reports itself closed");
        assertTrue(survivor.equals(survivor), "equals stays answerable on the retired handle");
        int hash = survivor.hashCode();
        assertEquals(hash, survivor.hashCode(), "hashCode stays a stable value on the retired handle");
        // Both close calls must return normally on an already retired handle.
        survivor.close();
        survivor.close();

        // Closing the leftover handle must not disturb statements that the current borrower
        // creates.
        try (Statement st = second.createStatement();
                ResultSet rs = st.executeQuery("SELECT 1")) {
            assertTrue(rs.next(), "the current borrower must get working handles");
        }
        second.close();
    }

    @Test
    void aResultSetFromDeprecatedFacadelessConfigurationIsSealedWithTheBorrow() throws Exception {
        DataSource ds = facadelessConfiguration();
        Connection first = ds.getConnection();
        setSessionMarker(first, 8);
        Statement st = first.createStatement();
        // The query yields 10 rows, and the next() that follows leaves the cursor on the first one
        // while the borrow is still open.
        ResultSet survivor = st.executeQuery("SELECT X FROM SYSTEM_RANGE(1,10)");
        assertTrue(survivor.next(), "the cursor is live during the borrow");
        first.close();

        Connection second = ds.getConnection();
        assertEquals(8, sessionMarker(second).intValue(),
                "precondition: the pool re-armed the same physical session");

        // The result set reports itself closed even though close() was never called on it, only on
        // its connection.
        assertTrue(survivor.isClosed(), "a result set whose borrow ended must report itself closed");
        SQLException thrown = assertThrows(SQLException.class, survivor::next,
                "a result set whose borrow ended must not read the next borrower's session");
        assertTrue(thrown.getMessage()
                .contains("The pooled connection this result set was read from has been returned to the pool."),
                "the failure must be the facade's wording, but said: " + thrown.getMessage());
        assertEquals(8, sessionMarker(second).intValue(),
                "the next borrower's session must be untouched");

        // Closing a sealed result set must not throw, and the probe that follows shows the second
        // borrow still works.
        survivor.close();
        try (Statement probe = second.createStatement();
                ResultSet rs = probe.executeQuery("SELECT 1")) {
            assertTrue(rs.next(), "the current borrower must get working handles");
        }
        second.close();
    }

    @Test
    void theDeprecatedValueIsStillStoredAndReported() throws Exception {
        DataSource ds = facadelessConfiguration();
        try (Connection pooled = ds.getConnection()) {
            assertFalse(pooled.isClosed(),
                    "precondition: the pool serves connections from a configuration that asks for no facade");
        }
        // The property is deprecated, not removed: the configured value is
        // still reported.
        assertFalse(ds.getUseStatementFacade(), "the data source must keep reporting the configured value");
        assertFalse(ds.getPoolProperties().getUseStatementFacade(),
                "the pool properties must keep storing the configured value");
    }
}
