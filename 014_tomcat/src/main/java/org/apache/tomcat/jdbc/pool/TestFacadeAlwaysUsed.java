package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * <p>
 * A borrowed handle must stay disposable even when the deprecated switch turns the disposable
 * connection facade off: a stale close must not reach the connection of the current borrower.
 * </p>
 * <p>
 * Methods answered locally - among them {@code toString}, {@code equals} and {@code hashCode} - must
 * keep the contract of the configurations with a facade in this configuration, too.
 * </p>
 */
class TestFacadeAlwaysUsed extends JdbcPoolBaseTest {

    /**
     * Every test in this class uses the deprecated switch that turns the facade off.
     */
    private DataSource facadelessConfiguration() {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setUseDisposableConnectionFacade(false);
        return ds;
    }

    @Test
    void aHandleFromDeprecatedFacadelessConfigurationStaysDisposable() throws Exception {
        DataSource ds = facadelessConfiguration();

        Connection first = ds.getConnection();
        // The marker is set through one borrow and read through the next; seeing the same value
        // shows both borrows ran on one physical session.
        setSessionMarker(first, 7);
        first.close();
        Connection second = ds.getConnection();

        // The second borrower must own the same physical session as the first one
        Assertions.assertEquals(7, sessionMarker(second).intValue(), "precondition: the pool re-armed the same physical session");

        // Closing once more must be a NOP: otherwise it hands the current borrower's connection back
        // to the pool while that borrower still holds it
        first.close();
        // Idle 0 and active 1 mean the connection is still held by the second borrower after the
        // stale close.
        Assertions.assertEquals(0, ds.getPool().getIdle(), "the stale close must not hand the current borrower's connection back to the pool");
        Assertions.assertEquals(1, ds.getPool().getActive());

        // The current borrower keeps working, and the old handle is spent for good
        setSessionMarker(second, 9);
        Assertions.assertEquals(9, sessionMarker(second).intValue());
        // The old handle must fail on use rather than act on the second borrower's session.
        Assertions.assertThrows(SQLException.class, () -> first.getAutoCommit());

        second.close();
        Assertions.assertEquals(1, ds.getPool().getIdle());
    }

    @Test
    void aReleasedHandleFromDeprecatedFacadelessConfigurationKeepsTheContract() throws Exception {
        DataSource ds = facadelessConfiguration();

        Connection pooled = ds.getConnection();
        // A released handle must keep its identity
        Assertions.assertTrue(pooled.equals(pooled));
        // The hash code is taken before close so it can be compared after.
        int hash = pooled.hashCode();

        pooled.close();
        Assertions.assertTrue(pooled.isClosed(), "a released handle reports itself closed");
        Assertions.assertFalse(pooled.isValid(1), "a released handle reports itself invalid");
        Assertions.assertNotNull(pooled.toString(), "a released handle stays printable for logging");

        Assertions.assertEquals(hash, pooled.hashCode(), "closing must not change the hash code of a handle");
        Assertions.assertTrue(pooled.equals(pooled), "closing must not change the identity of a handle");

        // Second close is a NOP, as always
        pooled.close();
    }

    @Test
    void twoBorrowsOverOneSessionAreDistinctHandlesEvenInDeprecatedConfiguration() throws Exception {
        DataSource ds = facadelessConfiguration();

        Connection first = ds.getConnection();
        setSessionMarker(first, 42);
        first.close();
        try (Connection second = ds.getConnection()) {
            // The two borrows run over one physical session, yet they are distinct handles
            Assertions.assertEquals(Integer.valueOf(42), sessionMarker(second), "the test must actually be looking at one reused physical session");
            Assertions.assertFalse(first.equals(second), "two borrows are two handles even over one physical session");
            // The two handles wrap one session, so equal hash codes would mean the identity was
            // taken from the session.
            Assertions.assertNotEquals(first.hashCode(), second.hashCode(), "two handles must not share an identity hash");
        }
    }

    @Test
    void anXaHandleFromDeprecatedFacadelessConfigurationStaysDisposable() throws Exception {
        // The pool draws its XA connections from this data source instead of opening them through
        // the driver class.
        JdbcDataSource inner = new JdbcDataSource();
        inner.setUrl(getUrl());
        inner.setUser("sa");
        inner.setPassword("");

        XADataSource ds = new XADataSource();
        ds.setDriverClassName("org.h2.Driver");
        ds.getPoolProperties().setJmxEnabled(false);
        // One initial connection and no minimum idle, so the second borrow has that same
        // connection to reuse.
        ds.getPoolProperties().setInitialSize(1);
        ds.getPoolProperties().setMinIdle(0);
        ds.getPoolProperties().setDataSource(inner);
        ds.getPoolProperties().setUseDisposableConnectionFacade(false);
        manage(ds);
        ds.createPool();

        Connection first = ds.getConnection();
        setSessionMarker(first, 5);
        first.close();

        Connection second = ds.getConnection();
        Assertions.assertEquals(5, sessionMarker(second).intValue(), "precondition: the pool re-armed the same physical session");

        // Closing once more must reach neither the live session nor the current borrower's state
        first.close();
        Assertions.assertEquals(0, ds.getPool().getIdle(), "the stale close must not hand the current borrower's connection back to the pool");
        Assertions.assertEquals(1, ds.getPool().getActive());
        Assertions.assertTrue(first.isClosed());
        Assertions.assertThrows(SQLException.class, () -> first.getAutoCommit(), "a stale XA handle must not drive the current borrower");

        second.close();
        Assertions.assertEquals(1, ds.getPool().getIdle());
    }
}
