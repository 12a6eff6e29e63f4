package org.apache.tomcat.jdbc.pool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Wrapper;
import java.util.Arrays;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.interceptor.StatementCache;
import org.apache.tomcat.jdbc.pool.interceptor.StatementDecoratorInterceptor;
import org.apache.tomcat.jdbc.pool.interceptor.StatementFinalizer;
import org.h2.jdbc.JdbcCallableStatement;
import org.h2.jdbc.JdbcPreparedStatement;
import org.h2.jdbc.JdbcStatement;
import org.junit.jupiter.api.Test;

/**
 * The application's {@link Statement} is a dynamic proxy of the standard JDBC interface the caller
 * asked for, not the driver's concrete statement class. The driver's own object is reached through
 * {@code unwrap}, whichever interceptors wrap the statement.
 */
class TestStatementWrapperContract extends JdbcPoolBaseTest {

    private static final String FINALIZER = StatementFinalizer.class.getSimpleName();
    private static final String CACHE = StatementCache.class.getSimpleName()
            + "(prepared=true,callable=true,max=10)";
    private static final String DECORATOR = StatementDecoratorInterceptor.class.getSimpleName();

    /**
     * The handle is exactly the standard JDBC interface it was asked for - a proxy, not the driver's
     * class - and still a Wrapper, because java.sql.Statement demands it. If the interface proxy is ever
     * replaced by interface extension, the {@code getClass().getInterfaces()} fence must fail here.
     */
    private static void assertHandleIsTheStandardInterfaceProxy(Statement handle,
            Class<?> standardInterface, Class<?> driverClass, String what) {
        assertTrue(Proxy.isProxyClass(handle.getClass()),
                what + ": the application handle must be a dynamic proxy, was "
                        + handle.getClass().getName());
        assertTrue(standardInterface.isInstance(handle),
                what + ": the handle must implement its standard JDBC interface");
        assertTrue(handle instanceof Wrapper,
                what + ": the handle must be a Wrapper, as java.sql.Statement demands");
        // A proxy class implements exactly the interfaces it was created with. Wrapper comes in
        // through Statement, so the array holds only the standard interface, and any extra entry
        // such as the driver's class fails this check.
        assertArrayEquals(new Class<?>[]{standardInterface}, handle.getClass().getInterfaces(),
                what + ": the handle must implement the standard interface only, found "
                        + Arrays.toString(handle.getClass().getInterfaces()));
        assertFalse(driverClass.isInstance(handle),
                what + ": the driver's statement class must not be visible to instanceof");
        // Class.cast throws ClassCastException for a non-null object that is not an instance, so
        // this checks the same fact as instanceof, but through a cast.
        assertThrows(ClassCastException.class, () -> driverClass.cast(handle),
                what + ": casting the handle to the driver's statement class must fail");
    }

    /**
     * Drives the full wrapper contract against one handle and returns the unwrapped driver statement.
     */
    private static JdbcStatement assertDriverReachableByUnwrapping(Statement handle,
            Class<? extends JdbcStatement> driverClass, String config, String kind)
            throws SQLException {
        String what = kind + " statement under " + config;
        assertTrue(handle.isWrapperFor(driverClass),
                what + ": isWrapperFor must answer true for the driver's own class");
        // Runnable is used because no JDBC layer implements it. A handle that answered true here
        // would be claiming to wrap whatever it is asked about.
        assertFalse(handle.isWrapperFor(Runnable.class),
                what + ": isWrapperFor must answer false for an interface nothing behind the handle provides");
        // The JDBC Wrapper contract reports a failed unwrap with SQLException, so a null return or
        // an unchecked exception both fail this check.
        assertThrows(SQLException.class, () -> handle.unwrap(Runnable.class),
                what + ": unwrap must fail as an SQLException, not hand back a silent null");

        JdbcStatement driver = handle.unwrap(driverClass);
        assertSame(driverStatement(handle), driver,
                what + ": unwrap must return the very driver object that unwrap(Statement.class) reports");
        // A second unwrap must give back the same object. If each call built a new wrapper, cached
        // driver references would silently drift apart.
        assertSame(driver, handle.unwrap(driverClass),
                what + ": a repeated unwrap must return the same object, not a new wrapper");
        // The pool's own layers are proxies, so only the driver's package prefix shows that unwrap
        // reached past them.
        assertTrue(driver.getClass().getName().startsWith("org.h2."),
                what + ": unwrap must reach the driver's own object, got " + driver.getClass().getName());

        // The object reached is the driver's own: it answers methods no java.sql interface declares,
        // which is precisely what an unwrapping toolkit extension exists to do.
        assertTrue(driver.isSimpleIdentifier("POOL_TEST"),
                what + ": the unwrapped driver object must answer driver-only methods");
        // The space makes "pool test" not a simple identifier, so a stub that always answers true
        // is caught.
        assertFalse(driver.isSimpleIdentifier("pool test"),
                what + ": and answer them like the driver, not like a stub");
        return driver;
    }

    /**
     * Every statement kind is handed out as a proxy of its standard interface, with and without a
     * tracking interceptor beneath the facade.
     */
    @Test
    void theApplicationHandleIsAProxyOfTheStandardInterfaceNotTheDriverStatement() throws Exception {
        DataSource ds = newDataSource();
        ds.createPool();
        try (Connection c = ds.getConnection()) {
            try (Statement s = c.createStatement()) {
                assertHandleIsTheStandardInterfaceProxy(s, Statement.class, JdbcStatement.class,
                        "a plain statement");
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT 1")) {
                assertHandleIsTheStandardInterfaceProxy(ps, PreparedStatement.class,
                        JdbcPreparedStatement.class, "a prepared statement");
            }
            // "CALL NOW()" is enough for the driver to hand out its callable statement class.
            try (CallableStatement cs = c.prepareCall("CALL NOW()")) {
                assertHandleIsTheStandardInterfaceProxy(cs, CallableStatement.class,
                        JdbcCallableStatement.class, "a callable statement");
            }
        }

        DataSource tracked = newDataSource();
        tracked.getPoolProperties().setJdbcInterceptors(FINALIZER);
        tracked.createPool();
        try (Connection c = tracked.getConnection(); PreparedStatement ps = c.prepareStatement("SELECT 1")) {
            assertHandleIsTheStandardInterfaceProxy(ps, PreparedStatement.class,
                    JdbcPreparedStatement.class, "a prepared statement tracked by the finalizer");

            // The finalizer's own proxy sits between the facade and the driver.
            Object trackingProxy = proxiedObject(ps);
            // Without this check, a finalizer that tracked nothing could pass the facade
            // assertions above unnoticed.
            assertNotSame(ps, trackingProxy,
                    "the tracking proxy must still sit between the facade and the driver");
            assertTrue(Proxy.isProxyClass(trackingProxy.getClass()),
                    "and the layer beneath the facade must be the interceptor's own proxy");
        }
    }

    /**
     * The driver's own statement is reachable by unwrapping, whichever wrapping interceptors are
     * configured beneath the facade.
     */
    @Test
    void unwrapReachesTheDriversOwnStatementThroughEveryWrappingInterceptor() throws Exception {
        // Columns: [0] is the label used in messages, [1] is the interceptor list (null means
        // none), [2] is "true" where the cached-reuse check below runs.
        String[][] configurations = {
                {"the statement facade alone", null, "false"},
                {"the statement finalizer beneath the facade", FINALIZER, "false"},
                {"the finalizer and the statement cache beneath the facade",
                        FINALIZER + ";" + CACHE, "true"},
                {"the statement decorator beneath the facade", DECORATOR, "false"},
                {"the finalizer, the cache and the decorator beneath the facade",
                        FINALIZER + ";" + CACHE + ";" + DECORATOR, "false"},
        };

        for (String[] configuration : configurations) {
            DataSource ds = newDataSource();
            if (configuration[1] != null) {
                ds.getPoolProperties().setJdbcInterceptors(configuration[1]);
            }
            ds.createPool();
            try (Connection c = ds.getConnection()) {

                try (Statement s = c.createStatement()) {
                    assertDriverReachableByUnwrapping(s, JdbcStatement.class,
                            configuration[0], "plain");
                }

                // This is not a try-with-resources because the handle is still compared with the
                // reused one after it is closed.
                PreparedStatement ps = c.prepareStatement("SELECT 1");
                // The helper returns unwrap(driverClass), which here is JdbcPreparedStatement, so
                // the cast cannot fail.
                JdbcPreparedStatement preparedDriver = (JdbcPreparedStatement)
                        assertDriverReachableByUnwrapping(ps, JdbcPreparedStatement.class,
                                configuration[0], "prepared");

                // The unwrapped driver statement is the live one, not a detached copy.
                try (ResultSet rs = preparedDriver.executeQuery()) {
                    // The query runs on the driver object directly, bypassing every pool layer.
                    assertTrue(rs.next(),
                            "prepared statement under " + configuration[0]
                                    + ": the unwrapped driver statement must still execute");
                }
                // The close must come before the second prepareStatement, so that the cache has a
                // parked statement to hand out.
                ps.close();

                // The cached-reuse check runs only where column [2] is "true".
                if ("true".equals(configuration[2])) {
                    // Cached: the second statement is a fresh proxy over the same parked driver
                    // statement, so unwrap reaches that one object every time.
                    try (PreparedStatement reused = c.prepareStatement("SELECT 1")) {
                        assertNotSame(ps, reused,
                                "the cache hands the parked statement out under a fresh handle");
                        assertSame(preparedDriver, driverStatement(reused),
                                "a reused cached statement must unwrap to the same driver object");
                    }
                }

                try (CallableStatement cs = c.prepareCall("CALL NOW()")) {
                    assertDriverReachableByUnwrapping(cs, JdbcCallableStatement.class,
                            configuration[0], "callable");
                }
            }
        }
    }

    /**
     * The finalizer closes what the application opened: it can only do that if it can unwrap the statement
     * beneath the proxy. After the return the unwrapped statement must be closed.
     */
    @Test
    void theFinalizerClosesTheDriverStatementBeneathTheHandleWhenTheBorrowEnds() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors(FINALIZER);
        // One active and one idle slot force the second borrow onto the same physical connection.
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setMaxIdle(1);
        ds.createPool();

        Connection first = ds.getConnection();
        // The marker is set on the session, so it survives the return and identifies that session
        // later.
        setSessionMarker(first, 21);
        PreparedStatement prepared = first.prepareStatement("SELECT 1");
        Statement plain = first.createStatement();

        // While the borrow is live, the driver statements beneath the handle are open.
        JdbcPreparedStatement preparedDriver = prepared.unwrap(JdbcPreparedStatement.class);
        JdbcStatement plainDriver = plain.unwrap(JdbcStatement.class);
        assertFalse(preparedDriver.isClosed(), "precondition: the driver statement is open during the borrow");

        // Returning the connection is what triggers the finalizer to close the statements it
        // tracked.
        first.close();

        assertTrue(preparedDriver.isClosed(),
                "the finalizer must close the tracked prepared statement at the return");
        assertTrue(plainDriver.isClosed(),
                "the finalizer must close the tracked plain statement at the return");
        // Statement.close contracts to render the object unusable:
        assertThrows(SQLException.class, () -> preparedDriver.execute(),
                "the unwrapped prepared statement must not run after the borrow ended");
        // The statement is closed, so this must throw before any SQL runs. Had the SET run, the
        // marker would read 999 instead of 21.
        assertThrows(SQLException.class, () -> plainDriver.execute("SET @POOL_TEST_MARKER = 999"),
                "the unwrapped plain statement must not run after the borrow ended");

        // The next borrower gets the same physical connection; the prior borrow's statements must not
        // be lurking on it.
        Connection second = ds.getConnection();
        // A value of 21 proves both that this is the same session and that the closed plain
        // statement changed nothing on it.
        assertEquals(21, sessionMarker(second).intValue(), "the next borrower's session must be untouched");
        try (Statement s = second.createStatement(); ResultSet rs = s.executeQuery("SELECT 1")) {
            assertTrue(rs.next(), "the current borrower must get working handles");
        }
        second.close();
    }

    /**
     * With the statement facade switched off, the handle is still the standard interface proxy and the
     * driver's statement is still reached through unwrap.
     */
    @Test
    void theDeprecatedFacadelessConfigurationCannotMakeTheDriverStatementVisible() throws Exception {
        DataSource ds = newDataSource();
        // Switches off the statement facade; the checks below expect the same handle shape and
        // unwrap result without it.
        ds.getPoolProperties().setUseStatementFacade(false);
        ds.createPool();
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement("SELECT 1")) {

            // The handle stays the standard interface proxy even without the facade.
            assertHandleIsTheStandardInterfaceProxy(ps, PreparedStatement.class,
                    JdbcPreparedStatement.class, "a prepared statement from the deprecated facadeless configuration");

            // And unwrap still answers, so the extension keeps working even with the facade off.
            assertSame(driverStatement(ps), ps.unwrap(JdbcPreparedStatement.class),
                    "unwrap must still reach the driver object through the facade");
        }
    }

}
