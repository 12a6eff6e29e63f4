/*
 * Checks that whether a borrowed connection is proxied as an XAConnection follows the inner data
 * source that created its physical connection, not the kind of pool. One test swaps a plain pool
 * over to H2's XA data source; the other swaps an XADataSource pool to PlainDataSource. In both,
 * the first connection stays borrowed across the swap, so the next borrow is not served by it.
 */
package org.apache.tomcat.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.XAConnection;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The kind of proxy is decided when a physical connection is created: connections created
 * after the inner data source was swapped must reflect the capabilities of the new data source.
 */
class TestProxyKindAfterDataSourceSwap extends JdbcPoolBaseTest {

    /**
     * A plain data source that is not an XA data source.
     */
    private static final class PlainDataSource implements javax.sql.DataSource {

        /**
         * JDBC URL handed to DriverManager on every getConnection call.
         */
        private final String url;

        PlainDataSource(final String url) {
            this.url = url;
        }

        @Override
        public Connection getConnection() throws SQLException {
            // Uses the same user as the H2 XA data source below, so both sources reach the same
            // database.
            return DriverManager.getConnection(url, "sa", "");
        }

        @Override
        public Connection getConnection(final String username, final String password) throws SQLException {
            return DriverManager.getConnection(url, username, password);
        }

        @Override
        public PrintWriter getLogWriter() {
            // Logging and login-timeout settings are accepted and ignored; only getConnection
            // matters to the pool.
            return null;
        }

        @Override
        public void setLogWriter(final PrintWriter out) {
        }

        @Override
        public void setLoginTimeout(final int seconds) {
        }

        @Override
        public int getLoginTimeout() {
            return 0;
        }

        @Override
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            throw new SQLFeatureNotSupportedException();
        }

        @Override
        public <T> T unwrap(final Class<T> iface) throws SQLException {
            // Never exposes anything through unwrap or isWrapperFor, so nothing XA can be found
            // behind this source.
            throw new SQLException("not a wrapper");
        }

        @Override
        public boolean isWrapperFor(final Class<?> iface) {
            return false;
        }
    }

    /**
     * H2's JdbcDataSource implements javax.sql.XADataSource, so connections the pool creates
     * through it have a real XAConnection behind them.
     */
    private org.h2.jdbcx.JdbcDataSource newH2XaDataSource() {
        final org.h2.jdbcx.JdbcDataSource inner = new org.h2.jdbcx.JdbcDataSource();
        inner.setUrl(getUrl());
        inner.setUser("sa");
        inner.setPassword("");
        return inner;
    }

    /**
     * A pool that started out non-XA must expose XA once an XA data source has been assigned.
     */
    @Test
    void connectionsCreatedAfterSwapToXaExposeXaCapability() throws Exception {
        final DataSource ds = newDataSource();
        final Connection held = ds.getConnection();
        // Swapped while held is still borrowed, so c2 is the first connection made through the XA
        // source.
        ds.setDataSource(newH2XaDataSource());
        try (Connection c2 = ds.getConnection()) {
            Assertions.assertTrue(c2 instanceof XAConnection,
                    "a connection created through an XA data source must be proxied as an XAConnection "
                            + "even though the pool started out non-XA");
            // A non-null XAResource shows the call went through to H2's XA connection and not to a
            // stub.
            Assertions.assertNotNull(((XAConnection) c2).getXAResource(),
                    "the XA dispatch must reach the real XA connection");
        }
        held.close();
    }

    /**
     * The reverse: a pool that started out XA must not claim XA for connections created
     * through a plain data source.
     */
    @Test
    void connectionsCreatedAfterSwapToNonXaDoNotClaimXaCapability() throws Exception {
        final XADataSource ds = manage(new XADataSource());
        ds.setDriverClassName("org.h2.Driver");
        ds.getPoolProperties().setJmxEnabled(false);
        // With initialSize 1 and minIdle 0, the pool starts with one XA connection, which held
        // then takes.
        ds.getPoolProperties().setInitialSize(1);
        ds.getPoolProperties().setMinIdle(0);
        // Set before the first borrow, so the initial connection is created through the XA source.
        ds.getPoolProperties().setDataSource(newH2XaDataSource());
        final Connection held = ds.getConnection();
        // From here, any new physical connection comes from a source that is not XA.
        ds.setDataSource(new PlainDataSource(getUrl()));
        try (Connection c2 = ds.getConnection()) {
            Assertions.assertFalse(c2 instanceof XAConnection,
                    "a connection created through a plain data source must not be proxied as an XAConnection "
                            + "just because the pool started out XA");
        }
        // The dispatch at XA level must not silently deliver a wrong answer.
        Assertions.assertThrows(SQLException.class, ds::getXAConnection,
                "the XA data source facade must refuse to hand out a connection that no longer "
                        + "has an XA connection behind it");
        // Closed last so it stays out of the pool during both borrows after the swap.
        held.close();
    }
}
