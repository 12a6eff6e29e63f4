/*
 * Tests that a prepared statement cached by StatementCache, and borrowed on a connection the pool
 * then releases as abandoned, still closes its driver statement when closed afterwards. The test
 * prepares and runs an insert, keeps the driver statement, then makes the connection look
 * abandoned by zeroing its timestamp and running the pool's check. Once sessions drop to zero and
 * the cache reports size -1, it closes the handle and checks both it and the driver statement.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.apache.tomcat.jdbc.pool.PooledConnection;
import org.apache.tomcat.jdbc.pool.ProxyConnection;
import org.junit.jupiter.api.Test;

/**
 * Checks that closing a cached prepared statement after its session was
 * released as abandoned still closes the underlying driver statement.
 */
class TestStatementCacheCloseAfterDisposal extends JdbcPoolBaseTest {

    @Test
    void aStatementClosedAfterItsSessionWasAbandonedClosesThroughTheDriver() throws Exception {
        DataSource ds = newDataSource();
        PoolConfiguration properties = ds.getPoolProperties();
        properties.setJdbcInterceptors(StatementCache.class.getName() + "(prepared=true,max=5)");
        properties.setRemoveAbandoned(true);
        // A one-second timeout; the zeroed timestamp below makes the connection exceed it at once.
        properties.setRemoveAbandonedTimeout(1);
        properties.setInitialSize(0);

        String table = uniqueTable();
        // The pool exists before the table is made through the admin connection.
        ds.createPool();
        try (Connection admin = adminConnection(); Statement st = admin.createStatement()) {
            st.execute("CREATE TABLE " + table + " (v INT)");
        }

        Connection abandoned = ds.getConnection();
        PreparedStatement statement = abandoned.prepareStatement("INSERT INTO " + table + " VALUES (?)");
        // Captured before abandonment, so the driver statement can be checked after the pooled
        // side is gone.
        Statement physical = driverStatement(statement);
        statement.setInt(1, 1);
        assertEquals(1, statement.executeUpdate());

        PooledConnection pooled = interceptorOf(abandoned, ProxyConnection.class).getDelegateConnection();
        StatementCache cache = interceptorOf(abandoned, StatementCache.class);

        // Timestamp 0 makes the borrow look far older than the timeout, so checkAbandoned releases
        // it now instead of waiting.
        pooled.setTimestamp(0L);
        ds.getPool().checkAbandoned();
        assertTrue(pooled.isReleased(), "precondition: the pool must have released the abandoned session");
        awaitSessions(0);
        // -1 is what the assertion treats as the interceptor no longer bound to the pool-wide
        // counter.
        assertEquals(-1, cache.getCacheSize(), "precondition: the disposal reset must have unbound the interceptor" +
                " from the pool-wide counter");

        // This close happens only after disposal, which is the case under test.
        statement.close();

        assertTrue(physical.isClosed(), "the close must have reached the driver and closed its statement");
        assertTrue(statement.isClosed(), "the pooled handle must report itself closed afterwards");
        // A second close must not throw on the already-closed handle.
        statement.close();
    }
}
