package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Pins the transaction state the pool leaves a connection in when it runs the pool's own
 * initialization statements ({@code initSQL}).
 *
 * <p>With auto commit off, the pool commits the work of its init SQL during the init-time
 * validation, while validation queries keep terminating transactions by rollback and never commit
 * work a borrower left behind. A probing driver around H2 counts every commit and rollback and can
 * be made to fail a chosen driver method.
 */
class TestInitSqlCommittedAtInitialization extends JdbcPoolBaseTest {

    /**
     * A session setting made by the init SQL; seeing it proves the pool ran the initialization on
     * the connection the borrower got.
     */
    private static final String INIT_MARKER = "SET @POOL_INIT_STATE = 'applied'";

    /** Makes the named driver touchpoint start failing, {@code null} restores the normal behavior. */
    private static final AtomicReference<String> FAIL_FROM = new AtomicReference<>();

    /**
     * These counters count calls through every connection the probing driver hands out, across all
     * tests. Each test resets them first.
     */
    private static final AtomicInteger COMMITS = new AtomicInteger();

    private static final AtomicInteger ROLLBACKS = new AtomicInteger();

    /** Resets the probing driver's counters and failure switch; they are static because the driver is created by class name. */
    private static void resetCounters() {
        COMMITS.set(0);
        ROLLBACKS.set(0);
        FAIL_FROM.set(null);
    }

    /**
     * Only commits are reset, so a test can ignore the commit of pool creation and still see the
     * rollbacks made so far.
     */
    private static void resetCommitCounter() {
        COMMITS.set(0);
    }

    /**
     * An {@code autoCommit=false} pool wired to the probing driver, with no pool cleaner and no
     * validation interval.
     */
    private DataSource autoCommitOffPool(String initSql) {
        DataSource ds = newDataSource();
        // The pool creates the driver from its class name, so the test reaches the driver's state
        // only through the static fields above.
        ds.setDriverClassName(InitSqlProbingDriver.class.getName());
        ds.getPoolProperties().setJdbcInterceptors(StatementFinalizer.class.getName());
        ds.getPoolProperties().setDefaultAutoCommit(Boolean.FALSE);
        ds.getPoolProperties().setInitSQL(initSql);
        // With the cleaner off, no background round adds commits or rollbacks to the counters
        // between assertions.
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(0);
        ds.getPoolProperties().setValidationInterval(0);
        return ds;
    }

    /** A table the init SQL DML can target, created through the admin connection. */
    private String createTable(String table) throws SQLException {
        try (
                Connection admin = adminConnection();
                Statement st = admin.createStatement()) {
            st.execute("CREATE TABLE " + table + " (v INT)");
        }
        return table;
    }

    private void createUser(String user, String grantTable) throws SQLException {
        try (
                Connection admin = adminConnection();
                Statement st = admin.createStatement()) {
            st.execute("CREATE USER " + user + " PASSWORD 'secret'");
            // INSERT is granted because the init SQL runs as this user on the session that is
            // opened for it.
            st.execute("GRANT SELECT, INSERT ON " + grantTable + " TO " + user);
        }
    }

    private int rowCount(Connection c, String table) throws SQLException {
        try (
                Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static String initMarker(Connection c) throws SQLException {
        try (
                Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT @POOL_INIT_STATE")) {
            rs.next();
            return rs.getString(1);
        }
    }

    /** The pooled object behind a handed-out handle, to drive the lifecycle by hand. */
    private static PooledConnection pooled(Connection borrowed) {
        // Lets a test call validate with a chosen action directly on the pooled connection,
        // bypassing the borrow path.
        return interceptorOf(borrowed, ProxyConnection.class).getConnection();
    }

    /**
     * With auto commit off, the pool commits the init SQL once, so its effects persist and the
     * first borrower finds them.
     */
    @Test
    void theInitSqlDmlPersistsForTheFirstBorrowerWhenAutoCommitIsOff() throws Exception {
        // The counters and the failure switch are static and shared with the other tests, so they
        // are reset before anything runs.
        resetCounters();
        // A table per test means each row count starts from 0.
        String table = createTable(uniqueTable());
        DataSource ds = autoCommitOffPool("INSERT INTO " + table + " VALUES (1)");
        ds.createPool();
        try (Connection borrower = ds.getConnection()) {
            Assertions.assertFalse(borrower.getAutoCommit(), "the first borrower must see the configured auto commit");
            Assertions.assertEquals(1, rowCount(borrower, table),
                    "the first borrower must find the initialization in effect");
        }
        // observed on the admin connection: the row survived the borrower's return
        Assertions.assertEquals(1, adminRowCount(table),
                "the init SQL must persist for the connection's lifetime, not be rolled back by the init-time validation");
        // One row and one commit mean the init SQL ran on exactly one session and was committed
        // once.
        Assertions.assertEquals(1, COMMITS.get(),
                "the pool must terminate its own initialization transaction by commit");
    }

    /**
     * With auto commit on, the init SQL persists without the pool committing or rolling back
     * anything.
     */
    @Test
    void theInitSqlDmlPersistsWhenAutoCommitIsOn() throws Exception {
        resetCounters();
        String table = createTable(uniqueTable());
        DataSource ds = autoCommitOffPool("INSERT INTO " + table + " VALUES (1)");
        // Switched on before createPool, so every connection is created in auto commit mode.
        ds.getPoolProperties().setDefaultAutoCommit(Boolean.TRUE);
        ds.createPool();
        try (Connection borrower = ds.getConnection()) {
            Assertions.assertTrue(borrower.getAutoCommit(), "the first borrower must see the configured auto commit");
        }
        Assertions.assertEquals(1, adminRowCount(table), "the auto-committed init SQL must persist as it always did");
        Assertions.assertEquals(0, COMMITS.get(), "with auto commit on there is nothing to commit and nothing may be rolled back");
        Assertions.assertEquals(0, ROLLBACKS.get(), "with auto commit on there is no transaction to terminate");
    }

    /**
     * Borrowing as another user replaces the session by a reconnect; the init SQL run on the new
     * session must persist just like the first one.
     */
    @Test
    void theInitSqlDmlPersistsAfterAReconnectAtBorrow() throws Exception {
        resetCounters();
        String table = createTable(uniqueTable());
        DataSource ds = autoCommitOffPool("INSERT INTO " + table + " VALUES (1)");
        ds.getPoolProperties().setAlternateUsernameAllowed(true);
        createUser("re_borrower", table);
        ds.createPool();
        Connection first = ds.getConnection();
        setSessionMarker(first, 61);
        first.close();
        try (Connection second = ds.getConnection("re_borrower", "secret")) {
            // A missing marker proves the pool opened a new session instead of reusing session 61.
            Assertions.assertNull(sessionMarker(second), "the re-borrowed session must have been replaced by a reconnect");
        }
        // Two rows: one from the first session's initialization and one from the replacement
        // session's.
        Assertions.assertEquals(2, adminRowCount(table),
                "the re-established session's init SQL must persist just like the first session's");
    }

    /**
     * A session-level setting made by the init SQL is applied to the very connection a borrower
     * gets and is visible to it.
     */
    @Test
    void aSessionSettingMadeByTheInitSqlIsVisibleToTheFirstBorrower() throws Exception {
        resetCounters();
        DataSource ds = autoCommitOffPool(INIT_MARKER);
        ds.createPool();
        try (Connection borrower = ds.getConnection()) {
            Assertions.assertEquals("applied", initMarker(borrower),
                    "the init SQL must have run on the session the borrower gets");
        }
    }

    /**
     * Work a borrower left uncommitted is not committed by the borrow validation of the next
     * borrower, even in a pool configured with init SQL.
     */
    @Test
    void borrowValidationDoesNotCommitAbandonedWorkWhenInitSqlIsConfigured() throws Exception {
        resetCounters();
        String table = createTable(uniqueTable());
        DataSource ds = autoCommitOffPool("INSERT INTO " + table + " VALUES (1)");
        ds.getPoolProperties().setTestOnBorrow(true);
        ds.getPoolProperties().setValidationQuery("SELECT 1");
        ds.createPool();
        // The single commit so far is the init SQL of the connection made at creation.
        Assertions.assertEquals(1, COMMITS.get());

        Connection first = ds.getConnection();
        setSessionMarker(first, 51);
        try (Statement st = first.createStatement()) {
            // With auto commit off, this insert is still uncommitted when the connection is
            // returned.
            st.executeUpdate("INSERT INTO " + table + " VALUES (1)");
        }
        first.close();

        // From here on any commit could only come from the borrow validation.
        resetCommitCounter();

        try (Connection second = ds.getConnection()) {
            Assertions.assertEquals(Integer.valueOf(51), sessionMarker(second),
                    "the same physical session must have been reused");
            // One row is the committed init row; the second insert must have been rolled back.
            Assertions.assertEquals(1, rowCount(second, table),
                    "the next borrower must not find the abandoned row");
        }
        Assertions.assertEquals(0, COMMITS.get(),
                "the borrow validation must never commit, not even in a pool configured with init SQL");
        Assertions.assertEquals(1, adminRowCount(table),
                "only the committed initialization may survive");
    }

    /**
     * Without init SQL, the validation query is a health check and must keep terminating
     * uncommitted transaction state by rollback, never by commit.
     */
    @Test
    void theValidationQueryAtConnectStillTerminatesTheSessionTransactionByRollback() throws Exception {
        resetCounters();
        String table = createTable(uniqueTable());
        // No init SQL, so the init-time validation has no initialization of its own to commit.
        DataSource ds = autoCommitOffPool(null);
        ds.getPoolProperties().setTestOnConnect(true);
        ds.getPoolProperties().setValidationQuery("SELECT 1");
        ds.createPool();
        Connection borrower = ds.getConnection();
        setSessionMarker(borrower, 62);
        try (Statement st = borrower.createStatement()) {
            st.executeUpdate("INSERT INTO " + table + " VALUES (1)");
        }

        // 4 is the init-time validation action
        Assertions.assertTrue(pooled(borrower).validate(4),
                "the validation must pass on a live session");
        Assertions.assertEquals(0, COMMITS.get(), "a validation query must not commit, whatever the action");
        Assertions.assertTrue(ROLLBACKS.get() > 0, "the validation must terminate the transaction by rollback");

        borrower.close();
        // Zero rows: the insert made before the validation was rolled back, not committed.
        Assertions.assertEquals(0, adminRowCount(table), "the pending work must not have survived the health check");
    }

    /**
     * A commit the driver refuses during the init-time validation fails that validation without
     * throwing, and the uncommitted init SQL leaves nothing behind.
     */
    @Test
    void aFailedCommitOfTheInitSqlIsAFailedInitializationThatDoesNotThrow() throws Exception {
        resetCounters();
        String table = createTable(uniqueTable());
        DataSource ds = autoCommitOffPool("INSERT INTO " + table + " VALUES (1)");
        // the driver fails nothing while the pool is created
        ds.createPool();
        try (Connection borrower = ds.getConnection()) {
            Assertions.assertEquals(1, rowCount(borrower, table));
            // from here on the driver refuses every commit
            FAIL_FROM.set("commit");
            try {
                // 4 is the init-time validation action
                Assertions.assertFalse(pooled(borrower).validate(4),
                        "a commit that the driver refuses must fail the initialization");
            } finally {
                // The switch is cleared in finally because it is static and would otherwise fail
                // driver calls in later code and tests.
                FAIL_FROM.set(null);
            }
        }
        Assertions.assertEquals(1, adminRowCount(table),
                "the init SQL execution that could not be committed must not leave its effects behind, "
                        + "only the one committed at creation remains");
        // One connection remains in the pool: calling validate directly does not remove it from
        // the pool.
        Assertions.assertEquals(1, ds.getPool().getSize(),
                "a direct failed validation must not strand the pooled connection by itself");
    }

    /**
     * If the driver cannot report the auto commit state, the init-time validation fails without
     * committing, and the driver failure is logged as a warning.
     */
    @Test
    void anUnreportableAutoCommitStateFailsTheInitCommitAndTheHelperOwnsIt() throws Exception {
        resetCounters();
        String table = createTable(uniqueTable());
        DataSource ds = autoCommitOffPool("INSERT INTO " + table + " VALUES (1)");
        ds.createPool();
        Assertions.assertEquals(1, adminRowCount(table));
        Assertions.assertEquals(1, COMMITS.get());
        // The capture is installed before the validation, so the warning it logs is recorded.
        try (ValidationLogCapture logs = new ValidationLogCapture()) {
            Connection borrower = ds.getConnection();
            try {
                FAIL_FROM.set("getAutoCommit");
                try {
                    // 4 is the init-time validation action
                    Assertions.assertFalse(pooled(borrower).validate(4),
                            "a transaction state the driver cannot report must fail the initialization");
                } finally {
                    FAIL_FROM.set(null);
                }
            } finally {
                borrower.close();
            }
            logs.assertWarnedAbout("Failed to commit transaction", "boom from getAutoCommit()");
        }
        // Still 1 from creation: the failing getAutoCommit call stops the validation before any
        // commit.
        Assertions.assertEquals(1, COMMITS.get(), "the commit itself must never be reached when its guard fails");
        Assertions.assertEquals(1, adminRowCount(table), "the init SQL that could be neither committed nor rolled back "
                + "must have stayed uncommitted, leaving only the row committed at creation");
        Assertions.assertEquals(1, ds.getPool().getSize(), "a direct failed validation must not strand the pooled connection by itself");
    }

    /**
     * A refused commit of the init SQL at pool creation makes the creation fail, leaves no session
     * behind, and a new pool can then start fresh.
     */
    @Test
    void aFailedCommitOfTheInitSqlStopsThePoolFromStarting() throws Exception {
        resetCounters();
        String table = createTable(uniqueTable());
        DataSource ds = autoCommitOffPool("INSERT INTO " + table + " VALUES (1)");
        // Armed before createPool, so the commit of the first connection's init SQL is refused.
        FAIL_FROM.set("commit");
        SQLException sqlX;
        try {
            sqlX = Assertions.assertThrows(SQLException.class, ds::createPool);
        } finally {
            FAIL_FROM.set(null);
        }
        Assertions.assertTrue(sqlX.getMessage().contains("Validation Query Failed"), "expected the initialization to fail the connect validation, got: " + sqlX.getMessage());
        // The failed creation must not leave a session open on the database.
        awaitSessions(0);
        // a second pool starts and initializes cleanly
        DataSource working = autoCommitOffPool("INSERT INTO " + table + " VALUES (1)");
        working.createPool();
        try (Connection borrower = working.getConnection()) {
            Assertions.assertEquals(1, rowCount(borrower, table));
        }
        Assertions.assertEquals(1, adminRowCount(table), "the retried initialization must persist");
    }

    /**
     * Wraps an H2 connection so that the driver touchpoints the pool relies on can be forced to fail,
     * and so that every commit and rollback can be observed from outside the pool. The target
     * connections are otherwise untouched: in particular the effects of their statements stay
     * visible to every other session on the database.
     */
    public static class InitSqlProbingDriver implements java.sql.Driver {

        private final java.sql.Driver delegate = new org.h2.Driver();

        @Override
        public Connection connect(String url, java.util.Properties info) throws SQLException {
            Connection connection = delegate.connect(url, info);
            // H2 returns null for a URL it does not handle; passing that through keeps the Driver
            // contract of declining such URLs.
            if (connection == null) {
                return null;
            }
            // Only the Connection interface is proxied, so every call the pool makes on the
            // connection goes through the handler below.
            return (Connection) java.lang.reflect.Proxy.newProxyInstance(InitSqlProbingDriver.class.getClassLoader(),
                    new Class<?>[] { Connection.class }, new ProbingHandler(connection));
        }

        @Override
        public boolean acceptsURL(String url) throws SQLException {
            return delegate.acceptsURL(url);
        }

        @Override
        public java.sql.DriverPropertyInfo[] getPropertyInfo(String url, java.util.Properties info) throws SQLException {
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
        public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
            return delegate.getParentLogger();
        }
    }

    private static class ProbingHandler implements java.lang.reflect.InvocationHandler {

        private final Connection vendor;

        ProbingHandler(Connection vendor) {
            this.vendor = vendor;
        }

        @Override
        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
            // The failure check comes before counting, so a refused commit is never added to
            // COMMITS; the commit counts asserted by the tests rely on that order.
            String armed = FAIL_FROM.get();
            if (armed != null && method.getName().equals(armed)) {
                // The message "boom from getAutoCommit()" is the text assertWarnedAbout looks for
                // in the logged throwable.
                throw new IllegalStateException("boom from " + armed + "()");
            }
            if ("commit".equals(method.getName())) {
                COMMITS.incrementAndGet();
            } else if ("rollback".equals(method.getName())) {
                ROLLBACKS.incrementAndGet();
            }
            try {
                return method.invoke(vendor, args);
            } catch (java.lang.reflect.InvocationTargetException x) {
                // Unwrapping passes on the driver's own exception, such as an SQLException,
                // instead of the reflection wrapper.
                throw x.getCause();
            }
        }
    }

    /**
     * Captures what {@link PooledConnection} logs through java.util.logging, after proving that the
     * handler actually receives it.
     */
    private static final class ValidationLogCapture implements AutoCloseable {

        private static final String CANARY = "pooledconnection-handler-wiring-canary";

        private final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(PooledConnection.class.getName());
        /**
         * The level is saved so close can restore it after ALL is set below.
         */
        private final java.util.logging.Level originalLevel = logger.getLevel();
        private final java.util.List<java.util.logging.LogRecord> records = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        private final java.util.logging.Handler handler = new java.util.logging.Handler() {
            @Override
            public void publish(java.util.logging.LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
                // Nothing to flush
            }

            @Override
            public void close() {
                // Nothing to close
            }
        };

        ValidationLogCapture() {
            logger.addHandler(handler);
            // ALL lets records of any level reach the handler whatever level is configured
            // elsewhere.
            logger.setLevel(java.util.logging.Level.ALL);
            // The canary goes through the juli LogFactory as the pool's own logging does. If it
            // does not reach this handler, no assertion on captured warnings could ever pass.
            LogFactory.getLog(PooledConnection.class).error(CANARY);
            if (records.stream().noneMatch(r -> CANARY.equals(r.getMessage()))) {
                // Detaches the handler before failing, so no handler stays attached to the logger.
                close();
                throw new AssertionError("the test handler must observe what this class logs");
            }
            // Drops the canary so only records from the code under test are matched.
            records.clear();
        }

        void assertWarnedAbout(String logText, String thrownMessage) {
            boolean matched = false;
            // Iterating a synchronized list requires holding its lock while records may still be
            // added.
            synchronized (records) {
                for (java.util.logging.LogRecord record : records) {
                    Throwable thrown = record.getThrown();
                    // String.valueOf turns a null message into text, so a record without a message
                    // simply does not match.
                    if (thrown != null && String.valueOf(record.getMessage()).contains(logText)
                            && String.valueOf(thrown.getMessage()).contains(thrownMessage)) {
                        // Pins the severity too: the failure must be logged as a warning
                        Assertions.assertEquals(java.util.logging.Level.WARNING, record.getLevel(),
                                "the driver failure was logged at a level the pool's default settings would hide or duplicate: " + record);
                        matched = true;
                    }
                }
            }
            Assertions.assertTrue(matched, "expected a warning about " + logText + " carrying the driver failure (" + thrownMessage
                    + "), records: " + records);
        }

        @Override
        public void close() {
            logger.removeHandler(handler);
            logger.setLevel(originalLevel);
        }
    }
}
