package org.apache.tomcat.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.interceptor.ConnectionState;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * <p>
 * The defaults configured for a pool - auto commit, read-only, isolation level, catalog - are applied
 * at {@code connect()} when the pool carries no connection-state interceptor, and on borrow by the
 * interceptor when it does; either way exactly once.
 * </p>
 * <p>
 * The driver is wrapped in a reflective proxy that counts what reaches the vendor connection and
 * counts rollbacks, so both the application of defaults and the absence of any rollback before the
 * first borrow are observed directly.
 * </p>
 */
class TestDefaultStateAtConnect extends JdbcPoolBaseTest {

    /**
     * The counters are static because the pool loads StateCountingDriver by class name, so a
     * handler cannot be handed a per-test instance. Every scenario therefore has to call
     * resetCounters first, and tests in this class must not run in parallel.
     */
    private static final AtomicInteger SET_AUTOCOMMIT = new AtomicInteger();
    private static final AtomicInteger SET_READ_ONLY = new AtomicInteger();
    private static final AtomicInteger SET_ISOLATION = new AtomicInteger();
    private static final AtomicInteger SET_CATALOG = new AtomicInteger();
    private static final AtomicInteger ROLLED_BACK = new AtomicInteger();

    private String configuredCatalog;

    /**
     * Counts run across every connection the pool opens, so "exactly once" later means once summed
     * over all of them.
     */
    private static void resetCounters() {
        SET_AUTOCOMMIT.set(0);
        SET_READ_ONLY.set(0);
        SET_ISOLATION.set(0);
        SET_CATALOG.set(0);
        ROLLED_BACK.set(0);
    }

    /**
     * This also sets configuredCatalog, which assertBorrowerSeesTheDefaults compares against, so
     * this method has to run before any borrow is checked.
     */
    private DataSource configuredPool(String interceptorConfig) throws SQLException {
        try (Connection admin = adminConnection()) {
            // The existing catalog, so that the defaults can be applied on any database and asserted against
            configuredCatalog = admin.getCatalog();
        }
        DataSource ds = newDataSource();
        // The pool instantiates this driver itself; every physical connection it opens is the
        // counting proxy.
        ds.setDriverClassName(StateCountingDriver.class.getName());
        ds.getPoolProperties().setJdbcInterceptors(interceptorConfig);
        // All four defaults are set, so each of the four setter counters is expected to move.
        ds.getPoolProperties().setDefaultAutoCommit(Boolean.FALSE);
        ds.getPoolProperties().setDefaultReadOnly(Boolean.FALSE);
        ds.getPoolProperties().setDefaultTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        ds.getPoolProperties().setDefaultCatalog(configuredCatalog);
        return ds;
    }

    /**
     * The rollback counter is checked here too: before the first borrow nothing may end a
     * transaction.
     */
    private static void assertNoDefaultsAppliedYet(String when) {
        Assertions.assertEquals(0, SET_AUTOCOMMIT.get(), when + ": setAutoCommit must not reach the driver");
        Assertions.assertEquals(0, SET_READ_ONLY.get(), when + ": setReadOnly must not reach the driver");
        Assertions.assertEquals(0, SET_ISOLATION.get(), when + ": setTransactionIsolation must not reach the driver");
        Assertions.assertEquals(0, SET_CATALOG.get(), when + ": setCatalog must not reach the driver");
        Assertions.assertEquals(0, ROLLED_BACK.get(), when + ": nothing may terminate a transaction");
    }

    /**
     * Rollbacks are not checked here, so a caller that cares must assert them separately.
     */
    private static void assertDefaultsAppliedExactlyOnce(String when) {
        Assertions.assertEquals(1, SET_AUTOCOMMIT.get(), when + ": auto commit must reach the driver exactly once");
        Assertions.assertEquals(1, SET_READ_ONLY.get(), when + ": read-only must reach the driver exactly once");
        Assertions.assertEquals(1, SET_ISOLATION.get(), when + ": isolation must reach the driver exactly once");
        Assertions.assertEquals(1, SET_CATALOG.get(), when + ": catalog must reach the driver exactly once");
    }

    /**
     * Only setters are counted, so these getters pass through the proxy without changing any
     * counter.
     */
    private void assertBorrowerSeesTheDefaults(Connection c) throws SQLException {
        Assertions.assertFalse(c.getAutoCommit(), "the configured auto commit must apply");
        Assertions.assertFalse(c.isReadOnly(), "the configured read-only state must apply");
        Assertions.assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation(),
                "the configured isolation level must apply");
        Assertions.assertEquals(configuredCatalog, c.getCatalog(), "the configured catalog must apply");
    }

    /**
     * Shared by the name-form tests and the subclass test: nothing at createPool, then one
     * application on the first borrow, and none on the second.
     */
    private void interceptorConfiguredAsAppliesTheDefaultsOnlyOnBorrow(String interceptorConfig)
            throws Exception {
        resetCounters();
        DataSource ds = configuredPool(interceptorConfig);

        // createPool is where connect() runs for the initial connections.
        ds.createPool();

        assertNoDefaultsAppliedYet("connect() of an interceptor-configured pool");

        // The interceptor applies the defaults when the connection is borrowed, and after that not again
        try (Connection first = ds.getConnection()) {
            assertDefaultsAppliedExactlyOnce("the first borrow of an interceptor-configured pool");
            assertBorrowerSeesTheDefaults(first);
        }
        try (Connection second = ds.getConnection()) {
            // The count is still 1 after a second borrow, so the interceptor did not apply the
            // defaults again.
            assertDefaultsAppliedExactlyOnce("a later borrow must not repeat the application");
            assertBorrowerSeesTheDefaults(second);
        }
    }

    /**
     * The configuration accepts several forms of the same interceptor: its class name, its short name,
     * and any of those carrying a property list. Every form has to be recognized as the interceptor,
     * so that connect() leaves the defaults to it.
     */
    @ParameterizedTest
    @ValueSource(strings = {
            "ConnectionState",
            " ConnectionState ",
            "ConnectionState(useEquals=true)",
            "ConnectionState;ResetAbandonedTimer",
            "org.apache.tomcat.jdbc.pool.interceptor.ConnectionState",
            "org.apache.tomcat.jdbc.pool.interceptor.ConnectionState(useEquals=true)"})
    void everyFormOfTheInterceptorNameLeavesTheDefaultsToTheInterceptor(String interceptorConfig)
            throws Exception {
        interceptorConfiguredAsAppliesTheDefaultsOnlyOnBorrow(interceptorConfig);
    }

    @Test
    void withoutTheInterceptorTheDefaultsAreAppliedDirectlyAtConnect() throws Exception {
        resetCounters();
        // A null interceptor string configures no interceptor at all.
        DataSource ds = configuredPool(null);

        ds.createPool();

        assertDefaultsAppliedExactlyOnce("connect() of an interceptor-less pool");
        // And no rollback reached the driver
        assertNoRollbackReachedTheDriver();

        try (Connection first = ds.getConnection()) {
            assertDefaultsAppliedExactlyOnce("a borrow must not re-apply what connect() applied");
            assertBorrowerSeesTheDefaults(first);
        }
    }

    private static void assertNoRollbackReachedTheDriver() {
        Assertions.assertEquals(0, ROLLED_BACK.get(), "no rollback may reach the driver");
    }

    /**
     * An interceptor has to be the connection-state interceptor, or a subclass of it, to take over the
     * application of the defaults. One that merely resembles it by name, for example an application
     * one deriving from {@code JdbcInterceptor}, must leave the defaults to connect().
     */
    @Test
    void anInterceptorNamedAfterTheStateInterceptorButNotExtendingItDoesNotTakeOverItsJob()
            throws Exception {
        resetCounters();
        // The lookalike is configured by its full class name, the same way a real interceptor
        // would be.
        DataSource ds = configuredPool(ConnectionStateLookalike.class.getName());

        ds.createPool();

        assertDefaultsAppliedExactlyOnce("connect() with a non-state interceptor configured");

        // If the lookalike had been wired up as doing the state work, the defaults would not reach the
        // connection after a borrow either - a borrower would then run on the driver defaults.
        try (Connection first = ds.getConnection()) {
            assertDefaultsAppliedExactlyOnce("the lookalike must not re-apply the defaults");
            assertBorrowerSeesTheDefaults(first);
        }
    }

    /**
     * The other side of {@link #anInterceptorNamedAfterTheStateInterceptorButNotExtendingItDoesNotTakeOverItsJob}:
     * a subclass of the connection-state interceptor keeps the contract of applying the defaults
     * itself, so connect() stays hands off.
     */
    @Test
    void aSubclassOfTheStateInterceptorIsRecognizedAsDoingTheJob() throws Exception {
        interceptorConfiguredAsAppliesTheDefaultsOnlyOnBorrow(
                StateKeeper.class.getName());
    }

    /**
     * The init SQL of an interceptor-configured pool must persist for the lifetime of the connection,
     * whichever name form configures the interceptor.
     */
    @Test
    void theInitSqlSurvivesTheFirstBorrowWhicheverNameFormConfiguresTheInterceptor()
            throws Exception {
        for (String interceptorConfig : new String[]{
                "ConnectionState",
                "org.apache.tomcat.jdbc.pool.interceptor.ConnectionState" }) {
            // Each iteration gets its own table so that one name form's row does not count toward
            // the other's result.
            String table = uniqueTable();
            try (Connection admin = adminConnection(); Statement st = admin.createStatement()) {
                st.execute("CREATE TABLE " + table + " (v INT)");
            }

            resetCounters();
            DataSource ds = newDataSource();
            ds.setDriverClassName(StateCountingDriver.class.getName());
            ds.getPoolProperties().setJdbcInterceptors(interceptorConfig);
            // With auto commit off, the init SQL insert sits in an open transaction, so a rollback
            // before or at the first borrow would remove the row and the count would read 0
            // instead of 1.
            ds.getPoolProperties().setDefaultAutoCommit(Boolean.FALSE);
            ds.getPoolProperties().setInitSQL("INSERT INTO " + table + " VALUES (1)");

            ds.createPool();
            try (Connection borrower = ds.getConnection()) {
                Assertions.assertFalse(borrower.getAutoCommit(), "the first borrower must see the configured auto commit");
            }

            // A count of 1 means the insert survived the first borrow.
            Assertions.assertEquals(1, adminRowCount(table),
                    "the init SQL of a pool configured as '" + interceptorConfig + "' must persist for the"
                            + " connection's lifetime");
        }
    }

    /**
     * A connection-state lookalike: named after the interceptor, but not extending it.
     */
    public static class ConnectionStateLookalike extends JdbcInterceptor {
        /**
         * This deliberately touches no connection state, so any defaults a borrower sees must have
         * been applied at connect().
         */
        @Override
        public void reset(ConnectionPool parent, PooledConnection con) {
            // NOOP
        }
    }

    /**
     * A subclass of the connection-state interceptor.
     */
    public static class StateKeeper extends ConnectionState {
        // NOOP
    }

    /**
     * An H2 driver whose connections count the calls that reach the vendor connection.
     */
    public static class StateCountingDriver implements Driver {

        private final Driver delegate = new org.h2.Driver();

        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            Connection connection = delegate.connect(url, info);
            // A JDBC driver returns null for a URL it does not accept; passing that through keeps
            // the Driver contract.
            if (connection == null) {
                return null;
            }
            // The proxy implements only Connection, so the pool sees nothing of the vendor class.
            return (Connection) Proxy.newProxyInstance(StateCountingDriver.class.getClassLoader(),
                    new Class[] { Connection.class }, new CountingHandler(connection));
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

    /**
     * Counts every call that alters one of the configured defaults, and every rollback, before
     * forwarding it to the vendor connection.
     */
    private static class CountingHandler implements InvocationHandler {

        private final Connection vendor;

        CountingHandler(Connection vendor) {
            this.vendor = vendor;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Matching is by method name alone, and counting happens before forwarding, so a call
            // that then throws is still counted.
            switch (method.getName()) {
                case "setAutoCommit":
                    SET_AUTOCOMMIT.incrementAndGet();
                    break;
                case "setReadOnly":
                    SET_READ_ONLY.incrementAndGet();
                    break;
                case "setTransactionIsolation":
                    SET_ISOLATION.incrementAndGet();
                    break;
                case "setCatalog":
                    SET_CATALOG.incrementAndGet();
                    break;
                case "rollback":
                    ROLLED_BACK.incrementAndGet();
                    break;
                default:
                    // Nothing to count
            }
            try {
                // The call targets the vendor connection, not the proxy; invoking it on the proxy
                // would recurse into this handler.
                return method.invoke(vendor, args);
            } catch (InvocationTargetException x) {
                // Unwrapping rethrows the driver's own SQLException; otherwise the proxy would
                // surface an UndeclaredThrowableException.
                throw x.getCause();
            }
        }
    }
}
