package org.apache.tomcat.jdbc.pool.interceptor;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.h2.jdbc.JdbcCallableStatement;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Tests for handing a cursor OUT parameter through {@link ResetAbandonedTimer}: a parameter that is a cursor, not
 * rows behind one. {@code CallableStatement.getObject} must produce the same kind of handle the query routes
 * produce - this interceptor's handle beneath the pool's facade - and reading it must keep the connection alive.
 * <p>
 * Every scenario uses a small provider around the H2 data source whose {@code CallableStatement} hands out an open
 * cursor as an ordinary {@code ResultSet} in OUT parameter 1 and a plain value in OUT parameter 2.
 */
class TestResetAbandonedTimerCursorOutParameter extends JdbcPoolBaseTest {
    // How long the cursor is streamed. Each loop iteration sleeps 10 ms, a stand-in for a slow client.
    private static final long STREAM_MILLIS = 2500;
    // 2500 ms of 10 ms reads yield up to 250 rows; the bound leaves headroom for slow schedulers.
    private static final int  MIN_STREAM_ROWS = 20;

    /**
     * Parameter indexes the provider answers itself; any other index goes to H2 unchanged.
     */
    private static final int     CURSOR_PARAMETER = 1;
    private static final int     VALUE_PARAMETER = 2;
    /**
     * Checked with assertSame, so this exact Integer instance must come back through every layer.
     */
    private static final Integer OUT_VALUE = 1234;

    // The rows handed out through the OUT parameter: enough to keep the connection busy for the whole stream.
    private static final String CURSOR_CALL = "CALL 1";
    /**
     * 100000 rows cannot run out within the stream. At 10 ms per row, 2500 ms reads at most about
     * 250, so the cursor stays open throughout.
     */
    private static final String CURSOR_SQL = "SELECT X FROM SYSTEM_RANGE(1,100000)";
    // Deliberately small, so the scenarios keep fetching after the first page.
    private static final int     CURSOR_FETCH_SIZE = 10;

    // The application's read speed.
    private static final long READ_PAUSE_MILLIS = 10;

    private DataSource pool;


    // The provider is layered beneath the pool: it hands out connections whose CallableStatements carry an open
    // cursor in OUT parameter 1.
    private static final class CursorProvider implements javax.sql.DataSource {
        private final JdbcDataSource delegate = new JdbcDataSource();

        CursorProvider(String url) {
            delegate.setUrl(url);
            delegate.setUser("sa");
            delegate.setPassword("");
        }

        @Override
        public Connection getConnection() throws SQLException {
            // The proxy implements Connection alone, so a cast to H2's connection class fails on
            // it.
            return (Connection) Proxy.newProxyInstance(CursorProvider.class.getClassLoader(),
                    new Class<?>[] { Connection.class }, new ConnectionHandler(delegate.getConnection()));
        }

        @Override
        public Connection getConnection(String username, String password) throws SQLException {
            // The given credentials are ignored; every connection uses the provider's own.
            return getConnection();
        }

        @Override
        public PrintWriter getLogWriter() {
            return null;
        }

        @Override
        public void setLogWriter(PrintWriter out) {
            // No-op
        }

        @Override
        public void setLoginTimeout(int seconds) {
            // No-op
        }

        @Override
        public int getLoginTimeout() {
            return 0;
        }

        @Override
        public Logger getParentLogger() {
            return Logger.getLogger(CursorProvider.class.getName());
        }

        @Override
        public <T> T unwrap(Class<T> iface) throws SQLException {
            // unwrap and isWrapperFor go to H2's data source, not to the provider.
            return delegate.unwrap(iface);
        }

        @Override
        public boolean isWrapperFor(Class<?> iface) throws SQLException {
            return delegate.isWrapperFor(iface);
        }
    }


    private static final class ConnectionHandler implements InvocationHandler {
        private final Connection physical;

        ConnectionHandler(Connection physical) {
            this.physical = physical;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // The physical connection is always called first, so a failing prepareCall throws
                // before any wrapping happens.
                Object result = method.invoke(physical, args);
                // Only prepareCall results are wrapped. createStatement and prepareStatement hand
                // back H2's own statements.
                if (!"prepareCall".equals(method.getName())) {
                    return result;
                }
                return Proxy.newProxyInstance(CursorProvider.class.getClassLoader(),
                        new Class<?>[] { CallableStatement.class },
                        new CallableStatementHandler(physical, (CallableStatement) result));
            } catch (InvocationTargetException e) {
                // Rethrows the driver's own exception, so callers see the SQLException rather than
                // the reflection wrapper.
                throw e.getCause();
            }
        }
    }


    // Answers getObject for the two OUT parameters and unwrap/isWrapperFor for DriverCursor; everything else goes
    // to the physical CallableStatement.
    private static final class CallableStatementHandler implements InvocationHandler {
        private final Connection physical;
        private final CallableStatement delegate;
        // The statement behind the cursor: opened on first access and kept open for the handler's life.
        private Statement cursorOwner;
        private ResultSet cursor;

        CallableStatementHandler(Connection physical, CallableStatement delegate) {
            this.physical = physical;
            this.delegate = delegate;
        }

        /**
         * Opens the cursor lazily on a separate statement of the same physical connection. Every
         * later call returns this same ResultSet object, never a second query.
         */
        private ResultSet cursor() throws SQLException {
            if (cursor == null) {
                cursorOwner = physical.createStatement();
                cursorOwner.setFetchSize(CURSOR_FETCH_SIZE);
                cursor = cursorOwner.executeQuery(CURSOR_SQL);
            }
            return cursor;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            try {
                // Only getObject with an int index is intercepted. Lookups by name and all other
                // getters go to H2.
                if ("getObject".equals(name) && args != null && args.length >= 1 && args[0] instanceof Integer) {
                    int parameter = ((Integer) args[0]).intValue();
                    if (parameter == CURSOR_PARAMETER) {
                        if (args.length == 1) {
                            return cursor();
                        }
                        // Typed overload: the cursor is returned only when the requested type
                        // accepts it. Otherwise the call falls through to H2.
                        if (args[1] instanceof Class<?> && ((Class<?>) args[1]).isInstance(cursor())) {
                            return cursor();
                        }
                    } else if (parameter == VALUE_PARAMETER && (args.length == 1 ||
                            ((Class<?>) args[1]).isInstance(OUT_VALUE))) {
                        // The same Integer instance is returned for both overloads, which the
                        // identity checks rely on.
                        return OUT_VALUE;
                    }
                } else if ("unwrap".equals(name)) {
                    Class<?> iface = (Class<?>) args[0];
                    // Answered the way a driver that treats the cursor as a ResultSet answers it: the object
                    // itself.
                    if (DriverCursor.class.equals(iface)) {
                        // Reaching the cursor through unwrap lets the tests compare it, by
                        // identity, with what the interceptor's handle wraps.
                        return cursor();
                    }
                    return delegate.unwrap(iface);
                } else if ("isWrapperFor".equals(name)) {
                    Class<?> iface = (Class<?>) args[0];
                    // Reports DriverCursor before the cursor is opened, matching unwrap, which
                    // opens it on demand.
                    return DriverCursor.class.equals(iface) || delegate.isWrapperFor(iface);
                }
                // Everything else, execute and close included, reaches H2's statement.
                if ("close".equals(name) && cursorOwner != null) {
                    try {
                        return method.invoke(delegate, args);
                    } finally {
                        cursorOwner.close();
                    }
                }
                return method.invoke(delegate, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }


    private DataSource cursorTimerPool() throws SQLException {
        DataSource ds = newDataSource();
        // The provider sits beneath the pool. Every pooled connection comes from it, and so does
        // every prepareCall that carries the cursor.
        ds.setDataSource(new CursorProvider(getUrl()));
        ds.getPoolProperties().setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.ResetAbandonedTimer");
        ds.getPoolProperties().setRemoveAbandoned(true);
        ds.getPoolProperties().setRemoveAbandonedTimeout(1);
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(100);
        ds.createPool();
        // Kept for the AfterEach hook, which closes the pool even after a failure.
        pool = ds;
        return ds;
    }


    @AfterEach
    void disconnectLeakedBusyConnections() {
        // The scenarios leave borrowed connections behind; disconnect whatever survived.
        if (pool != null) {
            // close(true) also shuts connections that are still borrowed.
            pool.close(true);
        }
    }


    // The comparison control: checked out, marked, never used again. Its physical session must be the one torn
    // down while the busy connection keeps working.
    private Connection borrowBusyWithIdleControl(DataSource ds) throws SQLException {
        Connection idle = ds.getConnection();
        setSessionMarker(idle, 2);
        Connection busy = ds.getConnection();
        setSessionMarker(busy, 1);
        // Two live sessions before streaming, so a later count of one means exactly one was torn
        // down.
        Assertions.assertEquals(2, poolSessions(), "both borrowed connections must start on live physical sessions");
        return busy;
    }


    private void assertBusySurvivedAndIdleAbandoned(Connection busy) throws SQLException {
        Integer marker = sessionMarker(busy);
        Assertions.assertNotNull(marker, "the session of the busy connection must still be alive");
        Assertions.assertEquals(1, marker.intValue(), "the busy connection must still own its original session");
        // Only the busy connection's session may remain.
        awaitSessions(1);
    }


    // The application's side of the exchange: holds the cursor and reads it slowly, as a caller streaming an OUT
    // parameter would.
    private int streamCursorSlowly(Connection busy) throws SQLException {
        int rows = 0;
        try (CallableStatement cs = busy.prepareCall(CURSOR_CALL)) {
            // Runs the H2 call; the cursor itself appears only through getObject below.
            cs.execute();
            try (ResultSet cursor = (ResultSet) cs.getObject(CURSOR_PARAMETER)) {
                long deadline = System.currentTimeMillis() + STREAM_MILLIS;
                // The deadline is checked first, so the loop ends by time while rows remain.
                while (System.currentTimeMillis() < deadline && cursor.next()) {
                    rows++;
                    // The handed-out object must still be the cursor, not a second query.
                    Assertions.assertEquals(rows, cursor.getInt(1), "the cursor read through getObject must hand out its own rows");
                    sleep(READ_PAUSE_MILLIS);
                }
            }
        }
        return rows;
    }


    @Test
    void streamingACursorOutParameterKeepsConnectionAlive() throws Exception {
        // Starts from zero sessions, so the later counts refer to this pool alone.
        awaitSessions(0);
        DataSource ds = cursorTimerPool();
        Connection busy = borrowBusyWithIdleControl(ds);

        // The application reads the OUT-parameter cursor slowly; the reads must keep the connection from being
        // abandoned.
        int rows = streamCursorSlowly(busy);

        Assertions.assertTrue(rows >= MIN_STREAM_ROWS, "the streaming loop must have run, only " + rows + " rows");
        assertBusySurvivedAndIdleAbandoned(busy);
    }


    /**
     * Expected layering, outermost first: the pool's facade proxy, then one ResetAbandonedTimer
     * proxy, then the driver's own object. Handlers are matched by a substring of their class
     * name.
     */
    private static void assertTimerHandleBeneathTheFacade(ResultSet handle, Object driverCursor, String path)
            throws ReflectiveOperationException {
        Assertions.assertTrue(Proxy.isProxyClass(handle.getClass()), path +
                ": the application's result set must be a handle, was " + handle.getClass().getName());
        Assertions.assertTrue(Proxy.getInvocationHandler(handle).getClass().getName().contains("StatementFacade"),
                path + ": the outermost handle must be the facade's, found " +
                Proxy.getInvocationHandler(handle).getClass().getName());
        // The facade must wrap the handle this interceptor built, which in turn wraps the driver's own cursor.
        Object interceptorHandle = proxiedObject(handle);
        Assertions.assertTrue(Proxy.isProxyClass(interceptorHandle.getClass()), path +
                ": the facade must sit over this interceptor's own handle, found " +
                interceptorHandle.getClass().getName());
        Assertions.assertTrue(Proxy.getInvocationHandler(interceptorHandle).getClass().getName()
                .contains(ResetAbandonedTimer.class.getSimpleName()), path +
                ": the handle beneath the facade must be this interceptor's, found " +
                Proxy.getInvocationHandler(interceptorHandle).getClass().getName());
        // A proxy here would mean the interceptor wrapped its own handle a second time.
        Object driver = proxiedObject(interceptorHandle);
        Assertions.assertFalse(Proxy.isProxyClass(driver.getClass()), path +
                ": this interceptor must wrap the driver's cursor once, not its own handle again");
        // Identity, not equality: the handle must wrap this very cursor, not one from another
        // query.
        Assertions.assertSame(driverCursor, driver, path + ": the handle must wrap exactly this session's driver cursor");
    }


    @Test
    void aCursorOutParameterArrivesAsATimerHandleBeneathTheFacade() throws Exception {
        // No session counting here; this test inspects layering only.
        DataSource ds = cursorTimerPool();
        try (Connection pooled = ds.getConnection()) {
            // Both retrieval forms the interface offers: the overload without a type and the typed overload.
            try (CallableStatement cs = pooled.prepareCall(CURSOR_CALL)) {
                cs.execute();
                // Taken before getObject, so the expected cursor is known independently of the
                // handle. The unwrap also opens the cursor.
                Object driverCursor = cs.unwrap(DriverCursor.class);
                Assertions.assertTrue(driverCursor instanceof ResultSet,
                        "precondition: the driver's cursor object implements ResultSet");
                ResultSet cursor = (ResultSet) cs.getObject(CURSOR_PARAMETER);
                assertTimerHandleBeneathTheFacade(cursor, driverCursor, "getObject(int)");
                // The handle reports the application's own statement.
                Assertions.assertSame(cs, cursor.getStatement(), "the handle must report the application's own statement");
                // The handle serves the cursor's own rows, not a query of its own.
                for (int expected = 1; expected <= 3; expected++) {
                    Assertions.assertTrue(cursor.next(), "the cursor is live during the borrow");
                    Assertions.assertEquals(expected, cursor.getInt(1), "the cursor's own rows must come through the handle");
                }
            }
            try (CallableStatement cs = pooled.prepareCall(CURSOR_CALL)) {
                cs.execute();
                Object driverCursor = cs.unwrap(DriverCursor.class);
                // ResultSet.class accepts the cursor, so the provider hands it back in this
                // overload.
                ResultSet cursor = cs.getObject(CURSOR_PARAMETER, ResultSet.class);
                assertTimerHandleBeneathTheFacade(cursor, driverCursor, "getObject(int, Class)");
                Assertions.assertTrue(cursor.next(), "the cursor is live during the borrow");
            }
            // The same layering on the plain query routes.
            try (Statement st = pooled.createStatement()) {
                try (ResultSet rs = st.executeQuery(CURSOR_SQL)) {
                    // For ordinary queries the driver object is reached through
                    // unwrap(ResultSet.class). That call must therefore pass through both layers
                    // down to H2.
                    assertTimerHandleBeneathTheFacade(rs, rs.unwrap(ResultSet.class), "executeQuery");
                    Assertions.assertTrue(rs.next());
                    Assertions.assertEquals(1, rs.getInt(1));
                }
                // execute followed by getResultSet is the second query route, and it must produce
                // the same layering.
                Assertions.assertTrue(st.execute(CURSOR_SQL));
                try (ResultSet rs = st.getResultSet()) {
                    Assertions.assertNotNull(rs, "the query result must be reachable through getResultSet");
                    assertTimerHandleBeneathTheFacade(rs, rs.unwrap(ResultSet.class), "getResultSet");
                    Assertions.assertTrue(rs.next());
                }
            }
        }
    }


    @Test
    void unwrapStillHandsBackTheDriversOwnCursorThroughTheInterceptor() throws Exception {
        // unwrap() must pass through every layer - this interceptor's handle and the pool's facade included -
        // to the driver's own object; only the getObject OUT-parameter route receives a handle.
        DataSource ds = cursorTimerPool();
        try (Connection pooled = ds.getConnection(); CallableStatement cs = pooled.prepareCall(CURSOR_CALL)) {
            cs.execute();
            // It is an honest wrapper for its own cursor type (wrapper contract), which means the driver's
            // object has to be the one reached at the end of the delegation.
            Assertions.assertTrue(cs.isWrapperFor(DriverCursor.class),
                    "the provider must answer its own cursor interface honestly, as a driver does");
            Object cursor = cs.unwrap(DriverCursor.class);
            Assertions.assertTrue(cursor instanceof ResultSet, "precondition: the object reached by unwrapping implements ResultSet");
            // Not a proxy: neither the facade nor the interceptor may substitute its own handle on
            // unwrap.
            Assertions.assertFalse(Proxy.isProxyClass(cursor.getClass()),
                    "unwrap() must hand back the driver's object, not a handle: " + cursor.getClass().getName());
            Assertions.assertTrue(cursor.getClass().getName().startsWith("org.h2."),
                    "unwrap() must arrive at the driver object through every layer: " + cursor.getClass().getName());
            // Idempotent in the object, not merely in the type.
            Assertions.assertSame(cursor, cs.unwrap(DriverCursor.class),
                    "a repeated unwrap() must return the same object, not a new wrapper");
            // The reached object is the driver's cursor and serves its own rows.
            try (ResultSet raw = (ResultSet) cursor) {
                Assertions.assertTrue(raw.next(), "what the escape hatch hands back must still work");
            }
            // The ordinary statement unwrap still reaches H2's own statement.
            Assertions.assertInstanceOf(JdbcCallableStatement.class, cs.unwrap(Statement.class),
                    "the ordinary statement unwrap must stay unaffected");
        }
    }


    @Test
    void aPlainOutParameterPassesThroughTheInterceptorUnchanged() throws Exception {
        // A getObject of anything but a cursor must come back unwrapped, in both overloads.
        DataSource ds = cursorTimerPool();
        try (Connection pooled = ds.getConnection(); CallableStatement cs = pooled.prepareCall(CURSOR_CALL)) {
            cs.execute();
            // Any wrapping or copying along the way breaks this identity check.
            Assertions.assertSame(OUT_VALUE, cs.getObject(VALUE_PARAMETER),
                    "a plain OUT-parameter value must reach the application untouched");
            // Object.class accepts the Integer, so the typed overload reaches the provider's value
            // branch.
            Assertions.assertSame(OUT_VALUE, cs.getObject(VALUE_PARAMETER, Object.class),
                    "the typed overload must pass the plain value through unchanged too");
            // A scalar column's getObject hands back the driver's own value.
            try (Statement st = pooled.createStatement(); ResultSet rs = st.executeQuery("SELECT 7")) {
                Assertions.assertTrue(rs.next());
                Assertions.assertEquals(7, rs.getInt(1), "an ordinary column read must be untouched");
                // A column value, unlike a cursor OUT parameter, must not be wrapped in a handle.
                Object column = rs.getObject(1);
                Assertions.assertFalse(Proxy.isProxyClass(column.getClass()),
                        "an ordinary column value must not become a handle: " + column.getClass().getName());
            }
        }
    }

    /**
     * Marker standing in for a driver's own ref-cursor interface: the object it unwraps to, wherever it sits behind
     * wrapper layers.
     */
    public interface DriverCursor {
    }
}
