package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The {@code java.sql.Wrapper} contract of handles on real driver connections, across
 * plain and XA pools. A failed {@code unwrap} must throw {@link SQLException} - returning
 * {@code null} instead pushes failures into the caller's next statement.
 */
class TestWrapperContract extends JdbcPoolBaseTest {

    /**
     * Builds an XA pool over H2's JdbcDataSource, which supplies javax.sql.XAConnection. This
     * gives unwrap(XAConnection.class) a real target behind the handle.
     */
    private XADataSource newXaDataSource() {
        JdbcDataSource inner = new JdbcDataSource();
        inner.setUrl(getUrl());
        inner.setUser("sa");
        inner.setPassword("");

        XADataSource ds = new XADataSource();
        ds.setDriverClassName("org.h2.Driver");
        ds.getPoolProperties().setJmxEnabled(false);
        ds.getPoolProperties().setInitialSize(1);
        ds.getPoolProperties().setMinIdle(0);
        // The pool takes its connections from this configured data source, not from the driver
        // class.
        ds.getPoolProperties().setDataSource(inner);
        return manage(ds);
    }

    @Test
    void unwrapToXaConnectionOnAPlainPoolFailsAsNotAWrapperNotSilentlyReturnsNull() throws Exception {
        // No XA data source is configured, so neither the handle nor the driver connection
        // provides javax.sql.XAConnection; unwrap must fail with the not-a-wrapper error.
        DataSource ds = newDataSource();
        ds.createPool();

        try (Connection pooled = ds.getConnection()) {
            SQLException thrown = Assertions.assertThrows(SQLException.class,
                () -> pooled.unwrap(XAConnection.class),
                "unwrap must throw for an interface nothing behind the handle provides, not "
                    + "hand back a silent null");
            // The message check keeps any other SQLException from satisfying the test.
            Assertions.assertTrue(thrown.getMessage().contains("Not a wrapper"),
                "the failure must say it is a not-a-wrapper case: " + thrown.getMessage());
            // isWrapperFor has to agree with the failed unwrap above.
            Assertions.assertFalse(pooled.isWrapperFor(XAConnection.class));
        }
    }

    @Test
    void theHandleIsAWrapperOfTheInterfacesItImplementsItself() throws Exception {
        DataSource ds = newDataSource();
        ds.createPool();

        try (Connection pooled = ds.getConnection()) {
            // The handle itself implements javax.sql.PooledConnection, so it must report being one.
            Assertions.assertTrue(pooled.isWrapperFor(javax.sql.PooledConnection.class),
                "isWrapperFor must honour an interface the handle itself implements");
            Object unwrapped = pooled.unwrap(javax.sql.PooledConnection.class);
            // Since the handle itself implements the interface, unwrap returns the handle and not
            // an object behind it.
            Assertions.assertSame(pooled, unwrapped, "unwrapping an interface to the interface itself must return the handle");
        }
    }

    @Test
    void unwrappingThePrimaryInterfaceStillReachesThePhysicalConnection() throws Exception {
        // Unwrapping to the primary interface returns the physical connection, not the handle.
        DataSource ds = newDataSource();
        ds.createPool();

        try (Connection pooled = ds.getConnection()) {
            Assertions.assertTrue(pooled.isWrapperFor(Connection.class));
            Connection physical = pooled.unwrap(Connection.class);
            Assertions.assertNotSame(pooled, physical, "unwrap(Connection.class) has always returned the physical connection");
            // The class name shows the object came from the driver and not from another pool
            // layer.
            Assertions.assertTrue(physical.getClass().getName().startsWith("org.h2."),
                "expected the driver's own connection object, got " + physical.getClass().getName());
        }
    }

    @Test
    void theInternalPooledConnectionUnwrapIdiomIsUnchanged() throws Exception {
        // unwrap(PooledConnection.class) must keep returning the pool's own pooled connection object.
        DataSource ds = newDataSource();
        ds.createPool();

        try (Connection pooled = ds.getConnection()) {
            // The unqualified PooledConnection is this package's own class, not
            // javax.sql.PooledConnection. It unwraps to the pool's internal object.
            PooledConnection internal = pooled.unwrap(PooledConnection.class);
            // The reference object is the pooled connection the interceptor currently holds.
            Assertions.assertSame(interceptorOf(pooled, ProxyConnection.class).getConnection(), internal,
                "unwrapping to the internal pooled connection must keep returning the pool's own object");
        }
    }

    @Test
    void anXaPoolStillUnwrapsToTheDriversXaConnection() throws Exception {
        // Here the interface is legitimately provided behind the handle, so unwrap must reach it.
        XADataSource ds = newXaDataSource();
        ds.createPool();

        try (Connection pooled = ds.getConnection()) {
            Assertions.assertTrue(pooled.isWrapperFor(XAConnection.class));
            Object unwrapped = pooled.unwrap(XAConnection.class);
            Assertions.assertNotNull(unwrapped);
            Assertions.assertInstanceOf(XAConnection.class, unwrapped);
            // The XA connection lies behind the handle, so it must be a different object from the
            // handle.
            Assertions.assertNotSame(pooled, unwrapped);
        }
    }

    @Test
    void theInternalPooledConnectionIsAnsweredIdenticallyByBothEntryPoints() throws Exception {
        // The handle and the interceptor must answer PooledConnection with the very same object,
        // and both must agree in isWrapperFor.
        DataSource ds = newDataSource();
        ds.createPool();

        try (Connection pooled = ds.getConnection()) {
            ProxyConnection interceptor = interceptorOf(pooled, ProxyConnection.class);

            Object viaHandle = pooled.unwrap(PooledConnection.class);
            Object viaInterceptor = interceptor.unwrap(PooledConnection.class);
            // The assertion requires identity: both paths must return one object, not two equal
            // ones.
            Assertions.assertSame(viaInterceptor, viaHandle, "the handle and the interceptor must answer the same object");
            Assertions.assertSame(interceptor.getConnection(), viaHandle,
                "the answer both entry points give is the pool's own pooled connection");

            Assertions.assertTrue(pooled.isWrapperFor(PooledConnection.class),
                "isWrapperFor must agree with the unwrap the handle answers");
            Assertions.assertTrue(interceptor.isWrapperFor(PooledConnection.class),
                "isWrapperFor must agree with the unwrap the interceptor answers");
        }
    }

    @Test
    void theUnheldPooledConnectionIsRefusedAsNotAWrapperByTheInterceptor() throws Exception {
        // After release the interceptor holds nothing, so it is not a wrapper of
        // PooledConnection anymore - and its unwrap must fail the same way its predicate says,
        // never with a null.
        DataSource ds = newDataSource();
        ds.createPool();

        Connection pooled = ds.getConnection();
        ProxyConnection interceptor = interceptorOf(pooled, ProxyConnection.class);
        // Closing releases the connection, but the interceptor reference stays usable for the
        // checks below.
        pooled.close();

        Assertions.assertFalse(interceptor.isWrapperFor(PooledConnection.class),
            "an interceptor holding nothing is not a wrapper of it");
        SQLException thrown = Assertions.assertThrows(SQLException.class, () -> interceptor.unwrap(PooledConnection.class),
            "unwrap must answer the not-a-wrapper failure isWrapperFor predicts, not hand back a silent null");
        Assertions.assertTrue(thrown.getMessage().contains("Not a wrapper"),
            "the failure must say it is a not-a-wrapper case: " + thrown.getMessage());
    }

    @Test
    void theJavaxPooledConnectionAnswerFollowsEachObjectsOwnInterfaces() throws Exception {
        // The handle is a javax.sql.PooledConnection; the interceptor is not. Both are queried
        // for the same interface.
        DataSource ds = newDataSource();
        ds.createPool();

        try (Connection pooled = ds.getConnection()) {
            ProxyConnection interceptor = interceptorOf(pooled, ProxyConnection.class);

            Assertions.assertTrue(pooled.isWrapperFor(javax.sql.PooledConnection.class));
            // The handle answers for javax.sql.PooledConnection with itself.
            Assertions.assertSame(pooled, pooled.unwrap(javax.sql.PooledConnection.class));

            // The interceptor has to decline here even though the handle it serves implements this
            // interface.
            Assertions.assertFalse(interceptor.isWrapperFor(javax.sql.PooledConnection.class),
                "the interceptor implements no javax.sql.PooledConnection");
            Assertions.assertThrows(SQLException.class, () -> interceptor.unwrap(javax.sql.PooledConnection.class),
                "unwrapping to an interface nothing behind the interceptor provides must fail, not hand back a foreign object");
        }
    }

    @Test
    void theXaConnectionIsAnsweredIdenticallyByBothEntryPoints() throws Exception {
        // Both entry points must answer with the driver's own XA connection.
        XADataSource ds = newXaDataSource();
        ds.createPool();

        try (Connection pooled = ds.getConnection()) {
            ProxyConnection interceptor = interceptorOf(pooled, ProxyConnection.class);

            Assertions.assertTrue(pooled.isWrapperFor(XAConnection.class));
            Assertions.assertTrue(interceptor.isWrapperFor(XAConnection.class));

            Object viaHandle = pooled.unwrap(XAConnection.class);
            Object viaInterceptor = interceptor.unwrap(XAConnection.class);
            Assertions.assertSame(viaInterceptor, viaHandle, "both entry points must answer with the same XA connection");
            // Both paths reach past the handle to the driver's XA object.
            Assertions.assertNotSame(pooled, viaHandle, "the XA answer is the driver's XA connection object, not the handle");
        }
    }

    @Test
    void thePlainPoolRefusalOfXaIsIdenticalThroughBothEntryPoints() throws Exception {
        // Neither object answers XAConnection, so both must deny it in isWrapperFor and throw
        // for the unwrap.
        DataSource ds = newDataSource();
        ds.createPool();

        try (Connection pooled = ds.getConnection()) {
            ProxyConnection interceptor = interceptorOf(pooled, ProxyConnection.class);

            Assertions.assertFalse(pooled.isWrapperFor(XAConnection.class));
            Assertions.assertFalse(interceptor.isWrapperFor(XAConnection.class));
            // Both entry points must throw and not return null, which matches their false
            // isWrapperFor answers.
            Assertions.assertThrows(SQLException.class, () -> pooled.unwrap(XAConnection.class));
            Assertions.assertThrows(SQLException.class, () -> interceptor.unwrap(XAConnection.class));
        }
    }
}
