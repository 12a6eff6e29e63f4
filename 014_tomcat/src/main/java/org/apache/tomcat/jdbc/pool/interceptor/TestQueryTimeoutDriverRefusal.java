package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Test;

/**
 * When the driver refuses to set a query timeout on a statement, the statement
 * still runs, without a timeout, and the refusal is reported as a warning once
 * per physical session. {@link TestQueryTimeoutMalformedProperty} covers the
 * case where the configured value itself is the problem.
 */
class TestQueryTimeoutDriverRefusal extends JdbcPoolBaseTest {

    /** Timeout calls the refusing driver intercepted. */
    private static final AtomicInteger TIMEOUT_ATTEMPTS = new AtomicInteger();

    /** Message fragment identifying the refusal report. */
    private static final String QUERY_TIMEOUT_WARNING = "Unable to set the query timeout of 5 seconds";

    /**
     * A data source whose connections come from {@link RefusingTimeoutDriver}
     * and whose statements ask for a 5 second timeout.
     */
    private DataSource refusingTimeoutPool() {
        DataSource ds = newDataSource();
        // The driver is given by class name, which is why RefusingTimeoutDriver is public and
        // static with an implicit no-argument constructor. Every physical session it opens refuses
        // timeouts.
        ds.setDriverClassName(RefusingTimeoutDriver.class.getName());
        // This 5 is the figure QUERY_TIMEOUT_WARNING expects to find in the report, so change both
        // together.
        ds.getPoolProperties().setJdbcInterceptors(
                QueryTimeoutInterceptor.class.getName() + "(queryTimeout=5)");
        return ds;
    }

    /**
     * Creates, runs and closes count statements in turn. Each creation meets one refused timeout
     * at the driver, so driver refusals grow with count while the reported refusals must not.
     */
    private void useStatements(Connection pooled, int count) throws SQLException {
        for (int i = 0; i < count; i++) {
            try (Statement st = pooled.createStatement()) {
                // execute returns true only when the first result is a result set, and SELECT 1
                // always yields one. False here means the query did not really run.
                assertTrue(st.execute("SELECT 1"), "a statement whose timeout the driver refused must still run its query");
            }
        }
    }

    @Test
    void aRefusedTimeoutStillLeavesAUsableStatementAndNoTimeout() throws Exception {
        DataSource ds = refusingTimeoutPool();
        ds.createPool();

        // The counter is static and shared by every test in this class. Resetting it after the
        // pool is built leaves only this test's two statement creations to count.
        TIMEOUT_ATTEMPTS.set(0);
        try (Connection pooled = ds.getConnection()) {
            // a normal statement and a prepared statement, each obtained from
            // its intercepted create method - the two places the hook tries to
            // set the timeout
            Statement plain = pooled.createStatement();
            PreparedStatement prepared = pooled.prepareStatement("SELECT 1");

            // the hook did try the configured 5 seconds - this is not a test
            // that passes vacuously because no timeout was ever requested
            assertEquals(2, TIMEOUT_ATTEMPTS.get(),
                    "the hook must try the configured timeout on every created statement");

            // and on both statements the refusal left the previous value
            // untouched - a statement that claimed the configured 5 seconds
            // here would not be fit to hand out
            assertEquals(0, plain.getQueryTimeout(),
                    "a statement the driver refused must not claim a timeout");
            assertEquals(0, prepared.getQueryTimeout(),
                    "a statement the driver refused must not claim a timeout");
            // The same check on the driver's own statement. The refusing proxy forwards
            // getQueryTimeout, so 0 here is the vendor value the refusal left untouched.
            assertEquals(0, driverStatement(plain).getQueryTimeout(),
                    "the driver's own statement must carry no timeout either");

            // and they work - the refusal is a warning, not a reason to throw
            // the statement away
            assertTrue(plain.execute("SELECT 1"), "the refused plain statement must still work");
            // executeQuery passes through the refusing proxy to H2, so SELECT 1 must come back as
            // one row holding 1.
            try (ResultSet rs = prepared.executeQuery()) {
                assertTrue(rs.next(), "the refused prepared statement must still work");
                assertEquals(1, rs.getInt(1));
            }
            // These are closed by hand because they were not opened in try-with-resources. Both
            // are closed before the pooled connection is returned.
            plain.close();
            prepared.close();
        }
    }

    @Test
    void onePhysicalSessionReportsItsRefusalOnlyOnce() throws Exception {
        DataSource ds = refusingTimeoutPool();
        // two connections, because one of them exists to prove that a physical
        // session is remembered across its logical connections
        ds.getPoolProperties().setMaxActive(2);
        ds.createPool();

        try (PoolLogCapture logs = new PoolLogCapture()) {
            Connection first = ds.getConnection();
            // 7 marks this physical session. Any value that cannot be confused with the null an
            // unmarked session gives would do.
            setSessionMarker(first, 7);
            // many statements on one physical session: a refusal is a fact
            // about the driver, not about one call on it - the first one is
            // worth mentioning, the later ones are not
            useStatements(first, 3);
            first.close();

            // the pool hands the same physical session out again
            Connection again = ds.getConnection();
            assertEquals(Integer.valueOf(7), sessionMarker(again),
                    "the pool must have handed out the same physical session again");
            useStatements(again, 3);
            // Six refused creations on one physical session, spread across two borrows, still make
            // exactly one report.
            logs.assertRefusals(1, "many statements on one session are one report");

            again.close();

            // a borrow of the same session reports nothing again - the
            // report is keyed to the session
            Connection held = ds.getConnection();
            assertEquals(Integer.valueOf(7), sessionMarker(held),
                    "the returned session must have been borrowed again");

            // but a second physical session is new information and is
            // reported
            Connection other = ds.getConnection();
            // Only session 7 was ever marked, and held still has it checked out. A null marker
            // therefore proves this borrow opened a new physical session.
            assertNull(sessionMarker(other),
                    "the second borrowed connection must sit on its own physical session");
            // Three refusals on the new session, then two more on held. The new session adds one
            // report and held's second round adds none, so the total is 2.
            useStatements(other, 3);
            useStatements(held, 2);
            logs.assertRefusals(2, "two physical sessions are two reports, whatever the statement count");

            other.close();
            held.close();
        }
    }

    @Test
    void aReplacedSessionReportsItsOwnRefusal() throws Exception {
        DataSource ds = refusingTimeoutPool();
        // With one active connection, every borrow goes through the single slot, so a replacement
        // cannot come from a second idle session.
        ds.getPoolProperties().setMaxActive(1);
        // a maximum age of 1 ms makes every returned session too old to be
        // reused, so each borrow builds a new one
        ds.getPoolProperties().setMaxAge(1L);
        // No periodic eviction runs. The 1 ms age limit is then the only thing expected to retire
        // a session between borrows.
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(0);
        ds.createPool();

        try (PoolLogCapture logs = new PoolLogCapture()) {
            for (int borrow = 1; borrow <= 3; borrow++) {
                try (Connection pooled = ds.getConnection()) {
                    // The first borrow has no earlier session to compare with.
                    if (borrow > 1) {
                        // the check is only exercising what it names if each
                        // borrow really sits on a session that replaced the
                        // previous one
                        assertNull(sessionMarker(pooled),
                                "the borrower must sit on a session that replaced the previous one");
                    }
                    // Two statements means two refused creations but only one report for the
                    // session. The running total after borrow n is therefore n.
                    useStatements(pooled, 2);
                    // The marker is set after use, on the session that is about to expire. The
                    // next borrow seeing null proves it got a replacement.
                    setSessionMarker(pooled, borrow);
                }
                // each replacement session has to report its own refusal
                // anew; if the report followed the pool instead, only the
                // first borrow would be warned
                logs.assertRefusals(borrow, "the session that replaces another reports its own refusal");
                // 10 ms is well past the 1 ms age limit, so the returned session is already
                // expired before the next borrow.
                sleep(10L);
            }
        }
        awaitSessions(1);
    }

    /**
     * Captures everything {@link QueryTimeoutInterceptor} logs, for the
     * duration of one test. Logger levels and handlers are global state:
     * restoring them is part of what this class is for.
     */
    private static final class PoolLogCapture implements AutoCloseable {

        /**
         * Probe message the constructor logs to check that the handler
         * receives what the interceptor's logger writes.
         */
        private static final String CANARY = "query-timeout-refusal-handler-wiring-canary";

        /**
         * This is the java.util.logging logger named after the interceptor class. The
         * constructor's probe checks that juli writes there rather than assuming it.
         */
        private final Logger logger = Logger.getLogger(QueryTimeoutInterceptor.class.getName());
        /**
         * This may be null when the level is inherited. setLevel(null) in close restores exactly
         * that.
         */
        private final Level originalLevel = logger.getLevel();
        /** Guarded by itself: the logging calls come from pool threads. */
        private final List<LogRecord> records = new ArrayList<>();
        private final Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (records) {
                    records.add(record);
                }
            }

            @Override
            public void flush() {
                // nothing is buffered
            }

            @Override
            public void close() {
                // tearing down is a non-event
            }
        };

        PoolLogCapture() {
            logger.addHandler(handler);
            // ALL on the logger. A Handler's own level defaults to ALL, so nothing the interceptor
            // logs is filtered out before publish.
            logger.setLevel(Level.ALL);
            // error level, so that the probe passes whatever level is in effect
            LogFactory.getLog(QueryTimeoutInterceptor.class).error(CANARY);

            synchronized (records) {
                boolean observed = records.stream()
                        .anyMatch(r -> CANARY.equals(r.getMessage()));
                if (!observed) {
                    // try-with-resources never closes a resource whose constructor threw, so the
                    // handler and level are undone here before failing.
                    close();
                    throw new AssertionError("the test handler must observe what this class logs");
                }
            }
        }

        void assertRefusals(int expected, String why) {
            List<LogRecord> seen;
            synchronized (records) {
                // Copy under the lock, then filter and assert on the copy, so the lock is never
                // held while an assertion fails or builds its message.
                seen = new ArrayList<>(records);
            }
            // This counts every refusal since the capture was created, not since the previous
            // call, so callers pass running totals.
            List<LogRecord> refusals = seen.stream()
                    .filter(r -> r.getMessage() != null
                            && r.getMessage().contains(QUERY_TIMEOUT_WARNING))
                    .collect(Collectors.toList());
            assertEquals(expected, refusals.size(), why + ", messages seen: "
                    + seen.stream().map(LogRecord::getMessage).collect(Collectors.toList()));
            // each report is a warning that says the session runs without the
            // requested timeout, that the refusal is not logged again, and
            // carries the driver's exception as the cause
            for (LogRecord record : refusals) {
                assertEquals(Level.WARNING.intValue(), record.getLevel().intValue(),
                        "the refusal is a warning, not something quieter: " + record.getMessage());
                assertTrue(record.getMessage().contains("without a query timeout"),
                        "the report must say that the timeout is not in effect: " + record.getMessage());
                assertTrue(record.getMessage().contains("not logged again"),
                        "the report must say what the log will not show later: " + record.getMessage());
                // The driver proxy throws an SQLException from setQueryTimeout. The report must
                // carry that exception as its thrown value, not only mention it in the text.
                assertInstanceOf(SQLException.class, record.getThrown(),
                        "the driver's refusal must survive as the cause: " + record.getMessage());
            }
        }

        @Override
        public void close() {
            logger.removeHandler(handler);
            logger.setLevel(originalLevel);
        }
    }

    /**
     * H2 with its timeout calls rejected.
     */
    public static class RefusingTimeoutDriver implements Driver {

        private final Driver delegate = new org.h2.Driver();

        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            // Driver.connect returns null for a URL the driver does not accept. Passing that null
            // on unwrapped keeps the JDBC contract.
            Connection connection = delegate.connect(url, info);
            if (connection == null) {
                return null;
            }
            // The proxy implements Connection only. Every Connection method reaches the handler,
            // and a cast to an H2 type would fail.
            return (Connection) Proxy.newProxyInstance(RefusingTimeoutDriver.class.getClassLoader(),
                    new Class<?>[] { Connection.class }, new RefusingConnectionHandler(connection));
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

    private static class RefusingConnectionHandler implements InvocationHandler {
        private final Connection vendor;

        RefusingConnectionHandler(Connection vendor) {
            this.vendor = vendor;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Every call runs on the real connection first. Only the results of the three
            // statement factories are wrapped, and matching by name covers every overload of each.
            Object result = delegate(vendor, method, args);
            String name = method.getName();
            if ("createStatement".equals(name)) {
                // The proxy exposes the interface the factory returns, so prepared and callable
                // statements keep their own methods.
                return refusing((Statement) result, Statement.class);
            } else if ("prepareStatement".equals(name)) {
                return refusing((PreparedStatement) result, PreparedStatement.class);
            } else if ("prepareCall".equals(name)) {
                return refusing((CallableStatement) result, CallableStatement.class);
            }
            return result;
        }

        /**
         * Timeout calls throw; everything else on the statement is forwarded,
         * so that actual statement use still works.
         */
        private Object refusing(Statement statement, Class<?> api) {
            return Proxy.newProxyInstance(RefusingTimeoutDriver.class.getClassLoader(),
                    new Class<?>[] { api }, new RefusingStatementHandler(statement));
        }
    }

    private static class RefusingStatementHandler implements InvocationHandler {
        private final Statement vendor;

        RefusingStatementHandler(Statement vendor) {
            this.vendor = vendor;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Only setQueryTimeout is refused. getQueryTimeout still reaches the vendor statement
            // and so reports its unchanged value.
            if ("setQueryTimeout".equals(method.getName())) {
                // The attempt is counted before throwing, so the counter records attempts, all of
                // which fail.
                TIMEOUT_ATTEMPTS.incrementAndGet();
                throw new SQLException("this driver does not support query timeouts");
            }
            return delegate(vendor, method, args);
        }
    }

    private static Object delegate(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException x) {
            // Unwrap the reflection wrapper so the pool and callers see the driver's own exception
            // with its type intact, such as the SQLException above.
            throw x.getCause();
        }
    }
}
