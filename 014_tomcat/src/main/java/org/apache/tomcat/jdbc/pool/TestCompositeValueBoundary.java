/*
 * Tests which composite values read through pooled handles come back as H2's own objects and which
 * come back as proxies that stop working once the connection is returned. Each test borrows from a
 * one-connection pool, sets a session marker, and reads an array, the cursor inside it, or a ROW
 * value. It then returns the connection and borrows again. The same marker on the second borrow
 * shows the physical session was reused, so any change in behaviour comes from the handles. A
 * proxy-based javax.sql.DataSource wraps H2 so that prepareCall yields a statement whose OUT
 * parameter 1 is an Array. The last test pins that H2 refuses a Struct conversion and has no REF
 * type.
 */
package org.apache.tomcat.jdbc.pool;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/// Composite values (an `Array`, the cursor inside one, a ROW value) read through pooled handles: which of them
/// come back as the driver's own objects and which are sealed with the borrow. H2 hands out neither a `Struct`
/// nor a `Ref`.
class TestCompositeValueBoundary extends JdbcPoolBaseTest {

    private static final int ARRAY_COLUMN = 2; // the tables below are (ID INT, ARR INT ARRAY[4])
    /**
     * The ROWVAL column in SELECT_COMPOSITES.
     */
    private static final int ROW_COLUMN = 3;
    private static final String ARRAY_LABEL = "ARR";
    /**
     * Must match the ARRAY[10,20,30] inserted in createArrayTable; readArrayRows and the
     * getArray() checks compare against it.
     */
    private static final int[] ARRAY_VALUES = { 10, 20, 30 };
    /**
     * Used by appending the table name; it yields ID, ARR and a one-row ROWVAL composite for each
     * table row.
     */
    private static final String SELECT_COMPOSITES =
            "SELECT ID, ARR, CAST(ROW(1,'a') AS ROW(F1 INT, F2 VARCHAR)) AS ROWVAL FROM ";

    /**
     * With at most one connection, a borrow after a return is served by the same physical
     * connection unless it was discarded, which the session-marker preconditions confirm.
     */
    private DataSource sealingPool() throws SQLException {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setMaxIdle(1);
        ds.createPool();
        return ds;
    }

    private void createArrayTable(Connection c, String table) throws SQLException {
        try (Statement st = c.createStatement()) {
            // ARRAY[4] caps the column at four elements; the row holds three.
            st.execute("CREATE TABLE " + table + " (ID INT, " + ARRAY_LABEL + " INT ARRAY[4])");
            st.execute("INSERT INTO " + table + " VALUES (1, ARRAY[10,20,30])");
        }
    }

    // A composite value must reach the application as the driver's own object, not as a pooled handle.
    private static void assertDriversOwnObject(final Object value, final String reachedBy) {
        // A java.lang.reflect.Proxy class is how the pool's sealed handles show up here, so a
        // non-proxy class means the value was passed through unwrapped.
        Assertions.assertFalse(Proxy.isProxyClass(value.getClass()),
                reachedBy + " must not hand back a pooled handle, but said: " + value.getClass().getName());
        Assertions.assertTrue(value.getClass().getName().startsWith("org.h2."),
                reachedBy + " must hand back the driver's own object, but said: " + value.getClass().getName());
    }

    /**
     * Same two checks, with a separate name so that cursor routes read clearly in the tests.
     */
    private static void assertDriversOwnCursor(final ResultSet cursor, final String reachedBy) {
        assertDriversOwnObject(cursor, reachedBy);
    }

    /**
     * JDBC array cursors give the 1-based element index in column 1 and the element in column 2.
     * For example, the first row reads 1 and 10, and the loop must end after three rows.
     */
    private static void readArrayRows(final ResultSet rows) throws SQLException {
        int read = 0;
        while (rows.next()) {
            Assertions.assertEquals(read + 1, rows.getInt(1), "the array element's ordinal");
            Assertions.assertEquals(ARRAY_VALUES[read], rows.getInt(2), "the array element");
            read++;
        }
        Assertions.assertEquals(ARRAY_VALUES.length, read, "every element of the array is readable");
    }

    @Test
    void anArrayReadThroughASealedHandleIsTheDriversOwnObject() throws Exception {
        final DataSource ds = sealingPool();
        try (Connection pooled = ds.getConnection()) {
            final String table = uniqueTable();
            createArrayTable(pooled, table);
            try (Statement st = pooled.createStatement();
                 ResultSet rs = st.executeQuery(SELECT_COMPOSITES + table)) {
                Assertions.assertTrue(rs.next(), "precondition: the row is there");
                // The route checks below are only about the array if the result set it is read from is sealed
                Assertions.assertTrue(Proxy.isProxyClass(rs.getClass()),
                        "precondition: the handle it is read through is sealed");

                // Four routes to the same value: untyped and typed getObject, and getArray by
                // index and by label; each must avoid wrapping.
                final Array fromGetObject = (Array) rs.getObject(ARRAY_COLUMN);
                final Array fromTypedGetObject = rs.<Array> getObject(ARRAY_COLUMN, Array.class);
                final Array fromGetArray = rs.getArray(ARRAY_COLUMN);
                final Array fromGetArrayByLabel = rs.getArray(ARRAY_LABEL);
                assertDriversOwnObject(fromGetObject, "ResultSet.getObject(int)");
                assertDriversOwnObject(fromTypedGetObject, "ResultSet.getObject(int, Array.class)");
                assertDriversOwnObject(fromGetArray, "ResultSet.getArray(int)");
                assertDriversOwnObject(fromGetArrayByLabel, "ResultSet.getArray(String)");
                Assertions.assertEquals(Arrays.toString(ARRAY_VALUES),
                    Arrays.toString((Object[]) fromGetObject.getArray()), "the array's elements come through");

                // The four getResultSet overloads; 1L is the 1-based start index, the count is
                // three, and the empty maps add no custom type mappings.
                assertDriversOwnCursor(fromGetObject.getResultSet(), "Array.getResultSet()");
                assertDriversOwnCursor(fromGetObject.getResultSet(new HashMap<>()), "Array.getResultSet(Map)");
                assertDriversOwnCursor(fromGetObject.getResultSet(1L, ARRAY_VALUES.length),
                        "Array.getResultSet(long, int)");
                assertDriversOwnCursor(fromGetObject.getResultSet(1L, ARRAY_VALUES.length, new HashMap<>()),
                        "Array.getResultSet(long, int, Map)");
                try (ResultSet rows = fromGetObject.getResultSet()) {
                    readArrayRows(rows);
                }
            }
        }
    }

    @Test
    void theCursorInsideAnArrayOutlivesTheBorrowThatReadIt() throws Exception {
        final DataSource ds = sealingPool();
        // These handles are kept outside try-with-resources because they must stay reachable after
        // the borrow ends.
        final Connection first = ds.getConnection();
        setSessionMarker(first, 13);
        final String table = uniqueTable();
        createArrayTable(first, table);
        final Statement st = first.createStatement();
        final ResultSet rs = st.executeQuery(SELECT_COMPOSITES + table);
        Assertions.assertTrue(rs.next(), "precondition: the row is there");

        final Array arr = rs.getObject(ARRAY_COLUMN, Array.class);
        final ResultSet nested = arr.getResultSet();
        // The cursor is advanced once here; a second advance after the return proves it is still
        // live.
        Assertions.assertTrue(nested.next(), "precondition: the array's cursor is live during the borrow");

        // Returning and reborrowing hands marker 13's session to `second` while `rs`, `arr` and
        // `nested` still point at it.
        first.close();
        final Connection second = ds.getConnection();
        Assertions.assertEquals(13, sessionMarker(second).intValue(),
                "precondition: the pool re-armed the same physical session");

        Assertions.assertTrue(rs.isClosed(), "a result set whose borrow ended must report itself closed");
        final SQLException thrown = Assertions.assertThrows(SQLException.class, rs::next,
                "a result set whose borrow ended must not read on");
        Assertions.assertTrue(thrown.getMessage()
                .contains("The pooled connection this result set was read from has been returned to the pool."),
                "the failure must be the facade's wording, but said: " + thrown.getMessage());
        // The handle is retired; the Array and the cursor read out of it are the driver's own and stay readable
        assertDriversOwnObject(arr, "the Array kept across the borrow");
        // This moves `nested` to the array's second row.
        Assertions.assertTrue(nested.next(),
                "a cursor kept out of the facade is not retired by the borrow: it still advances");
        assertDriversOwnCursor(arr.getResultSet(), "getResultSet() after the borrow ended");
        try (ResultSet rows = arr.getResultSet()) {
            readArrayRows(rows);
        }
        Assertions.assertEquals(Arrays.toString(ARRAY_VALUES), Arrays.toString((Object[]) arr.getArray()),
                "the Array's elements are still readable after the borrow");
        // `nested` is driver-owned and was opened outside any try, so it is closed by hand.
        nested.close();

        // The marker is read again after the stale reads to show that they changed nothing on the
        // session now lent to `second`.
        Assertions.assertEquals(13, sessionMarker(second).intValue(),
                "the post-borrow reads must not have disturbed the session");
        // The current borrower's handles still work
        try (Statement probe = second.createStatement(); ResultSet live = probe.executeQuery("SELECT 1")) {
            Assertions.assertTrue(live.next(), "the current borrower must get working handles");
        }
        second.close();
    }

    @Test
    void aRowCompositeArrivesAsAResultSetAndIsSealed() throws Exception {
        DataSource ds = sealingPool();
        final Connection first = ds.getConnection();
        setSessionMarker(first, 14);
        final String table = uniqueTable();
        createArrayTable(first, table);
        final Statement st = first.createStatement();
        final ResultSet rs = st.executeQuery(SELECT_COMPOSITES + table);
        Assertions.assertTrue(rs.next(), "precondition: the row is there");

        // A ROW-typed value reaches us as a `ResultSet`, and so as a sealed handle
        final ResultSet row = (ResultSet) rs.getObject(ROW_COLUMN);
        Assertions.assertTrue(Proxy.isProxyClass(row.getClass()),
                "the ROW column value, being a result set, arrives as a sealed handle");
        // proxiedObject is checked to report an H2 class, so the proxy wraps the driver's own row
        // value.
        Assertions.assertTrue(proxiedObject(row).getClass().getName().startsWith("org.h2."),
                "and it is a handle over the driver's own row value");
        Assertions.assertTrue(row.next(), "the row value's handle is live during the borrow");
        Assertions.assertEquals(1, row.getInt(1), "the row value's first field");
        Assertions.assertEquals("a", row.getString(2), "the row value's second field");
        // ROW(1,'a') is a single row, so a second next() returns false.
        Assertions.assertFalse(row.next(), "the row value is one row");

        first.close();
        final Connection second = ds.getConnection();
        Assertions.assertEquals(14, sessionMarker(second).intValue(),
                "precondition: the pool re-armed the same physical session");

        // Unlike the Array, this value is a sealed handle, so it is retired along with `rs` when
        // the borrow ends.
        Assertions.assertTrue(row.isClosed(), "the sealed row-value handle retires with the borrow");
        final SQLException thrown = Assertions.assertThrows(SQLException.class, row::next,
                "the sealed row-value handle must not read on");
        Assertions.assertTrue(thrown.getMessage()
                .contains("The pooled connection this result set was read from has been returned to the pool."),
                "the failure must be the facade's wording, but said: " + thrown.getMessage());
        second.close();
    }

    @Test
    void anArrayReachedAtTheStatementLayerReachesUnsealed() throws Exception {
        // This pool gets its connections from ArrayProvider, so `first` wraps a statement whose
        // OUT parameter 1 is an Array.
        final DataSource ds = arrayOutParameterPool();
        final Connection first = ds.getConnection();
        setSessionMarker(first, 17);
        // CALL 1 only gives the wrapped statement something to execute; parameter 1 is answered by
        // ArrayOutParameterHandler.
        final CallableStatement cs = first.prepareCall("CALL 1");
        cs.execute();
        final Array arr = (Array) cs.getObject(1);
        assertDriversOwnObject(arr, "CallableStatement.getObject(int)");
        assertDriversOwnObject(cs.getArray(1), "CallableStatement.getArray(int)");
        // The typed route reaches the array because the handler accepts any Class the array is an
        // instance of.
        assertDriversOwnObject(cs.getObject(1, Array.class), "CallableStatement.getObject(int, Array.class)");
        final ResultSet nested = arr.getResultSet();
        assertDriversOwnCursor(nested, "the OUT-parameter array's getResultSet()");
        Assertions.assertTrue(nested.next(), "precondition: the array's cursor is live during the borrow");

        first.close();
        final Connection second = ds.getConnection();
        Assertions.assertEquals(17, sessionMarker(second).intValue(),
                "precondition: the pool re-armed the same physical session");

        // The statement handle is retired, but the OUT-parameter array it handed out is the driver's own
        final SQLException thrown = Assertions.assertThrows(SQLException.class, () -> cs.getArray(1),
                "the retired statement handle must not reach the OUT-parameter again");
        Assertions.assertTrue(thrown.getMessage()
                .contains("The pooled connection this statement was created from has been returned to the pool."),
                "the failure must be the facade's wording, but said: " + thrown.getMessage());
        assertDriversOwnObject(arr, "the array kept across the borrow");
        assertDriversOwnCursor(arr.getResultSet(), "getResultSet() after the borrow ended");
        try (ResultSet rows = arr.getResultSet()) {
            Assertions.assertTrue(rows.next(), "the OUT-parameter array still reads after the borrow");
            // Column 2 of the first cursor row is the first element, 7.
            Assertions.assertEquals(OUT_ARRAY_VALUES[0], rows.getInt(2), "its first element");
        }

        Assertions.assertEquals(17, sessionMarker(second).intValue(),
                "the post-borrow reads must not have disturbed the session");
        second.close();
    }

    // The OUT parameter that the wrapped callable statements hand back as an array, and its elements
    private static final int ARRAY_PARAMETER = 1;
    private static final int[] OUT_ARRAY_VALUES = { 7, 8 };

    @Test
    void h2HandsOutNeitherStructNorRefValues() throws Exception {
        // getObject(1, Struct.class) must throw with a message naming java.sql.Struct, and casting
        // to REF must fail when the query runs.
        try (Connection pooled = sealingPool().getConnection();
             Statement st = pooled.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT CAST(ROW(1,'a') AS ROW(F1 INT, F2 VARCHAR))")) {
                Assertions.assertTrue(rs.next(), "precondition: the ROW value is there");
                final SQLException struct = Assertions.assertThrows(SQLException.class,
                        () -> rs.getObject(1, Struct.class),
                        "if H2 ever converts to Struct, the sibling route above must be pinned too");
                Assertions.assertTrue(struct.getMessage().contains("java.sql.Struct"),
                        "the refusal must name the type it will not convert to, but said: " + struct.getMessage());
            }
            Assertions.assertThrows(SQLException.class,
                    () -> st.executeQuery("SELECT CAST(NULL AS REF)"),
                    "if H2 ever has REF values, the sibling route above must be pinned too");
        }
    }

    /**
     * Given to the pool through DataSource.setDataSource; each connection it hands out is an H2
     * connection behind a ConnectionHandler proxy.
     */
    private static final class ArrayProvider implements javax.sql.DataSource {

        /**
         * Carries the test URL and the sa user with an empty password, set in the constructor.
         */
        private final JdbcDataSource delegate = new JdbcDataSource();

        ArrayProvider(final String url) {
            delegate.setUrl(url);
            delegate.setUser("sa");
            delegate.setPassword("");
        }

        @Override
        public Connection getConnection() throws SQLException {
            // Each call opens a new H2 connection, so the pool owns and closes every physical
            // connection it gets from here.
            Connection physical = delegate.getConnection();
            return (Connection) Proxy.newProxyInstance(ArrayProvider.class.getClassLoader(),
                    new Class<?>[] { Connection.class }, new ConnectionHandler(physical));
        }

        @Override
        public Connection getConnection(final String username, final String password) throws SQLException {
            // The credentials given are ignored; the delegate already has its own.
            return getConnection();
        }

        @Override
        public PrintWriter getLogWriter() {
            return null;
        }

        @Override
        public void setLogWriter(final PrintWriter out) {
            // Ignored
        }

        @Override
        public void setLoginTimeout(final int seconds) {
            // Ignored
        }

        @Override
        public int getLoginTimeout() {
            return 0;
        }

        @Override
        public Logger getParentLogger() {
            return Logger.getLogger(ArrayProvider.class.getName());
        }

        @Override
        public <T> T unwrap(final Class<T> iface) throws SQLException {
            // unwrap and isWrapperFor are answered by the H2 data source, not by this class.
            return delegate.unwrap(iface);
        }

        @Override
        public boolean isWrapperFor(final Class<?> iface) throws SQLException {
            return delegate.isWrapperFor(iface);
        }
    }

    /**
     * Forwards every Connection call to the physical connection and wraps only the results of
     * prepareCall.
     */
    private static final class ConnectionHandler implements InvocationHandler {

        private final Connection physical;

        ConnectionHandler(final Connection physical) {
            this.physical = physical;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            try {
                Object result = method.invoke(physical, args);
                // Every other method's result is returned as is, so statements from
                // createStatement and the rest are H2's own.
                if (!"prepareCall".equals(method.getName())) {
                    return result;
                }
                return Proxy.newProxyInstance(ArrayProvider.class.getClassLoader(),
                        new Class<?>[] { CallableStatement.class },
                        new ArrayOutParameterHandler(physical, (CallableStatement) result));
            } catch (InvocationTargetException e) {
                // Rethrowing the cause lets callers see the driver's SQLException instead of the
                // reflection wrapper.
                throw e.getCause();
            }
        }
    }

    // Answers getArray/getObject for OUT parameter 1 with an array created on the physical connection; every
    // other call goes to the wrapped statement.
    private static final class ArrayOutParameterHandler implements InvocationHandler {

        private final Connection physical;
        private final CallableStatement delegate;
        /**
         * Built lazily and cached, so every matching call returns the same Array instance, created
         * on the physical connection.
         */
        private Array array;

        ArrayOutParameterHandler(final Connection physical, final CallableStatement delegate) {
            this.physical = physical;
            this.delegate = delegate;
        }

        private Array array() throws SQLException {
            if (array == null) {
                // The ints are boxed into an Object[] because createArrayOf takes objects.
                Object[] elements = new Object[OUT_ARRAY_VALUES.length];
                for (int i = 0; i < elements.length; i++) {
                    elements[i] = OUT_ARRAY_VALUES[i];
                }
                array = physical.createArrayOf("INTEGER", elements);
            }
            return array;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            String name = method.getName();
            try {
                // Matches getArray(1), getObject(1) and getObject(1, type) when the array is an
                // instance of the type; getObject(1, String.class) or a label argument falls
                // through to the statement.
                if (("getArray".equals(name) || "getObject".equals(name))
                        && args != null && args.length >= 1 && args[0] instanceof Integer
                        && (Integer) args[0] == ARRAY_PARAMETER
                        && (args.length == 1 || args[1] instanceof Class && ((Class<?>) args[1]).isInstance(array()))) {
                    return array();
                }
                // Calls such as execute, close and parameter reads other than the matched ones go
                // to the real H2 statement.
                return method.invoke(delegate, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    /**
     * Matches sealingPool's one-connection limits, but draws its connections from ArrayProvider
     * instead.
     */
    private DataSource arrayOutParameterPool() throws SQLException {
        DataSource ds = newDataSource();
        ds.setDataSource(new ArrayProvider(getUrl()));
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setMaxIdle(1);
        ds.createPool();
        return ds;
    }
}
