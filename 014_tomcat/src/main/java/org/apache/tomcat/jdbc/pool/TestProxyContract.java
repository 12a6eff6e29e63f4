/*
 * Checks the Connection facade the pool hands out against what a caller relies on. Once closed, it
 * stays closed and unusable even after its physical session has gone to the next borrower, and a
 * second close is ignored. Equality and hash code follow the facade, not the shared session, and
 * equals never throws. The driver's own session stays reachable through
 * javax.sql.PooledConnection. Each test builds a fresh pool with newDataSource and createPool and
 * follows the physical sessions through the base helpers setSessionMarker, sessionMarker and
 * poolSessions.
 */
package org.apache.tomcat.jdbc.pool;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Contract of the connection facade handed out by the pool: closed state, equality, hash code
 * and access to the physical session.
 */
class TestProxyContract extends JdbcPoolBaseTest {

    /**
     * A facade is dead once it has been put back into the pool, even when its physical session
     * is handed to the next borrower.
     */
    @Test
    void aClosedFacadeStaysClosedAfterTheSessionIsReborrowed() throws Exception {
        final DataSource ds = newDataSource();
        ds.createPool();
        final Connection first = ds.getConnection();
        // Stamps 31 on the physical session, so the next borrow can show it got the same session
        // back.
        setSessionMarker(first, 31);
        Assertions.assertFalse(first.isClosed());
        first.close();
        Assertions.assertTrue(first.isClosed(), "a returned facade must report itself closed");
        try (Connection second = ds.getConnection()) {
            // The marker travels with the session, not the facade. Reading 31 through second shows
            // both facades sit on one session, which is what gives the checks on first below their
            // point.
            Assertions.assertEquals(Integer.valueOf(31), sessionMarker(second),
                    "the next borrower must get the very same physical session back");
            Assertions.assertFalse(second.isClosed(), "the new facade must be usable");
            Assertions.assertTrue(first.isClosed(),
                    "a closed facade must stay closed while its session works for somebody else");
            // The session behind first is live and in use by second. isValid(1), with a one-second
            // timeout, answering false shows the facade's own closed state is consulted.
            Assertions.assertFalse(first.isValid(1),
                    "a closed facade must report itself invalid, not its session's state");
            // A statement from first would run on second's session; the facade must throw
            // SQLException instead.
            Assertions.assertThrows(SQLException.class, first::createStatement,
                    "a disposed facade must refuse to hand out work for the session");
        }
    }

    /**
     * A second {@code close()} on the same facade must not return the session twice.
     */
    @Test
    void closingTheSameFacadeTwiceIsHarmless() throws Exception {
        final DataSource ds = newDataSource();
        ds.createPool();
        final Connection pooled = ds.getConnection();
        pooled.close();
        // The second close must be a no-op. A repeated return would show as an extra idle entry
        // for the one session.
        pooled.close();
        Assertions.assertTrue(pooled.isClosed());
        // One idle connection over one physical session is the state after a single return.
        Assertions.assertEquals(1, ds.getIdle());
        Assertions.assertEquals(1, poolSessions());
    }

    /**
     * Equality and hash code belong to the facade, not to the physical session it shares with
     * other borrows.
     */
    @Test
    void everyBorrowGetsItsOwnFacadeIdentity() throws Exception {
        final DataSource ds = newDataSource();
        ds.createPool();
        final Connection first = ds.getConnection();
        Assertions.assertTrue(first.equals(first), "a facade must be equal to itself");
        // Taken while open, so the checks after close compare against the hash of the live facade.
        final int firstHash = first.hashCode();
        Assertions.assertEquals(firstHash, first.hashCode(), "hashCode must be stable");
        first.close();
        Assertions.assertTrue(first.equals(first), "closing must not change the identity of a facade");
        Assertions.assertEquals(firstHash, first.hashCode(), "closing must not change the hash code of a facade");
        try (Connection second = ds.getConnection()) {
            // The session is shared with second, so an equals or hashCode derived from the session
            // would fail these checks.
            Assertions.assertFalse(first.equals(second), "two borrows are two facades even over one physical session");
            Assertions.assertFalse(second.equals(first));
            Assertions.assertNotEquals(firstHash, second.hashCode(), "two facades must not share an identity hash");
            Assertions.assertEquals(second.hashCode(), second.hashCode());
        }
    }

    /**
     * {@code equals} against {@code null} or any foreign object answers {@code false} and never
     * throws, before and after the facade is closed.
     */
    @Test
    void equalsAgainstNullOrForeignObjectsIsFalseNotAnException() throws Exception {
        final DataSource ds = newDataSource();
        ds.createPool();
        final Connection pooled = ds.getConnection();
        Assertions.assertFalse(pooled.equals(null), "Object.equals(null) must answer false, not throw");
        Assertions.assertFalse(pooled.equals("a foreign object"),
                "equals against a non-proxy must answer false, not throw");
        // A dynamic proxy of another kind, whose handler answers null to everything. The facade's
        // equals must not treat its handler as one of the pool's.
        final Object foreignProxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Runnable.class },
                (proxy, method, args) -> null);
        Assertions.assertFalse(pooled.equals(foreignProxy), "equals against a foreign dynamic proxy must answer false");
        pooled.close();
        // The same contract must hold once the facade has been disposed.
        Assertions.assertFalse(pooled.equals(null), "a disposed facade must keep the equals(null) contract");
        Assertions.assertFalse(pooled.equals("a foreign object"),
                "a disposed facade must keep the equals(non-proxy) contract");
    }

    /**
     * The facade also implements {@code javax.sql.PooledConnection}, through which the driver's
     * own session is reachable.
     */
    @Test
    void thePhysicalSessionStaysReachableThroughThePooledConnectionInterface() throws Exception {
        final DataSource ds = newDataSource();
        ds.createPool();
        try (Connection pooled = ds.getConnection()) {
            Assertions.assertInstanceOf(javax.sql.PooledConnection.class, pooled,
                            "the facade must also expose the pooled connection interface");
            // The cast is sound because assertInstanceOf passed above.
            final Connection physical = ((javax.sql.PooledConnection) pooled).getConnection();
            Assertions.assertNotNull(physical, "the underlying session must be reachable");
            // A class name in H2's package shows this is the driver's object and not another pool
            // wrapper.
            Assertions.assertTrue(physical.getClass().getName().startsWith("org.h2."),
                    "the underlying session must be the driver's own object, was " + physical.getClass().getName());
            // Compares against the URL the base class gives the pool, so the session is the pool's
            // own.
            Assertions.assertEquals(getUrl(), physical.getMetaData().getURL(),
                    "the reachable session must be the one the pool opened");
            Assertions.assertTrue(pooled.isWrapperFor(Connection.class));
            Assertions.assertFalse(pooled.isWrapperFor(XAConnection.class),
                    "a plain pool must not claim to be an XA wrapper");
        }
    }
}
