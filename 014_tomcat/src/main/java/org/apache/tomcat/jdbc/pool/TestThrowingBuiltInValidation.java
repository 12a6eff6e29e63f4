/*
 * Checks that when the pool's own validation steps meet an unchecked exception from the driver,
 * the pool rejects and destroys the connection rather than holding on to its slot, and logs the
 * failure. FailingDriver wraps each H2 connection in a JDK proxy whose FailingHandler reads the
 * static FAIL_FROM switch on every call. Each test arms the switch with a method name, triggers a
 * borrow, a return or an idle check, then disarms it in a finally block. oneSlotPool caps the pool
 * at one connection, so a stranded slot would leave no room for the final getConnection.
 * ValidationLogCapture collects what the pool logs so the log level can be checked.
 */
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * An unchecked exception from the pool's own validation calls (isValid, <code>getAutoCommit()</code>, rollback with
 * autocommit off) must not strand a slot of a fixed-size pool, and must be logged. The driver below stands in for any
 * connection whose JDBC methods can throw at runtime.
 */
class TestThrowingBuiltInValidation extends JdbcPoolBaseTest {
    /**
     * Shared by every proxied connection. Null sends all calls to H2, a method name makes that
     * method throw, and a name ending in "=false" makes it return false instead. It is static
     * because the pool creates the driver itself from its class name, so the test has no instance
     * to configure. Each test resets it to null in a finally block so later tests see a plain
     * driver.
     */
    private static final AtomicReference<String> FAIL_FROM = new AtomicReference<>();

    /**
     * Builds a pool capped at one connection, with none opened up front and an eviction interval
     * and validation interval of 0. With autoCommitOff, connections also start with autocommit
     * false and the StatementFinalizer interceptor is configured. The autocommit-off case is the
     * one the class comment ties to the rollback step of validation.
     */
    private DataSource oneSlotPool(boolean autoCommitOff) throws SQLException {
        DataSource ds = newDataSource();
        ds.setDriverClassName(FailingDriver.class.getName());
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(0);
        ds.getPoolProperties().setValidationInterval(0);
        if (autoCommitOff) {
            ds.getPoolProperties().setJdbcInterceptors(StatementFinalizer.class.getName());
            ds.getPoolProperties().setDefaultAutoCommit(Boolean.FALSE);
        }
        ds.createPool();
        return ds;
    }

    /**
     * Runs one borrow-time scenario. The armed method fails while the pool validates the idle
     * connection, so getConnection must fail with a validation error. The connection must then be
     * gone from the idle, active and size counts, and a new connection must still be available.
     */
    private void assertFailingBuiltInCheckOnBorrowDoesNotStrand(String armedMethod, boolean autoCommitOff)
            throws Exception {
        DataSource ds = oneSlotPool(autoCommitOff);
        ds.getPoolProperties().setTestOnBorrow(true);

        // One borrow and return leaves exactly one idle connection, so the next borrow has to
        // validate an existing connection rather than open a fresh one.
        Connection first = ds.getConnection();
        awaitSessions(1);
        first.close();
        Assertions.assertEquals(1, ds.getPool().getIdle());

        // The switch is armed only around the failing borrow. The finally disarms it even if
        // assertThrows fails, so the later checks and ds.close() reach a plain H2 connection.
        FAIL_FROM.set(armedMethod);
        SQLException sqlX;
        try {
            // Every getConnection() hits the armed wrapper now.
            sqlX = Assertions.assertThrows(SQLException.class, ds::getConnection);
        } finally {
            FAIL_FROM.set(null);
        }
        // The caller sees the pool's own validation error, whose message contains "Failed to
        // validate", and not the driver's IllegalStateException.
        Assertions.assertTrue(sqlX.getMessage().contains("Failed to validate"),
                "expected a validation failure, got: " + sqlX.getMessage());

        // The rejected connection must be destroyed (its count is released), not stranded.
        awaitSessions(0);
        // All three counts at zero mean the only allowed slot is free; a stranded connection would
        // show up as a size of 1.
        Assertions.assertEquals(0, ds.getPool().getIdle());
        Assertions.assertEquals(0, ds.getPool().getActive());
        Assertions.assertEquals(0, ds.getPool().getSize());

        // And the pool stays usable: no slot was lost, a fresh connection is handed out.
        try (Connection again = ds.getConnection()) {
            Assertions.assertNotNull(again);
        }
        // try-with-resources has already returned the connection here, so active must be back to
        // zero.
        Assertions.assertEquals(0, ds.getPool().getActive());

        ds.close();
        awaitSessions(0);
    }

    @Test
    void uncheckedIsValidFailureOnBorrowDoesNotStrandTheSlot() throws Exception {
        // With no validation query and default autocommit, the throwing isValid call is the check
        // under test.
        assertFailingBuiltInCheckOnBorrowDoesNotStrand("isValid", false);
    }

    @Test
    void uncheckedAutoCommitCheckFailureOnBorrowDoesNotStrandTheSlot() throws Exception {
        // Same setup as the isValid case, but the autocommit query is the armed call.
        assertFailingBuiltInCheckOnBorrowDoesNotStrand("getAutoCommit", false);
    }

    @Test
    void uncheckedRollbackFailureOnBorrowDoesNotStrandTheSlot() throws Exception {
        // Autocommit is off here, so rollback is part of validation and is the armed call.
        assertFailingBuiltInCheckOnBorrowDoesNotStrand("rollback", true);
    }

    @Test
    void uncheckedRollbackFailureAfterValidationQueryDoesNotEscapeTheFinally() throws Exception {
        // With a validation query the rollback fails after the query has run; this must still surface as a
        // validation failure and release the slot.
        DataSource ds = oneSlotPool(true);
        ds.getPoolProperties().setTestOnBorrow(true);
        // The query itself runs on H2 and succeeds; only the rollback that follows, with
        // autocommit off, throws.
        ds.getPoolProperties().setValidationQuery("SELECT 1");
        Connection first = ds.getConnection();
        awaitSessions(1);
        first.close();
        Assertions.assertEquals(1, ds.getPool().getIdle());

        FAIL_FROM.set("rollback");
        SQLException sqlX;
        try {
            sqlX = Assertions.assertThrows(SQLException.class, ds::getConnection);
        } finally {
            FAIL_FROM.set(null);
        }
        Assertions.assertTrue(sqlX.getMessage().contains("Failed to validate"),
                "expected a validation failure, got: " + sqlX.getMessage());

        awaitSessions(0);
        Assertions.assertEquals(0, ds.getPool().getSize());
        try (Connection again = ds.getConnection()) {
            Assertions.assertNotNull(again);
        }
        ds.close();
        awaitSessions(0);
    }

    @Test
    void falseIsValidOnBorrowKeepsItsMeaning() throws Exception {
        // isValid() returning false -- connection not usable, no reason given -- must still be a validation failure.
        DataSource ds = oneSlotPool(false);
        ds.getPoolProperties().setTestOnBorrow(true);

        Connection first = ds.getConnection();
        awaitSessions(1);
        first.close();

        // The "=false" suffix makes isValid return false instead of throwing. This is the ordinary
        // answer for an unusable connection, and it must lead to the same rejection and released
        // slot.
        FAIL_FROM.set("isValid=false");
        try {
            Assertions.assertThrows(SQLException.class, ds::getConnection);
        } finally {
            FAIL_FROM.set(null);
        }
        awaitSessions(0);
        Assertions.assertEquals(0, ds.getPool().getSize());
        try (Connection again = ds.getConnection()) {
            Assertions.assertNotNull(again);
        }
        ds.close();
        awaitSessions(0);
    }

    @Test
    void uncheckedHelperFailureIsLoggedAtWarnByDefault() throws Exception {
        // A runtime failure from the driver during validation is logged as a WARNING by default.
        DataSource ds = oneSlotPool(true);
        ds.getPoolProperties().setTestOnBorrow(true);
        Connection first = ds.getConnection();
        first.close();

        // The capture opens after the first borrow and return, so only records from the failing
        // borrow are collected.
        try (ValidationLogCapture logs = new ValidationLogCapture()) {
            FAIL_FROM.set("rollback");
            try {
                Assertions.assertThrows(SQLException.class, ds::getConnection);
            } finally {
                FAIL_FROM.set(null);
            }
            // The driver's message must appear on a WARNING record with the exception attached.
            logs.assertLoggedAt(Level.WARNING, "boom from rollback()");
        }

        awaitSessions(0);
        Assertions.assertEquals(0, ds.getPool().getSize());
        try (Connection again = ds.getConnection()) {
            Assertions.assertNotNull(again);
        }
        ds.close();
        awaitSessions(0);
    }

    @Test
    void uncheckedHelperFailureIsLoggedAtErrorWhenLogValidationErrors() throws Exception {
        // With logValidationErrors the same failure is logged as an ERROR.
        DataSource ds = oneSlotPool(true);
        ds.getPoolProperties().setTestOnBorrow(true);
        // With this flag on, the same failure must come out as an error, which juli maps to SEVERE
        // in java.util.logging.
        ds.getPoolProperties().setLogValidationErrors(true);
        Connection first = ds.getConnection();
        first.close();

        try (ValidationLogCapture logs = new ValidationLogCapture()) {
            FAIL_FROM.set("rollback");
            try {
                Assertions.assertThrows(SQLException.class, ds::getConnection);
            } finally {
                FAIL_FROM.set(null);
            }
            logs.assertLoggedAt(Level.SEVERE, "boom from rollback()");
        }
        ds.close();
        awaitSessions(0);
    }

    @Test
    void uncheckedIsValidFailureIsLoggedAtWarnByDefault() throws Exception {
        // A driver throwing from isValid() must reach the log at WARNING by default.
        DataSource ds = oneSlotPool(false);
        ds.getPoolProperties().setTestOnBorrow(true);

        Connection first = ds.getConnection();
        first.close();

        try (ValidationLogCapture logs = new ValidationLogCapture()) {
            FAIL_FROM.set("isValid");
            try {
                Assertions.assertThrows(SQLException.class, ds::getConnection);
            } finally {
                FAIL_FROM.set(null);
            }
            logs.assertLoggedAt(Level.WARNING, "boom from isValid()");
        }
        ds.close();
        awaitSessions(0);
    }

    @Test
    void uncheckedIsValidFailureOnReturnTakesTheConnectionOutOfService() throws Exception {
        // A throwing isValid() on return must not reach the caller, and must take the connection out of service.
        DataSource ds = oneSlotPool(false);
        ds.getPoolProperties().setTestOnReturn(true);

        Connection first = ds.getConnection();
        awaitSessions(1);

        FAIL_FROM.set("isValid");
        try {
            // On return the failure happens inside close(), and close() must still complete
            // without throwing.
            Assertions.assertDoesNotThrow(first::close);
        } finally {
            FAIL_FROM.set(null);
        }

        awaitSessions(0);
        Assertions.assertEquals(0, ds.getPool().getIdle());
        Assertions.assertEquals(0, ds.getPool().getActive());
        Assertions.assertEquals(0, ds.getPool().getSize());
        try (Connection again = ds.getConnection()) {
            Assertions.assertNotNull(again);
        }
        ds.close();
        awaitSessions(0);
    }

    @Test
    void uncheckedIsValidFailureOnIdleValidationEvictsTheConnection() throws Exception {
        // A throwing isValid() during idle validation must evict the idle connection and release its slot.
        DataSource ds = oneSlotPool(false);
        ds.getPoolProperties().setTestWhileIdle(true);

        Connection first = ds.getConnection();
        awaitSessions(1);
        first.close();
        Assertions.assertEquals(1, ds.getPool().getIdle());

        FAIL_FROM.set("isValid");
        try {
            // testIdle is called directly, taking the place of the background run that oneSlotPool
            // configured with an interval of 0.
            Assertions.assertDoesNotThrow(ds::testIdle);
        } finally {
            FAIL_FROM.set(null);
        }

        awaitSessions(0);
        Assertions.assertEquals(0, ds.getPool().getIdle());
        Assertions.assertEquals(0, ds.getPool().getSize());
        try (Connection again = ds.getConnection()) {
            Assertions.assertNotNull(again);
        }
        ds.close();
        awaitSessions(0);
    }


    /**
     * Forwards every Driver method to H2 and changes only connect, which wraps each new connection
     * in a proxy that implements Connection alone. The pool instantiates it from the class name
     * given to setDriverClassName. A null from H2 means the URL is not one it accepts, and that
     * null is passed on as is.
     */
    public static class FailingDriver implements Driver {
        private final Driver delegate = new org.h2.Driver();

        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            Connection connection = delegate.connect(url, info);
            if (connection == null) {
                return null;
            }
            // Each physical connection gets its own handler, but all of them read the same
            // FAIL_FROM.
            return (Connection) Proxy.newProxyInstance(FailingDriver.class.getClassLoader(),
                    new Class[] { Connection.class }, new FailingHandler(connection));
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

    private static class FailingHandler implements InvocationHandler {
        private final Connection vendor;

        FailingHandler(Connection vendor) {
            this.vendor = vendor;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Read once per call, so the whole decision uses one value even if another thread
            // changes the switch meanwhile.
            String armed = FAIL_FROM.get();
            if (armed != null) {
                // "isValid=false" returns false instead of throwing: the connection is not usable and
                // no reason is given. Everything else throws.
                boolean honestFalse = armed.endsWith("=false");
                // For "isValid=false", honestFalse is true and name becomes "isValid" once the six
                // characters of "=false" are dropped. For "rollback", name stays "rollback".
                String name = honestFalse ? armed.substring(0, armed.length() - "=false".length()) : armed;
                // Matching is by name alone, so every overload of the armed method, such as both
                // rollback forms, is affected together.
                if (method.getName().equals(name)) {
                    if (honestFalse) {
                        return Boolean.FALSE;
                    }
                    // The "boom from <name>()" message is what the log assertions look for in the
                    // exception attached to a record.
                    throw new IllegalStateException("boom from " + name + "()");
                }
            }
            try {
                // Calls that are not armed run on the real H2 connection.
                return method.invoke(vendor, args);
            } catch (InvocationTargetException x) {
                // The real exception, exactly as a driver proxy would throw it.
                throw x.getCause();
            }
        }
    }


    /**
     * Captures the java.util.logging records of the {@code org.apache.tomcat.jdbc.pool.PooledConnection} logger.
     */
    private static final class ValidationLogCapture implements AutoCloseable {
        /**
         * Logged once at construction to prove the handler is wired in; its text only has to
         * differ from anything the pool logs.
         */
        private static final String CANARY = "pooledconnection-handler-wiring-canary";
        /**
         * Uses the logger name that the pool's PooledConnection class logs under through juli,
         * whose default implementation writes to java.util.logging.
         */
        private final Logger logger = Logger.getLogger(PooledConnection.class.getName());
        /**
         * Saved so close() can restore it; a null here means the level is inherited from the
         * parent logger.
         */
        private final Level originalLevel = logger.getLevel();
        /**
         * Synchronized because publish can be called from pool threads, and assertLoggedAt locks
         * the list while it iterates.
         */
        private final List<LogRecord> records = Collections.synchronizedList(new ArrayList<>());
        private final Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };

        ValidationLogCapture() {
            logger.addHandler(handler);
            // Level.ALL lets WARNING and SEVERE records reach the handler whatever level the
            // logger had before.
            logger.setLevel(Level.ALL);
            // Record delivery through the logger chain is synchronous, so one canary shows whether the handler
            // sees what the pool logs.
            LogFactory.getLog(PooledConnection.class).error(CANARY);
            // If the canary never arrived, the handler is not on the logger juli writes to, and
            // later assertions would fail for the wrong reason. The capture detaches itself before
            // failing.
            if (records.stream().noneMatch(r -> CANARY.equals(r.getMessage()))) {
                close();
                throw new AssertionError("the test handler must observe what this class logs");
            }
            // Leaves only records logged after construction.
            records.clear();
        }

        /**
         * Asserts that the failure was logged with the exception attached, and that every record carrying it has the
         * expected level. Other records are ignored.
         */
        void assertLoggedAt(Level level, String thrownMessage) {
            boolean matched = false;
            synchronized (records) {
                for (LogRecord record : records) {
                    Throwable thrown = record.getThrown();
                    // String.valueOf turns a null message into the text "null", so contains is
                    // never called on null. Every matching record must carry the expected level,
                    // so one record at another level fails the test even if another record
                    // matches.
                    if (thrown != null && String.valueOf(thrown.getMessage()).contains(thrownMessage)) {
                        Assertions.assertEquals(level, record.getLevel(), "driver failure logged at an unexpected"
                                + " level, so the pool's default settings would hide it: " + record);
                        matched = true;
                    }
                }
            }
            // ... and it must be logged *with* the exception, so the stack trace is kept.
            Assertions.assertTrue(matched, "expected the driver failure (" + thrownMessage
                    + ") to be logged with the exception attached, records: " + records);
        }

        @Override
        public void close() {
            // Detaching and restoring the level keep the capture from affecting logging in later
            // tests.
            logger.removeHandler(handler);
            logger.setLevel(originalLevel);
        }
    }

}
