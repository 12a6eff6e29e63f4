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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.interceptor.ConnectionState;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.NullAndEmptySource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Tests the setup a pooled connection goes through before it is handed to a borrower.
 */
class TestConnectionSetup extends JdbcPoolBaseTest {

    /**
     * The init SQL the tests configure; it leaves a marker in the session it ran on.
     */
    private static final String INIT_MARKER = "SET @POOL_INIT_STATE = 'applied'";

    /** The method of the failing driver that is currently refused, or {@code null} for none. */
    private static final AtomicReference<String> THROW_FROM = new AtomicReference<>();

    /** How often rollback() was called on a connection of the failing driver. */
    private static final AtomicInteger ROLLBACKS = new AtomicInteger();

    /** How often setTransactionIsolation() was called on a connection of the failing driver. */
    private static final AtomicInteger ISOLATION_ATTEMPTS = new AtomicInteger();

    /**
     * Returns the number of rows in {@code table}.
     */
    private int rowCount(final Connection c, final String table) throws Exception {
        // COUNT(*) always yields exactly one row, so the result of next() need not be checked.
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Reads the session variable the init SQL sets. On a session where nothing was executed, the
     * blank-init test expects this to read back as null.
     */
    private static String initMarker(final Connection c) throws Exception {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT @POOL_INIT_STATE")) {
            rs.next();
            return rs.getString(1);
        }
    }

    /**
     * One borrow alone would pass even if the init SQL ran only for the first session. Two
     * overlapping borrows force the pool to establish a second physical connection.
     */
    @Test
    void initSqlIsAppliedToEveryPhysicalConnection() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setInitSQL(INIT_MARKER);
        // each borrower needs its own connection for the check below to mean anything
        ds.getPoolProperties().setMaxActive(2);
        ds.createPool();

        try (Connection initial = ds.getConnection()) {
            Assertions.assertEquals("applied", initMarker(initial),
                    "the init SQL must have run on the initial connection");
        }

        // a second concurrent borrower is handed a second physical connection; had the init SQL
        // run for the first only, this one would be pristine
        awaitSessions(1);
        // Declared outside the try so it stays borrowed after the first one is returned. It is
        // closed by hand below.
        Connection secondPhysical;
        try (Connection first = ds.getConnection()) {
            secondPhysical = ds.getConnection();
            Assertions.assertEquals(2, poolSessions(), "two concurrent borrowers need two sessions");
        }
        Assertions.assertEquals("applied", initMarker(secondPhysical),
                "the init SQL must run on every session the pool establishes");
        secondPhysical.close();
    }

    /**
     * Covers null, empty and whitespace-only values.
     */
    @ParameterizedTest
    @NullAndEmptySource
    @ValueSource(strings = "   ")
    void aBlankInitSqlIsNotConfiguredAtAll(final String initSql) throws Exception {
        // a blank init SQL must read back as unset, and nothing may be executed for it
        DataSource ds = newDataSource();
        // The setter itself must normalise the blank value, before any pool exists.
        ds.getPoolProperties().setInitSQL(initSql);
        Assertions.assertNull(ds.getPoolProperties().getInitSQL(),
                "a blank init SQL must be normalised to 'not configured'");

        ds.createPool();
        try (Connection c = ds.getConnection()) {
            Assertions.assertNull(initMarker(c), "nothing may have been executed on the session");
            // and the connection is otherwise as good as any other
            c.createStatement().execute("SELECT 1");
        }
    }

    /**
     * Test-on-borrow with a query that always fails would reject the connection. The borrow only
     * succeeds if the init SQL takes the place of the validation query.
     */
    @Test
    void theInitSqlValidatesANewlyEstablishedConnection() throws Exception {
        // the validation query cannot succeed, so only the init SQL can validate the new session
        DataSource ds = newDataSource();
        ds.getPoolProperties().setInitSQL(INIT_MARKER);
        ds.getPoolProperties().setTestOnBorrow(true);
        ds.getPoolProperties().setValidationQuery("SELECT * FROM NO_SUCH_VALIDATION_TABLE");
        // Zero so the validation on borrow is not skipped as having run recently.
        ds.getPoolProperties().setValidationInterval(0);
        ds.getPoolProperties().setMaxActive(1);

        ds.createPool();

        try (Connection c = ds.getConnection()) {
            Assertions.assertEquals("applied", initMarker(c),
                    "the configured init SQL must have validated the session");
        }
        // One idle connection means the session was returned to the pool, not discarded as
        // invalid.
        Assertions.assertEquals(1, ds.getIdle());
    }

    @Test
    void anUnusableTransactionIsolationSettingDoesNotBlockThePool() throws Exception {
        // -55 is not a transaction isolation level the driver accepts
        DataSource ds = newDataSource();
        ds.getPoolProperties().setDefaultTransactionIsolation(-55);
        ds.getPoolProperties().setJdbcInterceptors(ConnectionState.class.getName());

        ds.createPool();

        // The second pass borrows the connection the first pass returned, so the setting is
        // retried on a pooled session.
        for (int i = 0; i < 2; i++) {
            try (Connection c = ds.getConnection()) {
                Assertions.assertEquals(Connection.TRANSACTION_READ_COMMITTED, c.getTransactionIsolation(),
                        "the session keeps the driver's isolation level");
                try (Statement st = c.createStatement()) {
                    Assertions.assertTrue(st.execute("SELECT 1"),
                            "the connection must be usable despite the unusable setting");
                }
            }
        }
        // and the pool still pools the underlying connection
        Assertions.assertEquals(1, ds.getIdle(), "the pool must still pool the connection");
    }

    @Test
    void aRefusedIsolationRestoreConvergesAfterTheFirstRefusal() throws Exception {
        // once the driver has refused the configured level, later borrows must neither re-attempt it
        // nor roll back a transaction the previous borrower left open
        DataSource ds = newDataSource();
        ds.setDriverClassName(FailingRestoreDriver.class.getName());
        ds.getPoolProperties().setJdbcInterceptors(ConnectionState.class.getName());
        // a level the driver refuses
        ds.getPoolProperties().setDefaultTransactionIsolation(-55);

        ds.createPool();

        String t = uniqueTable();
        try (Connection admin = adminConnection(); Statement st = admin.createStatement()) {
            st.execute("CREATE TABLE " + t + " (v INT)");
        }

        // Reset only after the pool and the table exist, so the counters hold only calls made by
        // the borrows below.
        ROLLBACKS.set(0);
        ISOLATION_ATTEMPTS.set(0);

        Connection first = ds.getConnection();
        // 51 is only a tag. Later borrows that read it back prove they were handed this same
        // physical session.
        setSessionMarker(first, 51);
        // leave the session inside an open transaction with a write in it
        first.setAutoCommit(false);
        try (Statement st = first.createStatement()) {
            st.executeUpdate("INSERT INTO " + t + " VALUES (1)");
        }
        // The session goes back to the pool with auto-commit off and an uncommitted row. A later
        // rollback would make that row disappear.
        first.close();
        // This one attempt is the call the driver refuses for the level -55. It is counted because
        // it reaches the driver.
        Assertions.assertEquals(1, ISOLATION_ATTEMPTS.get(),
                "the configured level must be attempted once on the first borrow");

        // Two further borrows, so the test proves the pool keeps skipping the refused level, not
        // that it skipped it once.
        for (int borrow = 2; borrow <= 3; borrow++) {
            try (Connection later = ds.getConnection()) {
                Assertions.assertEquals(Integer.valueOf(51), sessionMarker(later), "borrow " + borrow + " must reuse the same physical session");
                Assertions.assertEquals(Connection.TRANSACTION_READ_COMMITTED, later.getTransactionIsolation(),
                        "borrow " + borrow + " must be told the session's real isolation level, never the refused default");
                // the write of the first borrow is still there: this borrow did not roll it back
                Assertions.assertEquals(1, rowCount(later, t),
                        "borrow " + borrow + " must not terminate the transaction the previous borrower left open");
            }
        }

        Assertions.assertEquals(0, ROLLBACKS.get(), "no borrow after the refusal may roll the session back");
        Assertions.assertEquals(1, ISOLATION_ATTEMPTS.get(), "the refused level must not be re-attempted on later borrows");
        Assertions.assertEquals(1, poolSessions(), "the refused session stays in service");
        Assertions.assertEquals(1, ds.getIdle(), "and the pool keeps pooling it");

        // a level the session never refused is not suppressed by the earlier refusal
        ds.getPoolProperties().setDefaultTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
        try (Connection corrected = ds.getConnection()) {
            Assertions.assertEquals(Integer.valueOf(51), sessionMarker(corrected),
                    "the re-configured level must be applied on the same physical session");
            Assertions.assertEquals(Connection.TRANSACTION_REPEATABLE_READ, corrected.getTransactionIsolation(),
                    "a level the session never refused must not be suppressed by the earlier refusal");
        }
        // Worked count: 1 refused attempt for -55, plus 1 successful attempt for REPEATABLE_READ,
        // gives 2.
        Assertions.assertEquals(2, ISOLATION_ATTEMPTS.get(), "the re-configured level must be attempted exactly once");
        // The single rollback is the one that ends the transaction left open since the first
        // borrow. It belongs to restoring the new level.
        Assertions.assertEquals(1, ROLLBACKS.get(), "restoring the re-configured level must terminate the transaction left open");

        // and once it is in place, converge again: back to touching nothing at all
        try (Connection later = ds.getConnection()) {
            Assertions.assertEquals(Integer.valueOf(51), sessionMarker(later), "later borrows still reuse the same physical session");
            Assertions.assertEquals(Connection.TRANSACTION_REPEATABLE_READ, later.getTransactionIsolation(),
                    "the re-configured level must stick");
        }
        Assertions.assertEquals(2, ISOLATION_ATTEMPTS.get(),
                "the re-configured level must not be re-attempted once it is in place");
        // and, as before, nothing may be rolled back for it
        Assertions.assertEquals(1, ROLLBACKS.get(), "and no borrow after the restore may terminate a transaction for it");
    }

    /**
     * A default the driver refuses, and the method on the driver's {@link Connection} that refusing happens through.
     */
    static Stream<Arguments> refusedRestores() {
        // Each case holds the method to refuse, the text the restore failure must name, and how to
        // configure the matching default.
        return Stream.of(
                Arguments.of("setCatalog", "no_such_catalog",
                        (Consumer<PoolConfiguration>) p -> p.setDefaultCatalog("no_such_catalog")),
                Arguments.of("setReadOnly", "true",
                        (Consumer<PoolConfiguration>) p -> p.setDefaultReadOnly(Boolean.TRUE)),
                Arguments.of("setAutoCommit", "false",
                        (Consumer<PoolConfiguration>) p -> p.setDefaultAutoCommit(Boolean.FALSE)));
    }

    @ParameterizedTest(name = "{0}({1})")
    @MethodSource("refusedRestores")
    void aRefusedStateRestoreFailsTheBorrowAndRetiresTheConnection(final String method, final String value,
            final Consumer<PoolConfiguration> configureDefault) throws Exception {
        DataSource ds = newDataSource();
        // a connection whose configured default cannot be restored must be retired rather than
        // handed to the application
        ds.setDriverClassName(FailingRestoreDriver.class.getName());
        ds.getPoolProperties().setJdbcInterceptors(ConnectionState.class.getName());
        configureDefault.accept(ds.getPoolProperties());

        ds.createPool();
        // The session must exist before refusals start, so the refusal can only hit the state
        // restore on borrow.
        awaitSessions(1);

        // THROW_FROM is static and shared by every connection of the failing driver. It is cleared
        // in finally, because a leftover value would make later connections refuse the same
        // method.
        THROW_FROM.set(method);
        SQLException borrowFailure;
        try {
            borrowFailure = Assertions.assertThrows(SQLException.class, ((DataSourceProxy) ds)::getConnection,
                    "a borrow whose configured default could not be restored must fail");
        } finally {
            THROW_FROM.set(null);
        }

        // the borrow failure names the interceptor that failed
        String borrowMessage = borrowFailure.getMessage();
        Assertions.assertTrue(borrowMessage.contains(ConnectionState.class.getName()),
                "the borrow failure must name the failing interceptor, but was: " + borrowFailure);

        // Expected chain: the borrow's SQLException, caused by the IllegalStateException from the
        // restore, caused by the driver's SQLException.
        Throwable restoreFailure = borrowFailure.getCause();
        Assertions.assertInstanceOf(IllegalStateException.class, restoreFailure,
                "the reset must report the failed restore through the pool's discard path");
        // which default could not be restored, down to the value
        Assertions.assertTrue(restoreFailure.getMessage().contains(value),
                "the restore failure must name the configured value '" + value + "', but was: " + restoreFailure);
        // the driver's own refusal survives as the cause
        Assertions.assertInstanceOf(SQLException.class, restoreFailure.getCause(),
                "the driver's refusal must survive as the cause");

        // retired, not returned
        awaitSessions(0);
        Assertions.assertEquals(0, ds.getIdle());
        Assertions.assertEquals(0, ds.getActive());
        Assertions.assertEquals(0, ds.getSize());

        // with the refusal lifted, the replacement connection is fine
        try (Connection again = ds.getConnection()) {
            Assertions.assertTrue(again.createStatement().execute("SELECT 1"), "the replacement connection must work");
        }
        awaitSessions(1);
    }

    /**
     * A driver that works like H2 except that each connection it hands out refuses the method named by
     * {@link #THROW_FROM} with an {@link SQLException}, and counts rollbacks and isolation level changes.
     */
    public static class FailingRestoreDriver implements Driver {

        /**
         * Every real call goes to H2. The proxy only adds the refusals and the counters.
         */
        private final Driver delegate = new org.h2.Driver();

        @Override
        public Connection connect(final String url, final Properties info) throws SQLException {
            Connection connection = delegate.connect(url, info);
            // By the Driver contract, null means the URL belongs to another driver. Returning it
            // unchanged lets the caller keep looking.
            if (connection == null) {
                // the delegate does not accept this URL
                return null;
            }
            // The proxy implements only Connection, so callers see just that interface, not the H2
            // class.
            return (Connection) Proxy.newProxyInstance(FailingRestoreDriver.class.getClassLoader(), new Class<?>[] { Connection.class },
                    new FailingHandler(connection));
        }

        @Override
        public boolean acceptsURL(final String url) throws SQLException {
            return delegate.acceptsURL(url);
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) throws SQLException {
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
     * Performs the {@link FailingRestoreDriver}'s refusals on a connection it wraps, and delegates everything else.
     */
    private static class FailingHandler implements InvocationHandler {

        private final Connection vendor;

        FailingHandler(final Connection vendor) {
            this.vendor = vendor;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            // Matched by name only, so every overload and every argument value is refused. The
            // refusal comes before the counters, so refused calls are not counted. Calls the
            // driver refuses itself still reach the counters below.
            if (method.getName().equals(THROW_FROM.get())) {
                throw new SQLException("driver refuses " + method.getName() + " with these arguments");
            }
            if ("rollback".equals(method.getName())) {
                ROLLBACKS.incrementAndGet();
            } else if ("setTransactionIsolation".equals(method.getName())) {
                ISOLATION_ATTEMPTS.incrementAndGet();
            }
            try {
                // Method.invoke accepts the null argument array passed for methods that take no
                // parameters.
                return method.invoke(vendor, args);
            } catch (InvocationTargetException x) {
                // surface the driver's own exception rather than the invocation machinery's
                throw x.getCause();
            }
        }
    }

}
