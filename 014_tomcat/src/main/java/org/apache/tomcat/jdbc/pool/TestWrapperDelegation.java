package org.apache.tomcat.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.h2.jdbc.JdbcConnection;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * A wrapper anywhere in the chain below a pooled handle or the pool's data source is reachable
 * through {@code isWrapperFor} and {@code unwrap}. Covers a driver that wraps another driver's
 * connection and a configured data source that is a wrapper in its own right.
 */
class TestWrapperDelegation extends JdbcPoolBaseTest {

    @Test
    void aPooledHandleUnwrapsThroughADriverThatWrapsAnotherDriversConnection() throws Exception {
        DataSource ds = newDataSource();
        // The pool loads this driver by class name, which is why WrappingDriver is a public static
        // class.
        ds.setDriverClassName(WrappingDriver.class.getName());

        try (Connection con = ds.getConnection()) {
            // The layer the driver adds is reachable through the pooled handle.
            Assertions.assertTrue(con.isWrapperFor(WrapperConnection.class));
            // The proxy the driver hands out implements WrapperConnection, so unwrap can stop at
            // that layer.
            Assertions.assertInstanceOf(WrapperConnection.class, con.unwrap(WrapperConnection.class));

            // The driver's own connection sits below that layer; the pooled handle does not share
            // its class, so only the unwrap of the underlying connection can give it.
            Assertions.assertTrue(con.isWrapperFor(JdbcConnection.class),
                "the handle must reach through the driver's own wrapper");
            Object vendor = con.unwrap(JdbcConnection.class);
            Assertions.assertInstanceOf(JdbcConnection.class, vendor);
            // And the handle to it is a working connection.
            try (Statement st = ((Connection) vendor).createStatement();
                 ResultSet rs = st.executeQuery("SELECT 1")) {
                Assertions.assertTrue(rs.next());
                Assertions.assertEquals(1, rs.getInt(1));
            }

            // An interface no layer implements is refused by both isWrapperFor and unwrap.
            Assertions.assertFalse(con.isWrapperFor(Runnable.class), "no layer of this connection is a Runnable");
            // A refusal has to surface as SQLException at every layer, never as null.
            Assertions.assertThrows(SQLException.class, () -> con.unwrap(Runnable.class));
        }
    }

    @Test
    void thePoolDataSourceRecognisesItselfAndTheConfiguredDataSource() throws Exception {
        DataSource ds = newDataSource();

        // The pool is itself a javax.sql.DataSource.
        Assertions.assertTrue(ds.isWrapperFor(javax.sql.DataSource.class));
        // DataSource here is this package's pool class, while javax.sql.DataSource is checked on
        // the line above. Both resolve to the pool itself.
        Assertions.assertSame(ds, ds.unwrap(DataSource.class));

        Object claimed = new Claimed();
        // The proxy answers only isWrapperFor and unwrap and throws for every other call. The
        // assertions below therefore only pass if the pool uses nothing but those two methods.
        MarkerDataSource marker = (MarkerDataSource) Proxy.newProxyInstance(
            TestWrapperDelegation.class.getClassLoader(), new Class<?>[] {MarkerDataSource.class},
            (proxy, method, args) -> {
                String name = method.getName();
                if ("isWrapperFor".equals(name)) {
                    Class<?> iface = (Class<?>) args[0];
                    // The proxy claims both the layer beneath it and every interface the proxy
                    // itself implements.
                    return iface == UnderlyingDataSource.class || iface.isInstance(proxy);
                }
                if ("unwrap".equals(name)) {
                    Class<?> iface = (Class<?>) args[0];
                    if (iface == UnderlyingDataSource.class) {
                        return claimed;
                    }
                    if (iface.isInstance(proxy)) {
                        return proxy;
                    }
                    throw new SQLException("Not a wrapper of " + iface.getName());
                }
                throw new UnsupportedOperationException(name);
            });

        // The configured data source answers for its own interfaces and for anything a layer
        // beneath it claims.
        DataSource configured = manage(new DataSource());
        configured.setDataSource(marker);
        Assertions.assertTrue(configured.isWrapperFor(MarkerDataSource.class),
            "the configured data source is what the proxy wraps");
        Assertions.assertSame(marker, configured.unwrap(MarkerDataSource.class));
        Assertions.assertTrue(configured.isWrapperFor(UnderlyingDataSource.class),
            "and a layer beneath the configured data source is reached through its own Wrapper answers");
        Assertions.assertSame(claimed, configured.unwrap(UnderlyingDataSource.class));

        // An interface nothing provides is refused.
        Assertions.assertFalse(ds.isWrapperFor(Runnable.class));
        Assertions.assertThrows(SQLException.class, () -> ds.unwrap(Runnable.class), "a failed unwrap is the contract's SQLException, not a null");
    }

    /** Signals that the answer came from a layer beneath the configured data source. */
    private static class Claimed implements UnderlyingDataSource {
    }

    /** A driver that gives every connection it creates one layer of its own. */
    public static class WrappingDriver implements Driver {

        /**
         * The H2 driver is created directly and is never looked up through DriverManager.
         */
        private final Driver delegate = new org.h2.Driver();

        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            Connection vendor = delegate.connect(url, info);
            // A driver returns null for a URL it does not accept. That null is passed through so
            // the driver's answer does not change.
            if (vendor == null) {
                return null;
            }
            // The connection handed out is a proxy over the vendor connection.
            return (Connection) Proxy.newProxyInstance(WrappingDriver.class.getClassLoader(),
                new Class<?>[] {WrapperConnection.class}, new WrappingHandler(vendor));
        }

        @Override
        public boolean acceptsURL(String url) throws SQLException {
            return delegate.acceptsURL(url);
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
            return delegate.getPropertyInfo(url, info);
        }

        @Override
        public int getMajorVersion() {
            return delegate.getMajorVersion();
        }

        @Override
        public int getMinorVersion() {
            return delegate.getMinorVersion();
        }

        @Override
        public boolean jdbcCompliant() {
            return delegate.jdbcCompliant();
        }

        @Override
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            return delegate.getParentLogger();
        }
    }

    /** The general Wrapper contract over the vendor connection. Every other call is delegated. */
    private static class WrappingHandler implements InvocationHandler {

        private final Connection vendor;

        WrappingHandler(Connection vendor) {
            this.vendor = vendor;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if ("isWrapperFor".equals(name)) {
                Class<?> iface = (Class<?>) args[0];
                // The vendor is checked before the proxy, so a type both share, such as
                // Connection, resolves to the vendor connection.
                return iface.isInstance(vendor) || iface.isInstance(proxy);
            }
            if ("unwrap".equals(name)) {
                Class<?> iface = (Class<?>) args[0];
                if (iface.isInstance(vendor)) {
                    return vendor;
                }
                if (iface.isInstance(proxy)) {
                    return proxy;
                }
                throw new SQLException("Not a wrapper of " + iface.getName());
            }
            try {
                // Method.invoke accepts null args for no-argument methods, so no-argument calls
                // pass through unchanged.
                return method.invoke(vendor, args);
            } catch (InvocationTargetException x) {
                // Rethrowing the cause lets callers see the driver's own SQLException and not the
                // reflection wrapper.
                throw x.getCause();
            }
        }
    }

    /** A connection whose wrapper is declared explicitly, as a driver's private type would be. */
    public interface WrapperConnection extends Connection {
    }

    /** A javax.sql.DataSource whose wrapper is declared explicitly, as a driver's private type would be. */
    public interface MarkerDataSource extends javax.sql.DataSource {
    }

    /** An interface only what the configured data source itself wraps can provide. */
    public interface UnderlyingDataSource {
    }
}
