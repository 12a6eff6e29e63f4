package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * {@link PooledConnection} derives the state of a proxy, such as being closed or the session
 * properties, from the physical connection it holds. Without a physical connection the delegations
 * must report a closed connection or fail with a {@code SQLException} instead of throwing a
 * {@code NullPointerException}.
 */
class TestMBeanDelegationWhenDisconnected extends JdbcPoolBaseTest {

    /**
     * Uses the two-argument constructor without calling connect, so the object holds no physical
     * connection; only the delegations in that state are under test.
     */
    private static PooledConnection disconnectedPooledConnection(ConnectionPool pool) {
        return new PooledConnection(pool.getPoolProperties(), pool);
    }

    /**
     * A connection without a physical connection is not open. It has no session to touch and meets
     * clearWarnings, while {@link ConnectionPool#shouldClose} closes it instead of returning it to the
     * pool.
     */
    @Test
    void stateDelegationReportsClosedWithoutANullPointer() throws Exception {
        DataSource ds = newDataSource();
        ds.createPool();
        ConnectionPool pool = ds.getPool();

        PooledConnection disconnected = disconnectedPooledConnection(pool);

        // Each check runs on its own line so one accessor that dereferences the missing connection
        // fails that check alone, without hiding the others.
        Assertions.assertTrue(disconnected.isClosed(), "a pooled connection without a physical connection is closed");
        Assertions.assertDoesNotThrow(disconnected::clearWarnings);
        Assertions.assertTrue(pool.shouldClose(disconnected, 2),
                "a pooled connection without a physical connection must be closed rather than returned to the pool");
    }

    /**
     * A connection without a physical connection has no session attributes either. The delegations
     * fail with a SQLException instead of dereferencing a missing physical connection.
     */
    @Test
    void attributeDelegationFailsWithSQLExceptionNotANullPointer() throws Exception {
        DataSource ds = newDataSource();
        ds.createPool();
        ConnectionPool pool = ds.getPool();

        PooledConnection disconnected = disconnectedPooledConnection(pool);

        // assertThrows fails if a NullPointerException or any other type escapes, so a dereference
        // of the missing connection cannot pass here.
        Assertions.assertThrows(SQLException.class, disconnected::getAutoCommit);
        Assertions.assertThrows(SQLException.class, disconnected::getCatalog);
        Assertions.assertThrows(SQLException.class, disconnected::getHoldability);
        Assertions.assertThrows(SQLException.class, disconnected::isReadOnly);
        Assertions.assertThrows(SQLException.class, disconnected::getSchema);
        Assertions.assertThrows(SQLException.class, disconnected::getTransactionIsolation);
    }

    /**
     * For a live connection the delegation continues to use the existing physical connection. After the
     * session is returned to the pool, the physical connection is kept, so the same delegations reach a
     * live (now idle) session again.
     */
    @Test
    void delegationStillReachesTheLivePhysicalConnection() throws Exception {
        DataSource ds = newDataSource();
        Connection handle = ds.getConnection();
        PooledConnection pooled = handle.unwrap(PooledConnection.class);

        Assertions.assertFalse(pooled.isClosed());
        Assertions.assertTrue(pooled.getAutoCommit());
        Assertions.assertNotNull(pooled.getCatalog());
        Assertions.assertNotNull(pooled.getSchema());
        Assertions.assertFalse(pooled.isReadOnly());
        // Exact values depend on the driver, so only ranges are asserted. The JDBC holdability
        // constants are 1 and 2, hence greater than zero.
        Assertions.assertTrue(pooled.getTransactionIsolation() >= 0);
        Assertions.assertTrue(pooled.getHoldability() > 0);
        pooled.clearWarnings();

        // Closing the handle returns this PooledConnection to the pool rather than disconnecting
        // it, so the same object is checked again below.
        handle.close();
        Assertions.assertFalse(pooled.isClosed(), "a returned connection keeps its physical session");
        Assertions.assertTrue(pooled.getAutoCommit(), "the delegation methods still reach the idle session");
    }
}
