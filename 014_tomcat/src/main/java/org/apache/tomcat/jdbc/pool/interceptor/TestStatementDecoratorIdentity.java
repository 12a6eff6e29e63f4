package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingSupplier;

/**
 * Tests for the identity contract ({@code equals} and {@code hashCode}) of the handles
 * that {@link StatementDecoratorInterceptor} hands to the application, checked both at
 * the facade and at the decorator's own proxy beneath it, while open and after close.
 */
class TestStatementDecoratorIdentity extends JdbcPoolBaseTest {

    /**
     * A pool whose interceptor chain consists of the decorator alone.
     */
    private DataSource decoratorPool() throws SQLException {
        DataSource ds = newDataSource();
        // The chain is named here by the short class name, while the cache test below passes a
        // fully qualified name with parameters.
        ds.getPoolProperties().setJdbcInterceptors(StatementDecoratorInterceptor.class.getSimpleName());
        ds.createPool();
        return ds;
    }

    /**
     * The statement proxy that sits directly behind the given facade handle.
     */
    private static Statement statementBehindFacade(Statement facadeHandle) throws ReflectiveOperationException {
        return (Statement) proxiedObject(facadeHandle);
    }

    /** The result set proxy that sits directly behind the given facade handle. */
    private static ResultSet resultSetBehindFacade(ResultSet facadeHandle) throws ReflectiveOperationException {
        return (ResultSet) proxiedObject(facadeHandle);
    }

    /**
     * An open statement handle is equal only to itself and has a stable hashcode that
     * agrees with equals.
     */
    private static void assertOpenStatementHandle(Statement handle, Statement other, Connection pooled, String layer) {
        assertTrue(handle.equals(handle), layer + ": a statement handle must be equal to itself");
        assertFalse(handle.equals(null), layer + ": a statement handle is not equal to null");
        assertFalse(handle.equals(pooled), layer + ": a statement handle is not equal to its connection");
        assertFalse(handle.equals(other), layer + ": two statements are two handles");
        assertFalse(other.equals(handle), layer + ": and not in the other direction either");
        int hash = handle.hashCode();
        assertEquals(hash, handle.hashCode(), layer + ": hashCode must be a stable value of the handle itself");
        // HashSet.contains finds an element by hashCode first and equals second, so a hash that
        // disagrees with equals makes contains return false.
        Set<Statement> seen = new HashSet<>();
        seen.add(handle);
        assertTrue(seen.contains(handle), layer + ": hashCode must agree with equals");
    }

    /**
     * The same handle, once its statement has been closed. {@code close} must not change
     * the identity of a handle, and {@code hashCode} must return rather than throw.
     */
    private static void assertClosedStatementHandle(Statement handle, int hashBeforeClose, Connection pooled,
            String layer) {
        // The cast picks the supplier overload, since a reference to hashCode would also fit a
        // void Executable.
        assertDoesNotThrow((ThrowingSupplier<Integer>) handle::hashCode,
                layer + ": hashCode on a closed handle must return, not throw");
        assertEquals(hashBeforeClose, handle.hashCode(),
                layer + ": closing must not change the identity of a handle");
        assertTrue(handle.equals(handle), layer + ": closing must not break reflexivity of a handle");
        assertFalse(handle.equals(pooled), layer + ": a closed handle is still equal to nothing but itself");
        // a checked exception thrown through the proxy would surface as UndeclaredThrowableException
        try {
            handle.hashCode();
        } catch (UndeclaredThrowableException e) {
            // UndeclaredThrowableException wraps a checked exception, so its cause is reported to
            // show what the handle actually threw.
            fail(layer + ": hashCode on a closed handle must not surface as UndeclaredThrowableException: "
                    + e.getCause());
        }
    }

    /**
     * Open statement handles, checked at the facade and at the decorator's proxy behind it.
     */
    @Test
    void aStatementHandleIsEqualOnlyToItselfWhileOpen() throws Exception {
        DataSource ds = decoratorPool();
        try (Connection pooled = ds.getConnection(); Statement st = pooled.createStatement();
                Statement other = pooled.createStatement()) {
            assertOpenStatementHandle(st, other, pooled, "the statement facade");
            assertOpenStatementHandle(statementBehindFacade(st), statementBehindFacade(other), pooled,
                    "the decorator's own proxy");
        }
    }

    /**
     * {@code close} does not invalidate the identity of a statement handle at either layer.
     */
    @Test
    void aClosedStatementHandleKeepsAnsweringWithItsOwnIdentity() throws Exception {
        DataSource ds = decoratorPool();
        try (Connection pooled = ds.getConnection()) {
            Statement st = pooled.createStatement();
            // The proxy below the facade is taken while the statement is open, and it is later
            // checked through this reference.
            Statement decoratorHandle = statementBehindFacade(st);
            // Both hashes are recorded before the close so the closed handles can be compared
            // against them.
            int facadeHash = st.hashCode();
            int decoratorHash = decoratorHandle.hashCode();

            // Only the facade is closed; the decorator's proxy is checked afterwards without being
            // closed directly.
            st.close();

            assertClosedStatementHandle(st, facadeHash, pooled, "the statement facade");
            assertClosedStatementHandle(decoratorHandle, decoratorHash, pooled, "the decorator's proxy");
        }
    }

    /**
     * A result set is a handle as well, and has to keep the same contract while open and
     * after it and its statement have been closed.
     */
    @Test
    void aResultSetHandleIsAnHonestHandleOpenAndClosed() throws Exception {
        DataSource ds = decoratorPool();
        try (Connection pooled = ds.getConnection()) {
            Statement st = pooled.createStatement();
            ResultSet rs = st.executeQuery("SELECT 1");
            // SELECT 1 yields exactly one row, so next must return true before any handle is
            // compared.
            assertTrue(rs.next());

            Statement decoratorSt = statementBehindFacade(st);
            ResultSet decoratorRs = resultSetBehindFacade(rs);
            ResultSet facadeRs = rs;

            /*
             * Each layer is an honest handle: equal to itself only, with a stable hashcode,
             * and reporting the statement handle of the same layer.
             */
            for (int layer = 0; layer < 2; layer++) {
                String name = layer == 0 ? "the statement facade" : "the decorator's own proxies";
                Statement stHandle = layer == 0 ? st : decoratorSt;
                ResultSet rsHandle = layer == 0 ? facadeRs : decoratorRs;

                assertTrue(rsHandle.equals(rsHandle), name + ": a result set handle must be equal to itself");
                assertFalse(rsHandle.equals(null), name + ": a result set handle is not equal to null");
                assertFalse(rsHandle.equals(stHandle), name + ": a result set handle is not equal to its statement");
                assertFalse(rsHandle.equals(new Object()), name + ": a result set handle is not equal to a foreign object");

                int hash = rsHandle.hashCode();
                assertEquals(hash, rsHandle.hashCode(), name + ": hashCode must be a stable value of the handle itself");

                // assertSame rather than equals, so a result set returning the other layer's
                // handle or the driver's statement fails here.
                assertSame(stHandle, rsHandle.getStatement(), name + ": the statement behind the result set "
                        + "must be the handle of the same layer");
                assertTrue(rsHandle.getStatement().equals(stHandle),
                        name + ": the reported statement must be equal to the held handle");
                assertTrue(rsHandle.toString().contains("ResultSetProxy"),
                        name + ": the handle must describe itself, was: " + rsHandle);
            }

            // Hashes are taken while open; the second loop compares against them after the close.
            int facadeRsHash = facadeRs.hashCode();
            int decoratorRsHash = decoratorRs.hashCode();

            // The result set is closed before its statement, and the decorator's result set only
            // through the facade.
            facadeRs.close();
            st.close();

            /*
             * After the close each layer is still equal to itself and keeps its hashcode.
             */
            for (int layer = 0; layer < 2; layer++) {
                String name = layer == 0 ? "the statement facade" : "the decorator's proxy";
                ResultSet rsHandle = layer == 0 ? facadeRs : decoratorRs;
                int hash = layer == 0 ? facadeRsHash : decoratorRsHash;

                assertTrue(rsHandle.equals(rsHandle), name + ": a closed result set handle must still be equal to itself");
                assertEquals(hash, rsHandle.hashCode(), name + ": closing must not change the identity of a handle");
                // Cast to the supplier overload for the same reason as in the statement check
                // above.
                assertDoesNotThrow((ThrowingSupplier<Boolean>) () -> rsHandle.equals(rsHandle),
                        name + ": equals on a closed handle must return, not throw");
            }
        }
    }

    /**
     * A statement reused from {@link StatementCache} is handed out under fresh handles,
     * which must keep the identity contract and stay distinct from the handles of the
     * previous use.
     */
    @Test
    void aReusedCachedStatementKeepsTheIdentityContract() throws Exception {
        DataSource ds = newDataSource();
        // Only the cache is configured: prepared statements cached, callables not, with max=10.
        ds.getPoolProperties().setJdbcInterceptors(
                StatementCache.class.getName() + "(prepared=true,callable=false,max=10)");
        ds.createPool();
        try (Connection pooled = ds.getConnection()) {
            PreparedStatement first = pooled.prepareStatement("SELECT 1");
            Statement decoratorFirst = statementBehindFacade(first);
            int decoratorFirstHash = decoratorFirst.hashCode();
            // Closing the first statement is what lets the identical SQL prepared next be served
            // from the cache.
            first.close();

            // Same SQL on the same connection as the first statement.
            PreparedStatement reused = pooled.prepareStatement("SELECT 1");
            Statement decoratorReused = statementBehindFacade(reused);

            assertNotSame(first, reused, "the cache hands the reused statement out under a fresh handle");
            assertNotSame(decoratorFirst, decoratorReused, "and the proxy below the facade is fresh as well");

            // each handle of the reuse is equal to itself at every layer
            assertTrue(reused.equals(reused), "a reused handle must be equal to itself at the facade layer");
            assertTrue(decoratorReused.equals(decoratorReused),
                    "a reused handle must be equal to itself at the cache layer");

            // and the handles of the two uses never compare equal
            assertFalse(reused.equals(first), "the disposed handle of the previous use stays unequal");
            assertFalse(first.equals(reused));
            assertFalse(decoratorReused.equals(decoratorFirst),
                    "and the disposed proxy of the previous use stays unequal below the facade");
            assertFalse(decoratorFirst.equals(decoratorReused));
            // Hashes from before the first close and from the reuse must differ, so the two uses
            // cannot collide in a hashed collection.
            assertNotEquals(decoratorFirstHash, decoratorReused.hashCode(),
                    "two proxies must not share an identity hash");

            assertEquals(decoratorReused.hashCode(), decoratorReused.hashCode(),
                    "hashCode must be stable on a reused handle");

            try (ResultSet rs = reused.executeQuery()) {
                assertTrue(rs.next());
            }
            int decoratorReusedHash = decoratorReused.hashCode();

            // closing the reused statement again must not change the identity of its handle
            reused.close();
            assertEquals(decoratorReusedHash, decoratorReused.hashCode(),
                    "re-closing must not change the identity of a handle");
            assertTrue(decoratorReused.equals(decoratorReused),
                    "a handle recycled a second time must still be equal to itself");
        }
    }

    /**
     * The facade handle and the decorator handle behind it obey the same rules, for
     * statements and result sets alike, while open and after close.
     */
    @Test
    void facadeHandleAndDecoratorHandleObeyTheSameContract() throws Exception {
        DataSource ds = decoratorPool();
        try (Connection pooled = ds.getConnection()) {
            Statement st = pooled.createStatement();
            ResultSet rs = st.executeQuery("SELECT 1");
            assertTrue(rs.next());

            // Index 0 is the facade and index 1 the proxy behind it, in both arrays.
            Statement[] statements = { st, statementBehindFacade(st) };
            ResultSet[] resultSets = { rs, resultSetBehindFacade(rs) };

            // while open, each handle is equal to itself and to nothing else
            for (int layer = 0; layer < 2; layer++) {
                String name = layer == 0 ? "the statement facade" : "the decorator's own proxies";
                Statement s = statements[layer];
                ResultSet r = resultSets[layer];

                assertTrue(s.equals(s), name + ": a statement handle is equal to itself");
                assertFalse(s.equals(null), name + ": equals(null) is false");
                assertFalse(s.equals(r), name + ": a statement is not its result set");

                assertTrue(r.equals(r), name + ": a result set handle is equal to itself");
                assertFalse(r.equals(s), name + ": a result set is not its statement");

                // and the result set reports the statement handle it belongs to
                assertTrue(r.getStatement().equals(s), name + ": the reported statement answers to the held handle");
            }

            int[] stHashes = { statements[0].hashCode(), statements[1].hashCode() };
            int[] rsHashes = { resultSets[0].hashCode(), resultSets[1].hashCode() };

            // Only the facade handles are closed; index 1 is checked after a close that reached it
            // from above.
            resultSets[0].close();
            statements[0].close();

            // after the close, all handles keep their identity
            for (int layer = 0; layer < 2; layer++) {
                String name = layer == 0 ? "the statement facade" : "the decorator's own proxies";
                assertTrue(statements[layer].equals(statements[layer]),
                        name + ": a closed statement stays equal to itself");
                assertTrue(resultSets[layer].equals(resultSets[layer]),
                        name + ": a closed result set stays equal to itself");
                assertEquals(stHashes[layer], statements[layer].hashCode(),
                        name + ": the statement hash survives the close");
                assertEquals(rsHashes[layer], resultSets[layer].hashCode(),
                        name + ": the result set hash survives the close");
            }
        }
    }
}
