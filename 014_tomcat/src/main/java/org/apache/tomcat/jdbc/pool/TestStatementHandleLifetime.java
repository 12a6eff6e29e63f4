/*
 * Checks that statement and result set handles are bound to the borrow that created them. Each
 * test sets maxActive and maxIdle to 1 before createPool, so the second getConnection reuses the
 * one physical connection, which the session markers confirm. Handles from the first borrow must
 * then report closed, refuse work with a message about being returned to the pool, and leave the
 * second borrower's session untouched. One test adds the StatementCache interceptor and checks
 * that a cached prepared statement is reused with the new borrower's parameters.
 */
package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.interceptor.StatementCache;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class TestStatementHandleLifetime extends JdbcPoolBaseTest {

    /*
     * Borrows a connection, marks its session and runs a query on it.
     */
    private void useConnection(DataSource ds, int marker) throws SQLException {
        // All three resources close in reverse order at the end of the block, returning the
        // connection to the pool.
        try (Connection con = ds.getConnection();
                Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT 1")) {
            setSessionMarker(con, marker);
            Assertions.assertTrue(rs.next());
        }
    }

    @Test
    void aStatementDoesNotOutliveTheBorrowThatCreatedIt() throws Exception {
        DataSource ds = newDataSource();
        // With maxActive and maxIdle both 1, the connection returned by the first close is the
        // only one, so the next borrow gets it again.
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setMaxIdle(1);
        ds.createPool();

        Connection first = ds.getConnection();
        Statement survivor = first.createStatement();
        Assertions.assertFalse(survivor.isClosed());
        // Ends the first borrow while the statement is still referenced and never closed by the
        // test.
        first.close();

        // the pool returns the same physical connection
        Connection second = ds.getConnection();
        // Marker 5150 is written on the second borrow so a later read can show the retired
        // statement changed nothing.
        setSessionMarker(second, 5150);

        Assertions.assertTrue(survivor.isClosed(),
                "a statement whose borrow ended must report itself closed");
        // A driver error from the missing table would also be an SQLException, so the message
        // check below is what shows the handle itself refused the call.
        SQLException thrown = Assertions.assertThrows(SQLException.class,
                () -> survivor.execute("INSERT INTO NONEXISTENT_TABLE_YET VALUES (1)"),
                "a statement whose borrow ended must not run against the next borrower's session");
        Assertions.assertTrue(thrown.getMessage().contains("returned to the pool"),
                "the failure must say what happened, but said: " + thrown.getMessage());
        Assertions.assertThrows(SQLException.class, () -> survivor.unwrap(Statement.class),
                "a retired handle must not reach the driver through unwrap()");
        // closing a retired handle stays a no-op
        survivor.close();
        survivor.close();

        // the write above did not touch this borrower's session
        Assertions.assertEquals(Integer.valueOf(5150), sessionMarker(second),
                "the second borrower's session must be untouched");
        second.close();
    }

    @Test
    void aResultSetDoesNotOutliveTheBorrowItWasReadFrom() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setMaxIdle(1);
        ds.createPool();

        Connection first = ds.getConnection();
        Statement st = first.createStatement();
        ResultSet survivor = st.executeQuery("SELECT 1");
        Assertions.assertTrue(survivor.next(), "the cursor is live during the borrow");
        first.close();

        Assertions.assertTrue(survivor.isClosed(),
                "a result set whose borrow ended must report itself closed");
        SQLException thrown = Assertions.assertThrows(SQLException.class, survivor::next,
                "a result set whose borrow ended must not read the next borrower's session");
        Assertions.assertTrue(thrown.getMessage().contains("returned to the pool"),
                "the failure must say what happened, but said: " + thrown.getMessage());
        // closing a retired handle stays a no-op
        survivor.close();

        // A full borrow, query and return cycle must still work on the one-connection pool after
        // the retired result set.
        useConnection(ds, 5150);
    }

    /*
     * The handle is retired and the connection is reused normally; a new borrower gets working statements and
     * the same session, which carries the marker the first borrower left there.
     */
    @Test
    void theNextBorrowerGetsWorkingHandlesOverTheSameSession() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setMaxIdle(1);
        ds.createPool();

        Connection first = ds.getConnection();
        Statement retired = first.createStatement();
        // 4242 is set on the first borrow and read back on the second, which shows the session is
        // the same.
        setSessionMarker(first, 4242);
        first.close();

        try (Connection second = ds.getConnection()) {
            Assertions.assertEquals(Integer.valueOf(4242), sessionMarker(second),
                    "the next borrower holds the same physical session");
            try (Statement st = second.createStatement();
                    ResultSet rs = st.executeQuery("SELECT 1")) {
                Assertions.assertTrue(rs.next(), "the new borrower's statement must work");
            }
            // The statement left open on the first borrow must still report closed while the
            // second borrow is active.
            Assertions.assertTrue(retired.isClosed(),
                    "while the previous borrow's handle stays retired");
        }
    }

    /*
     * With the statement cache, the driver statement the first borrower closed is handed to the next
     * borrower, which must get it working with its own parameters.
     */
    @Test
    void aCachedStatementArrivesWorkingForTheNextBorrower() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setMaxIdle(1);
        // Caches up to 10 prepared statements and no callable ones.
        ds.getPoolProperties().setJdbcInterceptors(
                StatementCache.class.getName() + "(prepared=true,callable=false,max=10)");
        ds.createPool();

        Connection first = ds.getConnection();
        PreparedStatement retired = first.prepareStatement("SELECT ?");
        // Keeps the underlying statement object so its identity can be compared on the next
        // borrow.
        Statement cached = driverStatement(retired);
        retired.setInt(1, 1);
        try (ResultSet rs = retired.executeQuery()) {
            Assertions.assertTrue(rs.next());
        }
        // The test expects this close to hand the driver statement to the cache, as the assertSame
        // below requires.
        retired.close();
        first.close();

        try (Connection second = ds.getConnection()) {
            PreparedStatement recycled = second.prepareStatement("SELECT ?");
            Assertions.assertSame(cached, driverStatement(recycled),
                    "the cached statement must be the one the second borrower got");
            // Binding 2 instead of the first borrow's 1 means a result of 2 shows this borrower's
            // parameter was used, not a stale one.
            recycled.setInt(1, 2);
            try (ResultSet rs = recycled.executeQuery()) {
                Assertions.assertTrue(rs.next());
                Assertions.assertEquals(2, rs.getInt(1),
                        "the recycled statement must answer with this borrower's parameters");
            }
            Assertions.assertTrue(retired.isClosed(),
                    "and the handle the first borrower closed must stay closed");
            recycled.close();
        }
    }

}
