package org.apache.tomcat.jdbc.pool;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.h2.jdbc.JdbcCallableStatement;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Tests that result sets handed out through pooled statements - cursor OUT parameters, cursor columns
 * of such cursors, and the ordinary result set paths - reach the application wrapped in facade handles
 * that retire with the borrow, while {@code unwrap()} still reaches the driver's own objects.
 */
class TestCursorOutParameterSealing extends JdbcPoolBaseTest {

    /** The OUT parameter that answers with an open cursor, and the query behind that cursor. */
    private static final int CURSOR_PARAMETER = 1;
    /**
     * Rows 1..3, so the first row read through a cursor handle is 1.
     */
    private static final String CURSOR_SQL = "SELECT X FROM SYSTEM_RANGE(1,3)";
    /** The column of the owning cursor that holds the nested cursor, by index. */
    private static final int CURSOR_COLUMN = 2;

    /**
     * An ordinary OUT parameter that carries no cursor and must pass through untouched.
     */
    private static final int VALUE_PARAMETER = 2;
    /**
     * Identity matters here: 1234 lies outside the range Integer.valueOf is guaranteed to cache.
     * Any unboxing and reboxing on the way through the pool would therefore produce a different
     * object and fail assertSame.
     */
    private static final Integer OUT_VALUE = Integer.valueOf(1234);
    /** A column of the owning cursor that holds an ordinary number. */
    private static final int PLAIN_COLUMN = 1;
    /**
     * The OUT parameter that answers with a cursor whose column {@link #CURSOR_COLUMN} holds a nested
     * cursor.
     */
    private static final int CURSOR_COLUMN_PARAMETER = 3;
    private static final String CURSOR_COLUMN_NAME = "CURSOR_VALUE";
    private static final String PLAIN_COLUMN_VALUE = "not a cursor";

    /**
     * Yields columns X and CURSOR_VALUE, three rows. The driver answers column 2 with the string
     * PLAIN_COLUMN_VALUE, and only the result set handler turns it into a cursor.
     */
    private static final String CURSOR_COLUMN_SQL =
        "SELECT X, '" + PLAIN_COLUMN_VALUE + "' " + CURSOR_COLUMN_NAME + " FROM SYSTEM_RANGE(1,3)";
    /**
     * Rows 101..103 keep the nested cursor distinguishable from the owning cursor's 1..3.
     */
    private static final String NESTED_CURSOR_SQL = "SELECT X FROM SYSTEM_RANGE(101,103)";
    /**
     * The first row the nested cursor yields, so the assertions can tell it apart from the owning
     * cursor ({@code X} values 1..3).
     */
    private static final int NESTED_CURSOR_FIRST_ROW = 101;

    /**
     * Stands in for a driver's own cursor interface: unwrapping to it reaches the driver's cursor
     * object.
     */
    public interface DriverCursor {
    }

    /**
     * A provider whose connections hand out callable statements that answer for cursor OUT
     * parameters, as a procedure with such parameters does. The cursors are opened on the same
     * physical connection as the statement.
     */
    private static final class CursorProvider implements javax.sql.DataSource {

        private final JdbcDataSource delegate = new JdbcDataSource();

        CursorProvider(String url) {
            delegate.setUrl(url);
            delegate.setUser("sa");
            delegate.setPassword("");
        }

        @Override
        public Connection getConnection() throws SQLException {
            // Each physical connection is proxied only so that prepareCall can be intercepted. Its
            // statements then answer for cursor OUT parameters.
            return (Connection) Proxy.newProxyInstance(CursorProvider.class.getClassLoader(),
                new Class[] {Connection.class},
                new ConnectionHandler(delegate.getConnection()));
        }

        @Override
        public Connection getConnection(String username, String password) throws SQLException {
            // Credentials are ignored; every connection uses the account set in the constructor.
            return getConnection();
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
            return Logger.getLogger(CursorProvider.class.getName());
        }

        @Override
        public <T> T unwrap(Class<T> iface) throws SQLException {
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
                Object result = method.invoke(physical, args);
                // The call runs on the physical connection first, and only its result is wrapped.
                // createStatement and prepareStatement return the driver's statements unchanged.
                if ("prepareCall".equals(method.getName())) {
                    return Proxy.newProxyInstance(CursorProvider.class.getClassLoader(),
                        new Class[] {CallableStatement.class},
                        new CallableStatementHandler(physical, (CallableStatement) result));
                }
                return result;
            } catch (InvocationTargetException e) {
                // Rethrowing the cause lets the caller see the driver's SQLException itself, not
                // the reflective wrapper.
                throw e.getCause();
            }
        }
    }

    /**
     * The procedure surface: {@code getObject} answers parameter {@code CURSOR_PARAMETER} with an open
     * cursor, {@code CURSOR_COLUMN_PARAMETER} with a cursor holding a cursor column, and
     * {@code VALUE_PARAMETER} with {@code OUT_VALUE}; {@code unwrap(DriverCursor.class)} reaches the
     * plain cursor.
     */
    private static final class CallableStatementHandler implements InvocationHandler {

        private final Connection physical;
        private final CallableStatement delegate;
        /**
         * The owning statements stay referenced and are never closed here. The cursors therefore
         * stay open until they are closed directly or the physical connection closes.
         */
        private Statement cursorOwner;
        private ResultSet cursor;
        private Statement cursorColumnOwner;
        private ResultSet cursorColumnCursor;

        CallableStatementHandler(Connection physical, CallableStatement delegate) {
            this.physical = physical;
            this.delegate = delegate;
        }

        /**
         * Opened lazily and cached, so getObject(CURSOR_PARAMETER) and unwrap(DriverCursor.class)
         * answer with one and the same driver object. The identity assertions depend on that. It
         * runs on the physical connection, beneath the pool.
         */
        private ResultSet cursor() throws SQLException {
            if (cursor == null) {
                cursorOwner = physical.createStatement();
                cursor = cursorOwner.executeQuery(CURSOR_SQL);
            }
            return cursor;
        }

        /**
         * The cursor for {@code CURSOR_COLUMN_PARAMETER}, wrapped so that its column
         * {@code CURSOR_COLUMN} answers with a nested cursor.
         */
        private ResultSet cursorWithCursorColumn() throws SQLException {
            if (cursorColumnCursor == null) {
                cursorColumnOwner = physical.createStatement();
                // The owning cursor is itself a proxy, so column CURSOR_COLUMN can answer with a
                // nested cursor. The pool sees this proxy as the driver's result set.
                cursorColumnCursor = (ResultSet) Proxy.newProxyInstance(
                    CursorProvider.class.getClassLoader(), new Class[] {ResultSet.class},
                    new CursorColumnResultSetHandler(physical,
                        cursorColumnOwner.executeQuery(CURSOR_COLUMN_SQL)));
            }
            return cursorColumnCursor;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            try {
                // Only index-based calls are intercepted. getObject by parameter name always goes
                // straight to the driver.
                if ("getObject".equals(name) && args != null && args.length >= 1
                    && args[0] instanceof Integer) {
                    int parameter = (Integer) args[0];
                    if (parameter == CURSOR_PARAMETER) {
                        if (args.length == 1) {
                            return cursor();
                        }
                        // The typed overload answers with the cursor only when the requested class
                        // accepts it. Any other type falls through to the driver statement.
                        // Evaluating isInstance opens the cursor if it is not open yet.
                        if (args[1] instanceof Class && ((Class<?>) args[1]).isInstance(cursor())) {
                            return cursor();
                        }
                    } else if (parameter == CURSOR_COLUMN_PARAMETER) {
                        if (args.length == 1) {
                            return cursorWithCursorColumn();
                        }
                        if (args[1] instanceof Class
                            && ((Class<?>) args[1]).isInstance(cursorWithCursorColumn())) {
                            return cursorWithCursorColumn();
                        }
                    } else if (parameter == VALUE_PARAMETER) {
                        // The typed overload returns OUT_VALUE when the class accepts an Integer,
                        // for example Object.class or Integer.class.
                        if (args.length == 1 || ((Class<?>) args[1]).isInstance(OUT_VALUE)) {
                            return OUT_VALUE;
                        }
                    }
                } else if ("unwrap".equals(name)) {
                    // Returns the same cached cursor as getObject(CURSOR_PARAMETER). The object is
                    // a driver ResultSet that does not implement DriverCursor, which is why the
                    // tests hold it as Object or ResultSet.
                    Class<?> iface = (Class<?>) args[0];
                    if (DriverCursor.class.equals(iface)) {
                        return cursor();
                    }
                    return delegate.unwrap(iface);
                } else if ("isWrapperFor".equals(name)) {
                    Class<?> iface = (Class<?>) args[0];
                    // Answers true for DriverCursor itself. For every other interface it defers to
                    // the driver statement.
                    return DriverCursor.class.equals(iface) || delegate.isWrapperFor(iface);
                }
                // Everything else, including execute and close, runs on the driver's callable
                // statement. So "CALL 1" really executes, and the OUT answers above do not depend
                // on it.
                return method.invoke(delegate, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    /**
     * The owning result set from a cursor OUT parameter: its column {@code CURSOR_COLUMN}, by index or
     * by name, answers {@code getObject} with a nested cursor opened on the same physical connection,
     * and {@code unwrap(DriverCursor.class)} reaches that nested cursor.
     */
    private static final class CursorColumnResultSetHandler implements InvocationHandler {

        private final Connection physical;
        private final ResultSet delegate;
        private Statement nestedOwner;
        private ResultSet nested;

        CursorColumnResultSetHandler(Connection physical, ResultSet delegate) {
            this.physical = physical;
            this.delegate = delegate;
        }

        private ResultSet nestedCursor() throws SQLException {
            if (nested == null) {
                nestedOwner = physical.createStatement();
                nested = nestedOwner.executeQuery(NESTED_CURSOR_SQL);
            }
            return nested;
        }

        /**
         * Matches the column by index 2 or by the exact name CURSOR_VALUE. The && pairs bind
         * before the ||, so an Integer other than 2 never matches.
         */
        private static boolean isCursorColumn(Object column) {
            return column instanceof Integer && ((Integer) column).intValue() == CURSOR_COLUMN
                || CURSOR_COLUMN_NAME.equals(column);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            try {
                if ("getObject".equals(name) && args != null && args.length >= 1
                    && isCursorColumn(args[0])) {
                    // getObject(col) and getObject(col, Map) always answer with the nested cursor;
                    // getObject(col, Class) only when the requested type accepts it.
                    if (args.length == 1 || args[1] instanceof Map) {
                        return nestedCursor();
                    }
                    // A type that does not accept the nested cursor, such as String.class, falls
                    // through to the driver and gets the plain value. The check itself opens the
                    // nested cursor as a side effect.
                    if (args[1] instanceof Class && ((Class<?>) args[1]).isInstance(nestedCursor())) {
                        return nestedCursor();
                    }
                } else if ("unwrap".equals(name)) {
                    Class<?> iface = (Class<?>) args[0];
                    if (DriverCursor.class.equals(iface)) {
                        // Returns the nested cursor, not the owning one. It is the same cached
                        // object that getObject on the cursor column answers with, so tests can
                        // compare the two by identity.
                        return nestedCursor();
                    }
                    return delegate.unwrap(iface);
                } else if ("isWrapperFor".equals(name)) {
                    Class<?> iface = (Class<?>) args[0];
                    return DriverCursor.class.equals(iface) || delegate.isWrapperFor(iface);
                }
                // Every other call, including next, getInt, close and getMetaData, reaches the
                // driver's result set for CURSOR_COLUMN_SQL unchanged.
                return method.invoke(delegate, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    /**
     * Capping both maxActive and maxIdle at one leaves the pool a single physical connection, so a
     * second borrow must reuse the session of the first. The retirement tests rely on this, and
     * their session-marker check confirms it.
     */
    private DataSource cursorPool() throws SQLException {
        org.apache.tomcat.jdbc.pool.DataSource ds = newDataSource();
        // Physical connections come from CursorProvider, so every prepareCall through the pool
        // reaches a CallableStatementHandler.
        ds.setDataSource(new CursorProvider(getUrl()));
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setMaxIdle(1);
        ds.createPool();
        return ds;
    }

    /**
     * A cursor OUT parameter must come back as a facade handle around the driver's cursor, never as
     * the bare driver object.
     */
    @Test
    void aCursorOutParameterArrivesAsAFacadeHandle() throws Exception {
        DataSource ds = cursorPool();
        try (Connection pooled = ds.getConnection();
                 CallableStatement cs = pooled.prepareCall("CALL 1")) {
            cs.execute();
            // Unwrapping first opens the cursor. getObject below then returns that same cached
            // object inside a handle.
            Object driverCursor = cs.unwrap(DriverCursor.class);
            Assertions.assertTrue(driverCursor instanceof ResultSet,
                "precondition: the driver's cursor object implements ResultSet");
            ResultSet cursor = (ResultSet) cs.getObject(CURSOR_PARAMETER);
            Assertions.assertNotSame(driverCursor, cursor,
                "the cursor handed to the application must be a handle, not the driver's result set");
            Assertions.assertTrue(Proxy.isProxyClass(cursor.getClass()),
                "the handle must be a facade proxy, was " + cursor.getClass().getName());
            Assertions.assertSame(driverCursor, proxiedObject(cursor),
                "the handle must wrap exactly this session's driver cursor");
            Assertions.assertSame(cs, cursor.getStatement(),
                "the handle must report the application's own statement");
            Assertions.assertTrue(cursor.next(), "the cursor is live during the borrow");
            Assertions.assertEquals(1, cursor.getInt(1));
            Assertions.assertSame(driverCursor, cursor.unwrap(ResultSet.class),
                "unwrap() through the handle must still arrive at the driver object");
            cursor.close();
            Assertions.assertTrue(cursor.isClosed(), "the handle reports itself closed after close()");
            Assertions.assertThrows(SQLException.class, cursor::next,
                "the handle of a closed result set must refuse reads");
            // A second close must be harmless.
            cursor.close();
        }
    }

    /**
     * A cursor handle that outlives its borrow must be dead once the connection serves its next
     * borrower.
     */
    @Test
    void aCursorHandleRetiresWithTheBorrowThatOpenedIt() throws Exception {
        DataSource ds = cursorPool();
        Connection first = ds.getConnection();
        // The marker is set on the first borrow and read back on the second, which proves both ran
        // on one physical session.
        setSessionMarker(first, 5150);
        CallableStatement cs = first.prepareCall("CALL 1");
        cs.execute();
        ResultSet survivor = (ResultSet) cs.getObject(CURSOR_PARAMETER);
        Assertions.assertTrue(survivor.next(), "the cursor is live during the borrow");
        // Leak the handle across the return. The borrow ends here.
        first.close();

        Connection second = ds.getConnection();
        Assertions.assertEquals(Integer.valueOf(5150), sessionMarker(second),
            "precondition: the pool re-armed the same physical session");

        Assertions.assertTrue(survivor.isClosed(),
            "a cursor whose borrow ended must report itself closed");
        SQLException thrown = Assertions.assertThrows(SQLException.class, survivor::next,
            "a cursor whose borrow ended must not keep streaming on the next borrower's session");
        // The check is on the facade's own retirement message, so a failure caused by anything
        // else does not pass.
        Assertions.assertTrue(thrown.getMessage().contains("result set was read from has been returned to the pool"),
            "the failure must be the facade's retirement wording, but said: " + thrown.getMessage());
        Assertions.assertEquals(Integer.valueOf(5150), sessionMarker(second),
            "the next borrower's session must be untouched");
        // The pool still serves the current borrower.
        try (Statement st = second.createStatement(); ResultSet rs = st.executeQuery("SELECT 1")) {
            Assertions.assertTrue(rs.next(), "the current borrower must get working handles");
        }
        // Closing a retired handle, even twice, must not throw.
        survivor.close();
        survivor.close();
        second.close();
    }

    /**
     * Asserts that the handle is a proxy that wraps the driver's own result set directly, with no
     * second facade layer in between.
     */
    private static void assertDriverObjectBeneathTheFacadeHandle(ResultSet handle, String where)
        throws ReflectiveOperationException {
        Assertions.assertTrue(Proxy.isProxyClass(handle.getClass()),
            where + ": the application's result set must be a handle, was " + handle.getClass().getName());
        Object inner = proxiedObject(handle);
        // A proxy beneath the handle is allowed only if its handler is not the pool's own
        // StatementFacade. That distinguishes a double facade from a driver-level proxy.
        Assertions.assertFalse(Proxy.isProxyClass(inner.getClass())
                && Proxy.getInvocationHandler(inner).getClass().getName().contains("StatementFacade"),
            where + ": the facade must wrap the driver object once, not its own handle again");
        // Only driver classes pass this check, so it suits the standard paths and the nested
        // cursor. The owning cursor from CURSOR_COLUMN_PARAMETER is a test proxy and would not
        // pass.
        Assertions.assertTrue(inner.getClass().getName().startsWith("org.h2."),
            where + ": the layer beneath the facade must be the driver's own result set, found "
                + inner.getClass().getName());
    }

    /**
     * {@code executeQuery}, {@code getResultSet} and {@code getGeneratedKeys} must each hand out a
     * handle with exactly one facade layer above the driver's result set.
     */
    @Test
    void theStandardResultSetPathsKeepExactlyOneFacadeLayer() throws Exception {
        DataSource ds = cursorPool();
        try (Connection con = ds.getConnection()) {
            String table = uniqueTable();
            try (Statement st = con.createStatement()) {
                // executeQuery: the plain query, exactly one facade layer.
                try (ResultSet rs = st.executeQuery("SELECT X FROM SYSTEM_RANGE(1,2)")) {
                    assertDriverObjectBeneathTheFacadeHandle(rs, "executeQuery");
                    Assertions.assertSame(st, rs.getStatement());
                    int rows = 0;
                    while (rs.next()) {
                        rows++;
                    }
                    Assertions.assertEquals(2, rows);
                }

                // getResultSet(): the second way out, after execute().
                Assertions.assertTrue(st.execute("SELECT X FROM SYSTEM_RANGE(1,2)"));
                ResultSet first = st.getResultSet();
                assertDriverObjectBeneathTheFacadeHandle(first, "getResultSet");
                Assertions.assertSame(st, first.getStatement());
                first.close();
                // A repeated getResultSet must be wrapped just as the first.
                ResultSet again = st.getResultSet();
                assertDriverObjectBeneathTheFacadeHandle(again, "getResultSet, repeatedly");
                again.close();

                st.execute("CREATE TABLE " + table
                    + "(X INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY)");
            }

            // getGeneratedKeys(): the third way out, after an update.
            try (PreparedStatement ins = con.prepareStatement(
                    "INSERT INTO " + table + "(X) VALUES (DEFAULT)", Statement.RETURN_GENERATED_KEYS)) {
                Assertions.assertEquals(1, ins.executeUpdate());
                try (ResultSet keys = ins.getGeneratedKeys()) {
                    assertDriverObjectBeneathTheFacadeHandle(keys, "getGeneratedKeys");
                    Assertions.assertTrue(keys.next(), "the generated key must come through the handle");
                }
            }

            try (Statement st = con.createStatement()) {
                st.execute("DROP TABLE " + table);
            }
        }
    }

    /** Unwrapping the statement must still reach the driver's own cursor object. */
    @Test
    void unwrapStillHandsBackTheDriversOwnCursorObject() throws Exception {
        DataSource ds = cursorPool();
        try (Connection pooled = ds.getConnection()) {
            // Closed explicitly at the end, not by the try.
            CallableStatement cs = pooled.prepareCall("CALL 1");
            // isWrapperFor is answered by the provider beneath the pool's statement.
            Assertions.assertTrue(cs.isWrapperFor(DriverCursor.class),
                "the provider must answer its own cursor interface honestly, as a driver does");
            Object cursor = cs.unwrap(DriverCursor.class);
            Assertions.assertTrue(cursor instanceof ResultSet,
                "precondition: the object reached by unwrapping implements ResultSet");
            Assertions.assertFalse(Proxy.isProxyClass(cursor.getClass()),
                "unwrap() must hand back the driver's object, not a pool handle: " + cursor.getClass().getName());
            Assertions.assertTrue(cursor.getClass().getName().startsWith("org.h2."),
                "unwrap() must arrive at the driver object through every layer: " + cursor.getClass().getName());
            // Both unwraps reach the same cached cursor in CallableStatementHandler.
            Assertions.assertSame(cursor, cs.unwrap(DriverCursor.class),
                "a repeated unwrap() must return the same object, not a new wrapper");
            // The unwrapped object is the application's to use and close.
            try (ResultSet raw = (ResultSet) cursor) {
                Assertions.assertTrue(raw.next(), "the driver's object returned by unwrap() must still work");
            }
            // Any interface other than DriverCursor reaches the driver's own unwrap.
            Assertions.assertInstanceOf(JdbcCallableStatement.class,
                cs.unwrap(Statement.class),
                "the ordinary statement unwrap must stay unaffected");
            cs.close();
        }
    }

    /**
     * A plain OUT parameter value, and an ordinary column value, must reach the application
     * unchanged.
     */
    @Test
    void aPlainOutParameterPassesThroughUnchanged() throws Exception {
        DataSource ds = cursorPool();
        try (Connection pooled = ds.getConnection();
                 CallableStatement cs = pooled.prepareCall("CALL 1")) {
            cs.execute();
            Object value = cs.getObject(VALUE_PARAMETER);
            Assertions.assertSame(OUT_VALUE, value,
                "a plain OUT-parameter value must reach the application untouched");
            // Object.class accepts the Integer, so the handler returns the identical OUT_VALUE.
            Assertions.assertSame(OUT_VALUE, cs.getObject(VALUE_PARAMETER, Object.class),
                "the typed overload must pass the plain value through unchanged too");
            try (Statement st = pooled.createStatement(); ResultSet rs = st.executeQuery("SELECT 7")) {
                Assertions.assertTrue(rs.next());
                Assertions.assertEquals(7, rs.getInt(1),
                    "an ordinary column read through a handle must be untouched");
            }
        }
    }

    /**
     * A cursor held in a column of a cursor must come back as a facade handle from every
     * {@code ResultSet.getObject} overload, by index and by name. Closing that handle closes the
     * driver's nested cursor but not the cursor that handed it out.
     */
    @Test
    void aCursorColumnValueArrivesAsAFacadeHandle() throws Exception {
        DataSource ds = cursorPool();
        try (Connection pooled = ds.getConnection();
                 CallableStatement cs = pooled.prepareCall("CALL 1")) {
            cs.execute();
            ResultSet outer = (ResultSet) cs.getObject(CURSOR_COLUMN_PARAMETER);
            Assertions.assertTrue(outer.next(), "the cursor that owns the column is live");

            // Unwrapping first opens the nested cursor, and the getObject calls below all answer
            // with that same object.
            Object driverNested = outer.unwrap(DriverCursor.class);
            Assertions.assertTrue(driverNested instanceof ResultSet,
                "precondition: the driver's nested cursor implements ResultSet");

            ResultSet nested = (ResultSet) outer.getObject(CURSOR_COLUMN);
            assertDriverObjectBeneathTheFacadeHandle(nested, "getObject(cursor column)");
            Assertions.assertNotSame(driverNested, nested,
                "the cursor column must reach the application as a handle, not as the driver's result set");
            Assertions.assertSame(driverNested, proxiedObject(nested),
                "the handle must wrap exactly this session's nested cursor");
            Assertions.assertTrue(nested.next(), "the nested cursor is live during the borrow");
            Assertions.assertEquals(NESTED_CURSOR_FIRST_ROW, nested.getInt(1),
                "the nested cursor's own rows must come through the handle");

            // Every overload that can hand out the nested cursor must hand out a handle around it.
            Map<String, Class<?>> map = new HashMap<String, Class<?>>();
            // Six overloads, by index and by name, plain, typed and with a type map. The empty map
            // still gets the nested cursor, because the handler answers any Map overload with it.
            ResultSet[] fromEveryOverload = new ResultSet[] {
                nested,
                (ResultSet) outer.getObject(CURSOR_COLUMN_NAME),
                (ResultSet) outer.getObject(CURSOR_COLUMN, Object.class),
                (ResultSet) outer.getObject(CURSOR_COLUMN_NAME, Object.class),
                (ResultSet) outer.getObject(CURSOR_COLUMN, map),
                (ResultSet) outer.getObject(CURSOR_COLUMN_NAME, map),
            };
            for (ResultSet handle : fromEveryOverload) {
                Assertions.assertTrue(Proxy.isProxyClass(handle.getClass()),
                    "a cursor column read through getObject(...) must arrive as a handle, was "
                        + handle.getClass().getName());
                Assertions.assertNotSame(driverNested, handle,
                    "a cursor column read through getObject(...) must not arrive as the driver's result set");
                Assertions.assertSame(driverNested, proxiedObject(handle),
                    "a cursor column read through getObject(...) must wrap exactly the driver's nested cursor");
            }

            nested.close();
            Assertions.assertTrue(nested.isClosed(), "the handle reports itself closed after close()");
            Assertions.assertThrows(SQLException.class, nested::next,
                "the handle of a closed result set must refuse reads");
            nested.close();

            // The close reached the driver's nested cursor.
            Assertions.assertTrue(((ResultSet) driverNested).isClosed(),
                "the close must reach the driver's own nested cursor");

            // Closing the column cursor must not close the cursor that owns it.
            Assertions.assertFalse(outer.isClosed(),
                "closing a cursor column must not close the cursor that handed it out");
            // Row 1 was read above, so the owning cursor's next row is X = 2.
            Assertions.assertTrue(outer.next(), "the owning handle still reads its rows");
            Assertions.assertEquals(2, outer.getInt(1));
        }
    }

    /**
     * A nested cursor handle leaked across the end of its borrow must be retired, even though the
     * driver's own nested cursor is still open on the session.
     */
    @Test
    void aNestedCursorHandleRetiresWithTheBorrowThatOpenedIt() throws Exception {
        DataSource ds = cursorPool();
        Connection first = ds.getConnection();
        setSessionMarker(first, 5250);
        CallableStatement cs = first.prepareCall("CALL 1");
        cs.execute();
        ResultSet outer = (ResultSet) cs.getObject(CURSOR_COLUMN_PARAMETER);
        ResultSet nested = (ResultSet) outer.getObject(CURSOR_COLUMN);
        // Unwrapping after getObject returns the nested cursor already opened, the one the leaked
        // handle wraps.
        ResultSet driverNested = (ResultSet) outer.unwrap(DriverCursor.class);
        Assertions.assertTrue(nested.next(), "the nested cursor is live during the borrow");

        // Leak the nested cursor across the return; the owning statement and result set never close.
        first.close();

        Connection second = ds.getConnection();
        Assertions.assertEquals(Integer.valueOf(5250), sessionMarker(second),
            "precondition: the pool re-armed the same physical session");
        // The driver's own cursor is still alive, so the failure below comes from the handle's
        // retirement and not from the cursor having been closed already.
        Assertions.assertFalse(driverNested.isClosed(),
            "precondition: the driver's own nested cursor is still open on that session");
        // This advances the driver cursor past row 102. No value is asserted, only that the
        // session still streams.
        Assertions.assertTrue(driverNested.next(), "precondition: the driver's own nested cursor still reads"
            + " rows off the session, which is exactly what the handle must not do");

        Assertions.assertTrue(nested.isClosed(),
            "a nested cursor whose borrow ended must report itself closed");
        SQLException thrown = Assertions.assertThrows(SQLException.class, nested::next,
            "a nested cursor whose borrow ended must not keep streaming on the next borrower's session");
        Assertions.assertTrue(thrown.getMessage().contains("result set was read from has been returned to the pool"),
            "the failure must be the facade's retirement wording, but said: " + thrown.getMessage());
        Assertions.assertEquals(Integer.valueOf(5250), sessionMarker(second),
            "the next borrower's session must be untouched");
        // The pool still serves the current borrower.
        try (Statement st = second.createStatement(); ResultSet rs = st.executeQuery("SELECT 1")) {
            Assertions.assertTrue(rs.next(), "the current borrower must get working handles");
        }
        nested.close();
        nested.close();
        // The driver's nested cursor is closed directly as well, since the handler never closes
        // it.
        driverNested.close();
        second.close();
    }

    /**
     * A nested cursor handle must report the application's own statement from
     * {@code getStatement()}, the same one the owning handle reports.
     */
    @Test
    void aNestedCursorHandleReportsTheStatementItWasReadFrom() throws Exception {
        DataSource ds = cursorPool();
        try (Connection pooled = ds.getConnection();
                 CallableStatement cs = pooled.prepareCall("CALL 1")) {
            cs.execute();
            ResultSet outer = (ResultSet) cs.getObject(CURSOR_COLUMN_PARAMETER);
            // ResultSet.class accepts the nested cursor, so this typed overload gets a handle too.
            ResultSet nested = outer.getObject(CURSOR_COLUMN, ResultSet.class);
            Assertions.assertSame(cs, nested.getStatement(),
                "the nested handle must report the application's own statement");
            Assertions.assertSame(outer.getStatement(), nested.getStatement(),
                "both handles were read from one statement, so both must report it");
            Assertions.assertTrue(nested.next(), "the nested cursor is live during the borrow");
            Assertions.assertSame(cs, nested.getStatement(),
                "getStatement() stays answerable as a Statement through the borrow");
            nested.close();
            // Once closed, the handle answers getStatement as a closed JDBC result set does, with
            // an SQLException.
            Assertions.assertThrows(SQLException.class, nested::getStatement,
                "a closed handle answers getStatement() as a closed result set does");
        }
    }

    /**
     * Unwrapping at the result set layer, on the owning handle and on a nested handle, must still
     * reach the driver's own cursor.
     */
    @Test
    void unwrapAtTheResultSetLayerStillHandsBackTheDriversOwnCursor() throws Exception {
        DataSource ds = cursorPool();
        try (Connection pooled = ds.getConnection();
                 CallableStatement cs = pooled.prepareCall("CALL 1")) {
            cs.execute();
            ResultSet outer = (ResultSet) cs.getObject(CURSOR_COLUMN_PARAMETER);
            Assertions.assertTrue(outer.isWrapperFor(DriverCursor.class),
                "the provider must answer its own cursor interface honestly, as a driver does");
            Object nested = outer.unwrap(DriverCursor.class);
            Assertions.assertTrue(nested instanceof ResultSet,
                "precondition: the object reached by unwrapping implements ResultSet");
            Assertions.assertFalse(Proxy.isProxyClass(nested.getClass()),
                "unwrap() on a result set handle must hand back the driver's object, not a pool handle: "
                    + nested.getClass().getName());
            Assertions.assertTrue(nested.getClass().getName().startsWith("org.h2."),
                "unwrap() must arrive at the driver object through every layer: " + nested.getClass().getName());
            Assertions.assertSame(nested, outer.unwrap(DriverCursor.class),
                "a repeated unwrap() must return the same object, not a new wrapper");

            // A fresh handle around the nested cursor already reached by unwrap above. Unwrapping
            // it to ResultSet must land on the same driver object.
            ResultSet handle = (ResultSet) outer.getObject(CURSOR_COLUMN);
            // Unwrapping the nested handle reaches the same driver cursor, which still works.
            Assertions.assertSame(nested, handle.unwrap(ResultSet.class),
                "unwrap() through the nested handle must still arrive at the driver object");
            // The handle is still open here, so the driver cursor it wraps can still read.
            Assertions.assertTrue(((ResultSet) nested).next(), "what the escape hatch hands back must still work");
            handle.close();
        }
    }

    /**
     * Ordinary column values of a cursor, a value conversion of the cursor column, and the metadata
     * must pass through unchanged.
     */
    @Test
    void aPlainColumnValuePassesThroughTheCursorColumnUnchanged() throws Exception {
        DataSource ds = cursorPool();
        try (Connection pooled = ds.getConnection();
                 CallableStatement cs = pooled.prepareCall("CALL 1")) {
            cs.execute();
            ResultSet outer = (ResultSet) cs.getObject(CURSOR_COLUMN_PARAMETER);
            Assertions.assertTrue(outer.next(), "the cursor that owns the column is live");

            // Cast to Number, not Integer, because the driver's type for X is not pinned here. The
            // first row of X is 1.
            Object plain = outer.getObject(PLAIN_COLUMN);
            Assertions.assertFalse(Proxy.isProxyClass(plain.getClass()),
                "an ordinary column value must reach the application untouched, was " + plain.getClass().getName());
            Assertions.assertEquals(1, ((Number) plain).intValue());
            Assertions.assertEquals(Integer.valueOf(1), outer.getObject(PLAIN_COLUMN, Integer.class),
                "the typed overload must pass the plain value through unchanged too");
            // String.class does not accept the nested cursor, so the handler passes the call to
            // the driver, which returns the string column.
            Assertions.assertEquals(PLAIN_COLUMN_VALUE, outer.getObject(CURSOR_COLUMN, String.class),
                "a conversion the driver answers with a value must not become a cursor");

            // Metadata is not a result set and must not be wrapped.
            ResultSetMetaData meta = outer.getMetaData();
            Assertions.assertFalse(Proxy.isProxyClass(meta.getClass()),
                "metadata is not a result set and must not be sealed: " + meta.getClass().getName());
            // The two columns are X and CURSOR_VALUE.
            Assertions.assertEquals(2, meta.getColumnCount(),
                "the metadata must still answer through the handle");
        }
    }
}
