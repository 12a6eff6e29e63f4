/*
 * Runs equality, hash and description checks on statements from a pool configured with a query
 * report interceptor, at two layers: the facade the application receives and the interceptor's
 * proxy reached through statementBehindFacade. Each test builds a fresh pool through
 * queryReportPool, opens one connection and creates statements on it. Hashes and map entries are
 * captured while a handle is open and read again after close, so every closed-handle check depends
 * on that order. The last test repeats the contract for two interceptor names, each in its own
 * pool, to show the answers do not depend on which one is configured.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Test;

/**
 * Checks {@code equals}, {@code hashCode} and {@code toString} of the statement handles a query report
 * interceptor hands out, both while open and after close, through a real pooled connection.
 */
class TestQueryReportIdentity extends JdbcPoolBaseTest {

    /**
     * The interceptor string is set on the pool properties before createPool is called, and the
     * pool is returned already created, so callers go straight to getConnection.
     */
    private DataSource queryReportPool(String interceptors) throws SQLException {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors(interceptors);
        ds.createPool();
        return ds;
    }

    private DataSource slowQueryPool() throws SQLException {
        // The interceptor is named by its simple class name; every test except the last uses this
        // single-interceptor pool.
        return queryReportPool(SlowQueryReport.class.getSimpleName());
    }

    /** Statement handle the query report interceptor inserted, which the returned statement proxies. */
    private static Statement statementBehindFacade(Statement facadeHandle) throws ReflectiveOperationException {
        // The cast holds only if the object proxiedObject returns implements Statement; otherwise
        // the caller gets a ClassCastException instead of a failed assertion.
        return (Statement) proxiedObject(facadeHandle);
    }

    /**
     * Checks that an open handle is equal only to itself and that its hash is stable and agrees with
     * {@code equals}.
     */
    private static void assertOpenStatementHandle(Statement handle, Connection pooled, String layer)
            throws SQLException {
        // Reflexivity first, then inequality to null, the owning connection, an unrelated object
        // and the driver statement under the handle, so equals is tested against every neighbour a
        // handle could be confused with.
        assertTrue(handle.equals(handle), layer + ": a statement handle must be equal to itself");
        assertFalse(handle.equals(null), layer + ": a statement handle is not equal to null");
        assertFalse(handle.equals(pooled), layer + ": a statement handle is not equal to its connection");
        assertFalse(handle.equals(new Object()), layer + ": a statement handle is not equal to a foreign object");
        assertFalse(handle.equals(driverStatement(handle)), layer + ": a statement handle is not equal to the "
                + "driver object below it");
        // the hash has to answer the same on a second call, on the very handle that was hashed
        int hash = handle.hashCode();
        assertEquals(hash, handle.hashCode(), layer + ": hashCode must be a stable value of the handle itself");
        // A HashSet lookup picks the bucket by hashCode and confirms with equals, so contains
        // succeeds only if the two methods agree for this handle.
        Set<Statement> seen = new HashSet<>();
        seen.add(handle);
        assertTrue(seen.contains(handle), layer + ": hashCode must agree with equals");
    }

    @Test
    void aQueryReportStatementHandleIsEqualOnlyToItselfWhileOpen() throws Exception {
        DataSource ds = slowQueryPool();
        try (Connection pooled = ds.getConnection()) {
            try (Statement st = pooled.createStatement()) {
                // The same helper runs against both layers; the label goes into every message, so
                // a failure names the layer that broke.
                assertOpenStatementHandle(st, pooled, "the statement facade");
                assertOpenStatementHandle(statementBehindFacade(st), pooled, "the query report proxy");
                try (Statement other = pooled.createStatement()) {
                    // Checked both ways round, because equals has to be symmetric; the inner proxy
                    // of st is then compared with the other facade and with the other inner proxy.
                    assertFalse(st.equals(other), "two statements are two handles at the facade layer");
                    assertFalse(other.equals(st));
                    assertFalse(statementBehindFacade(st).equals(other),
                            "and the proxy of one statement is not the handle of another");
                    assertFalse(statementBehindFacade(st).equals(statementBehindFacade(other)),
                            "two statements are two handles at the interceptor layer");
                }
            }
            // the prepared path gets the same checks
            try (PreparedStatement pst = pooled.prepareStatement("SELECT 1")) {
                // The prepared path only checks reflexivity, inequality to a second prepared
                // statement and a stable hash, not the full helper.
                assertTrue(pst.equals(pst), "a prepared statement handle must be equal to itself");
                try (PreparedStatement other = pooled.prepareStatement("SELECT 1")) {
                    assertFalse(pst.equals(other), "two prepared statements are two handles");
                }
                assertEquals(pst.hashCode(), pst.hashCode(), "hashCode must be a stable value of the handle itself");
                Statement inner = statementBehindFacade(pst);
                // Only reflexivity is checked on the interceptor's prepared proxy.
                assertTrue(inner.equals(inner), "the interceptor's prepared statement proxy is equal to itself");
            }
        }
    }

    @Test
    void aClosedQueryReportHandleKeepsAnsweringWithItsOwnIdentity() throws Exception {
        DataSource ds = slowQueryPool();
        try (Connection pooled = ds.getConnection()) {
            // Not in try-with-resources, because the test keeps using the handle after the
            // explicit close below.
            Statement st = pooled.createStatement();
            Statement reportHandle = statementBehindFacade(st);
            // Both hashes are read while open, so the later comparison shows whether close changed
            // them.
            int facadeHash = st.hashCode();
            int reportHash = reportHandle.hashCode();
            // put before the close, so the handle keeps its slot in the map while it is closed
            Map<Statement, String> byFacadeHandle = new HashMap<>();
            byFacadeHandle.put(st, "the handle");
            Map<Statement, String> byReportHandle = new HashMap<>();
            byReportHandle.put(reportHandle, "the handle");

            // From here on st and reportHandle are used only in their closed state.
            st.close();

            // once closed, every value must be the one the live handle had
            for (int layer = 0; layer < 2; layer++) {
                // Layer 0 selects the facade with its saved hash and map, layer 1 the report
                // proxy; all four ternaries must pick the same layer for the checks to mean
                // anything.
                String name = (layer == 0) ? "the statement facade" : "the query report proxy";
                Statement handle = (layer == 0) ? st : reportHandle;
                int hash = (layer == 0) ? facadeHash : reportHash;
                Map<Statement, String> byHandle = (layer == 0) ? byFacadeHandle : byReportHandle;
                // assertDoesNotThrow comes first, so a throwing hashCode fails with this message
                // instead of as an error from the assertEquals that follows.
                assertDoesNotThrow(handle::hashCode, name + ": hashCode on a closed handle must return, not throw");
                assertEquals(hash, handle.hashCode(), name + ": closing must not change the identity of a handle");
                assertTrue(handle.equals(handle), name + ": closing must not break reflexivity of a handle");
                assertFalse(handle.equals(pooled), name + ": a closed handle is still equal to nothing but itself");
                assertDoesNotThrow(() -> String.valueOf(handle),
                        name + ": toString on a closed handle must return, not throw");
                // a closed statement in a map and in a diagnostic
                try {
                    // HashMap.get hashes the closed handle again and compares it with equals to
                    // the key stored while it was open, so the entry is found only if both answers
                    // are unchanged.
                    assertEquals("the handle", byHandle.get(handle),
                            name + ": a closed handle must still find its entry in a map");
                    assertEquals(hash, handle.hashCode());
                    // The description of a closed handle is expected to still contain a Query=
                    // field.
                    assertTrue(String.valueOf(handle).contains("Query="));
                } catch (UndeclaredThrowableException e) {
                    fail(name + ": a closed statement handle must not surface UndeclaredThrowableException: "
                            + e.getCause());
                }
            }
        }
    }

    /**
     * toString must describe the handle itself, with its interceptor and query, whether open or closed.
     */
    @Test
    void aQueryReportHandleDescribesItselfRatherThanTheDriverBelowIt() throws Exception {
        DataSource ds = slowQueryPool();
        try (Connection pooled = ds.getConnection()) {
            // A prepared statement is used so the handle knows its query text, SELECT 1, which the
            // description checks look for.
            PreparedStatement pst = pooled.prepareStatement("SELECT 1");
            Statement reportHandle = statementBehindFacade(pst);

            // assertDoesNotThrow returns the supplier's result, so the string is captured and the
            // no-throw check is made in one step.
            String open = assertDoesNotThrow(reportHandle::toString, "toString on an open handle must return, not throw");
            // The full class name is expected at the interceptor layer, while the facade is only
            // expected to contain StatementFacade.
            assertTrue(open.contains(SlowQueryReport.class.getName()),
                    "the handle must say which interceptor produced it, was: " + open);
            assertTrue(open.contains("SELECT 1"), "the handle must name its query, was: " + open);

            String facadeSide = assertDoesNotThrow(pst::toString, "toString on the application's handle must return, not throw");
            assertTrue(facadeSide.contains("StatementFacade"), "the facade handle must say what it is, was: " + facadeSide);
            assertTrue(facadeSide.contains("SELECT 1"), "and name its query, was: " + facadeSide);

            // Only the facade is closed; the next description comes from the report handle behind
            // it, which is expected to show a null delegate.
            pst.close();
            String closed = assertDoesNotThrow(reportHandle::toString, "toString on a closed handle must return, not throw");
            assertTrue(closed.contains("SELECT 1"), "a closed handle must still name its query, was: " + closed);
            assertTrue(closed.contains("Delegate=null"), "a closed handle must say so, was: " + closed);
        }
    }

    /**
     * A closed handle must still refuse work, at the facade and at the interceptor layer.
     */
    @Test
    void aClosedQueryReportHandleStillRefusesTheWorkItWasCreatedFor() throws Exception {
        DataSource ds = slowQueryPool();
        try (Connection pooled = ds.getConnection()) {
            Statement st = pooled.createStatement();
            Statement reportHandle = statementBehindFacade(st);
            // Both layers are checked after this single close of the facade.
            st.close();

            for (int layer = 0; layer < 2; layer++) {
                String name = (layer == 0) ? "the statement facade" : "the query report proxy";
                Statement handle = (layer == 0) ? st : reportHandle;
                // assertThrows returns the exception, so its message can be inspected for the word
                // closed.
                SQLException onExecute = assertThrows(SQLException.class,
                        () -> handle.execute("SELECT 1"), name + ": a closed handle must refuse work");
                assertTrue(onExecute.getMessage().contains("closed"),
                        name + ": the closed contract still reports a closed statement: " + onExecute.getMessage());
                assertTrue(handle.isClosed(), name + ": isClosed must report the closed handle");
                // getConnection, unwrap, isWrapperFor and setFetchSize are all expected to throw
                // SQLException once closed, while isClosed just above must answer true.
                assertThrows(SQLException.class, handle::getConnection,
                        name + ": a closed handle still reports its connection as gone");
                // the Wrapper methods must fail on a closed handle too
                assertThrows(SQLException.class, () -> handle.unwrap(Statement.class),
                        name + ": unwrap on a closed handle still fails");
                assertThrows(SQLException.class, () -> handle.isWrapperFor(Statement.class),
                        name + ": isWrapperFor on a closed handle still fails");
                // setFetchSize stands for the ordinary methods of a statement.
                assertThrows(SQLException.class, () -> handle.setFetchSize(1),
                        name + ": a business method on a closed handle still fails");
            }
        }
    }

    private static String layerName(int layer) {
        // 0 gives the facade label; any other value gives the interceptor label.
        return (layer == 0) ? "facade handle" : "interceptor handle";
    }

    /** The same contract for each query report interceptor, at both layers. */
    @Test
    void everyQueryReportInterceptorAnswersTheSameWayAtBothLayers() throws Exception {
        // Each name gets its own pool built by queryReportPool, so the two runs share no state.
        String[] interceptors = { SlowQueryReport.class.getSimpleName(),
                ResetAbandonedTimer.class.getSimpleName() };
        for (String interceptor : interceptors) {
            DataSource ds = queryReportPool(interceptor);
            try (Connection pooled = ds.getConnection()) {
                // Kept out of try-with-resources because it is closed explicitly after the hashes
                // are taken.
                Statement st = pooled.createStatement();
                Statement inner = statementBehindFacade(st);
                // pst is closed when this block ends, before the hash phase; only st and inner go
                // into the maps.
                try (PreparedStatement pst = pooled.prepareStatement("SELECT 1")) {
                    assertTrue(pst.equals(pst), interceptor + ": a prepared handle is equal to itself");
                    // Compares a prepared facade with a plain facade from the same connection.
                    assertFalse(pst.equals(st), interceptor + ": two statements are two handles");
                    Statement innerPst = statementBehindFacade(pst);
                    assertTrue(innerPst.equals(innerPst),
                            interceptor + ": the interceptor's own prepared proxy is equal to itself");
                    assertFalse(innerPst.equals(inner),
                            interceptor + ": two proxies are two handles below the facade");
                }

                // put while open, asked after the close
                Statement[] handles = { st, inner };
                // hashes and byHandle are parallel to handles by index: 0 the facade, 1 the
                // interceptor proxy.
                int[] hashes = new int[2];
                // Java does not allow creating an array of a generic type, so a raw Map array is
                // used and the unchecked warning suppressed.
                @SuppressWarnings("unchecked")
                Map<Statement, String>[] byHandle = new Map[] { new HashMap<>(), new HashMap<>() };
                for (int layer = 0; layer < 2; layer++) {
                    assertTrue(handles[layer].equals(handles[layer]),
                            interceptor + " " + layerName(layer) + ": a statement handle is equal to itself");
                    assertFalse(handles[layer].equals(null),
                            interceptor + " " + layerName(layer) + ": equals(null) is false");
                    hashes[layer] = handles[layer].hashCode();
                    byHandle[layer].put(handles[layer], "the handle");
                }

                // Only the facade is closed; inner is then checked as it stands behind the closed
                // facade.
                st.close();

                for (int layer = 0; layer < 2; layer++) {
                    String name = interceptor + " " + layerName(layer);
                    Statement handle = handles[layer];
                    assertTrue(handle.equals(handle), name + ": a closed handle stays equal to itself");
                    assertFalse(handle.equals(pooled), name + ": a closed handle is equal to nothing else");
                    assertEquals(hashes[layer], handle.hashCode(), name + ": the hash survives the close");
                    // The lookup succeeds only if the closed handle produces the same hash and
                    // equals answer as when it was stored.
                    assertEquals("the handle", byHandle[layer].get(handle), name + ": a closed handle still hashes into its map");
                    assertNotNull(String.valueOf(handle), name + ": the closed handle still describes itself");
                }
            }
        }
    }
}
