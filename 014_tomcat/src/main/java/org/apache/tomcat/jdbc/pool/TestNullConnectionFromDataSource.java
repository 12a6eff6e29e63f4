/*
 * Checks that the pool turns a javax.sql.DataSource provider that returns null into a failed
 * borrow, with a SQLException that names the provider class and says "null connection".
 * NullReturningDataSource counts calls per getConnection overload and holds a switch that decides
 * between null and a real H2 connection. nullProviderPool plugs that provider into a data source
 * from newDataSource with initial size 0. The tests then check which overload is used, that a
 * configured default causes no NullPointerException, that a direct connect stays uninitialized,
 * and that the pool recovers once the switch is flipped.
 */
package org.apache.tomcat.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * A {@link javax.sql.DataSource} that returns {@code null} instead of a connection must fail the
 * borrow with a {@link SQLException} that names the provider.
 */
class TestNullConnectionFromDataSource extends JdbcPoolBaseTest {

    /**
     * The two counters tell apart which overload the pool chose. returnsNull starts true and is
     * volatile, so the last test's switch to false is seen by whichever thread the pool uses to
     * connect.
     */
    private static final class NullReturningDataSource implements javax.sql.DataSource {
        private final String url;
        private final AtomicInteger noArgCalls = new AtomicInteger();
        private final AtomicInteger credentialedCalls = new AtomicInteger();
        private volatile boolean returnsNull = true;

        NullReturningDataSource(String url) {
            this.url = url;
        }

        @Override
        public Connection getConnection() throws SQLException {
            noArgCalls.incrementAndGet();
            // Once returnsNull is false, the no-argument overload opens a real session at the
            // stored URL with user "sa" and an empty password, because it has no credentials of
            // its own.
            return returnsNull ? null : DriverManager.getConnection(url, "sa", "");
        }

        @Override
        public Connection getConnection(String username, String password) throws SQLException {
            credentialedCalls.incrementAndGet();
            return returnsNull ? null : DriverManager.getConnection(url, username, password);
        }

        @Override
        public PrintWriter getLogWriter() {
            return null;
        }

        @Override
        public void setLogWriter(PrintWriter out) {
        }

        @Override
        public void setLoginTimeout(int seconds) {
        }

        @Override
        public int getLoginTimeout() {
            return 0;
        }

        @Override
        public Logger getParentLogger() {
            return Logger.getLogger(NullReturningDataSource.class.getName());
        }

        @Override
        public <T> T unwrap(Class<T> iface) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isWrapperFor(Class<?> iface) {
            return false;
        }
    }

    private DataSource nullProviderPool(NullReturningDataSource provider) {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setDataSource(provider);
        // With initial size 0, createPool makes no call to the provider, so the first borrow makes
        // the first call and the counters can be checked for exactly 1 and 0.
        ds.getPoolProperties().setInitialSize(0);
        return ds;
    }

    private static void assertNamesTheProvider(SQLException failure) {
        Assertions.assertTrue(failure.getMessage().contains(NullReturningDataSource.class.getName()),
                "the failure must name the offending provider, was: " + failure.getMessage());
        Assertions.assertTrue(failure.getMessage().contains("null connection"),
                "the failure must report that the provider returned no connection, was: " + failure.getMessage());
    }

    @Test
    void aNullConnectionFailsTheBorrowAndNamesTheProvider() throws Exception {
        NullReturningDataSource provider = new NullReturningDataSource(getUrl());
        DataSource ds = nullProviderPool(provider);

        SQLException failure = Assertions.assertThrows(SQLException.class, ds::getConnection,
                "a provider that hands back no connection must fail the borrow");

        assertNamesTheProvider(failure);
        // The failure must be attributed to the missing connection, not to a validation query that
        // never ran.
        Assertions.assertFalse(failure.getMessage().contains("Validation Query"),
                "the failure must not blame validation for a connection that was never created, was: "
                        + failure.getMessage());
        Assertions.assertEquals(1, provider.credentialedCalls.get(),
                "the configured credentials must be offered to the provider");
        // The no-argument overload must not be used when credentials are configured.
        Assertions.assertEquals(0, provider.noArgCalls.get());
        // Waiting for zero physical sessions shows the failed borrow left no session open behind
        // it.
        awaitSessions(0);
    }

    @Test
    void aNullConnectionWithAConfiguredDefaultFailsWithoutANullPointerException() throws Exception {
        NullReturningDataSource provider = new NullReturningDataSource(getUrl());
        DataSource ds = nullProviderPool(provider);
        // A configured default auto-commit has to be applied to the new connection during setup.
        ds.getPoolProperties().setDefaultAutoCommit(Boolean.TRUE);

        SQLException failure = Assertions.assertThrows(SQLException.class, ds::getConnection,
                "a provider that hands back no connection must fail the borrow");

        // A failure with no cause also passes here, since instanceof on null is false; only a
        // NullPointerException cause fails the check.
        Assertions.assertFalse(failure.getCause() instanceof NullPointerException,
                "the borrow must not fail through the null-connection dereference of the default-state setup,"
                        + " cause was: " + failure.getCause());
        assertNamesTheProvider(failure);
        awaitSessions(0);
    }

    @Test
    void aDirectConnectWithAConfiguredDefaultRejectsTheNullConnection() throws Exception {
        NullReturningDataSource provider = new NullReturningDataSource(getUrl());
        // PoolProperties is built by hand and handed to a bare PooledConnection, so connect is
        // called directly without going through a borrow. The read-only default is the setup step
        // that would otherwise act on the null connection.
        PoolProperties properties = new PoolProperties();
        properties.setUrl(getUrl());
        properties.setDriverClassName("org.h2.Driver");
        properties.setUsername("sa");
        properties.setPassword("");
        properties.setJmxEnabled(false);
        properties.setInitialSize(0);
        properties.setRemoveAbandoned(false);
        properties.setTimeBetweenEvictionRunsMillis(-1);
        properties.setDefaultReadOnly(Boolean.TRUE);
        properties.setDataSource(provider);
        ConnectionPool pool = new ConnectionPool(properties);
        PooledConnection con = new PooledConnection(properties, pool);

        // The configured default must not be applied to a null connection; connect rejects it and
        // leaves the pooled connection uninitialized.
        Assertions.assertThrows(SQLException.class, con::connect,
                "a null connection must be rejected by the connect itself");
        // connect threw before marking the connection initialized, so the pooled connection stays
        // unusable instead of half set up.
        Assertions.assertFalse(con.isInitialized());
    }

    @Test
    void theNoArgumentOverloadIsGuardedAsTightly() throws Exception {
        NullReturningDataSource provider = new NullReturningDataSource(getUrl());
        // No username or password is set, only a URL, so the pool should fall back to the
        // provider's no-argument overload, as the counter checks below assert.
        DataSource ds = manage(new DataSource());
        ds.setUrl(getUrl());
        ds.getPoolProperties().setJmxEnabled(false);
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMinIdle(0);
        ds.getPoolProperties().setDataSource(provider);

        SQLException failure = Assertions.assertThrows(SQLException.class, ds::getConnection,
                "a provider that hands back no connection must fail the borrow");

        assertNamesTheProvider(failure);
        Assertions.assertEquals(1, provider.noArgCalls.get(),
                "without configured credentials the no-argument overload must be used");
        Assertions.assertEquals(0, provider.credentialedCalls.get());
        awaitSessions(0);
    }

    @Test
    void thePoolStillServesBorrowersAfterTheProviderStopsReturningNull() throws Exception {
        NullReturningDataSource provider = new NullReturningDataSource(getUrl());
        DataSource ds = nullProviderPool(provider);

        Assertions.assertThrows(SQLException.class, ds::getConnection, "the refusal must fail the borrow");
        awaitSessions(0);

        // After the switch, the same pool with initial size 0 has to create a connection on
        // demand. Closing it returns it as idle, which is why one session remains afterwards.
        provider.returnsNull = false;
        try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
            // The same size-0 pool must grow again once the provider hands out real connections.
            st.execute("SELECT 1");
        }
        awaitSessions(1);
    }
}
