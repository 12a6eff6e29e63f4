package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Test;

/**
 * Tests for {@link StatementFinalizer}, the interceptor which tracks the statements
 * created on a borrowed connection and closes the ones still open when the connection
 * goes back.
 * <p>
 * The tracking list is read through reflection.
 */
class TestStatementFinalizer extends JdbcPoolBaseTest {

    /**
     * A data source whose interceptor chain consists of the tracker alone.
     */
    private DataSource finalizerPool() {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors(StatementFinalizer.class.getName());
        // The pool is not created here, so a caller can still change the interceptor list before
        // calling createPool.
        return ds;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> trackedEntries(StatementFinalizer finalizer) throws Exception {
        // The list is found by field name, so renaming that field fails here at run time, not at
        // compile time.
        Field field = StatementFinalizer.class.getDeclaredField("statements");
        field.setAccessible(true);
        // Field.get returns the list itself, so a size read later reflects the tracker's state at
        // that moment.
        return (List<Object>) field.get(finalizer);
    }

    private static int tracked(StatementFinalizer finalizer) throws Exception {
        return trackedEntries(finalizer).size();
    }

    /**
     * The statement behind a tracking entry, read through the entry's
     * {@code getStatement} method.
     */
    private static Statement trackedStatement(Object entry) throws Exception {
        try {
            // getMethod only finds public methods, so the entry's getStatement has to stay public
            // for this to work.
            return (Statement) entry.getClass().getMethod("getStatement").invoke(entry);
        } catch (InvocationTargetException e) {
            // report the cause itself as the assertion failure
            throw new AssertionError(e.getCause());
        }
    }

    /**
     * Statements that were closed are no longer tracked; only the ones still open are.
     */
    @Test
    void closedStatementsAreForgottenTheMomentTheyAreClosed() throws Exception {
        DataSource ds = finalizerPool();
        ds.createPool();
        try (Connection pooled = ds.getConnection()) {
            StatementFinalizer finalizer = interceptorOf(pooled, StatementFinalizer.class);
            assertNotNull(finalizer, "the interceptor must sit in the chain of the borrowed connection");

            // 250 rounds of two statements each: 500 statements created and closed, and the count
            // must still end at 0.
            for (int i = 0; i < 250; i++) {
                try (Statement st = pooled.createStatement(); ResultSet rs = st.executeQuery("SELECT 1")) {
                    rs.next();
                }
                try (PreparedStatement ps = pooled.prepareStatement("SELECT ?")) {
                    ps.setInt(1, i);
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                    }
                }
            }
            assertEquals(0, tracked(finalizer),
                    "a borrow that closed every statement must not be charged for them at connection return");

            Statement openOne = pooled.createStatement();
            PreparedStatement openTwo = pooled.prepareStatement("SELECT 1");
            try (ResultSet rs = openOne.executeQuery("SELECT 1")) {
                rs.next();
            }
            try (ResultSet rs = openTwo.executeQuery()) {
                rs.next();
            }
            assertEquals(2, tracked(finalizer), "exactly the statements that are still open must be tracked");

            // closing removes the entry right away
            openOne.close();
            // The count drops from 2 to 1 at the close itself, while the connection is still
            // borrowed.
            assertEquals(1, tracked(finalizer), "closing must remove the entry, not wait for the return");
            openTwo.close();
            assertEquals(0, tracked(finalizer), "closing must remove the entry, not wait for the return");
        }
    }

    /**
     * A statement the application dropped without closing stays tracked across garbage
     * collection and is closed when its connection is returned.
     */
    @Test
    void aStatementTheApplicationLeakedIsStillTrackedAfterGarbageCollection() throws Exception {
        DataSource ds = finalizerPool();
        ds.createPool();
        // Not in try-with-resources: returning the connection is the step under test and happens
        // explicitly below.
        Connection pooled = ds.getConnection();
        StatementFinalizer finalizer = interceptorOf(pooled, StatementFinalizer.class);
        assertNotNull(finalizer);

        Statement leaked = pooled.createStatement();
        try (ResultSet rs = leaked.executeQuery("SELECT 1")) {
            rs.next();
        }

        // drop the application's only reference to the statement
        leaked = null;

        // request a few collections
        for (int i = 0; i < 3; i++) {
            // System.gc only requests a collection; the count must be 1 whether or not one ran.
            System.gc();
        }

        List<Object> entries = trackedEntries(finalizer);
        assertEquals(1, entries.size(), "the leaked statement must still be tracked at the return");
        // The statement is read from the entry before the return, so it can be checked after the
        // connection goes back.
        Statement stillTracked = trackedStatement(entries.get(0));
        assertNotNull(stillTracked, "finalisation must not depend on the leaked statement still being reachable");

        // returning the connection closes the leftover statement
        pooled.close();
        assertTrue(stillTracked.isClosed(), "the leaked statement must be closed when its connection goes back");
    }

    /**
     * The tracking wrapper between the facade and the driver statement is a handle of its
     * own: it is equal only to itself, counts a close once and still reports use after
     * close.
     */
    @Test
    void theTrackingWrapperStaysHonestAboutTheStatementItWraps() throws Exception {
        DataSource ds = finalizerPool();
        ds.createPool();
        try (Connection pooled = ds.getConnection()) {
            StatementFinalizer finalizer = interceptorOf(pooled, StatementFinalizer.class);
            assertNotNull(finalizer);

            PreparedStatement ps = pooled.prepareStatement("SELECT 1");
            // One layer below the facade is the tracking wrapper, which is exercised directly from
            // here on.
            PreparedStatement wrapper = (PreparedStatement) proxiedObject(ps);
            assertNotSame(ps, wrapper, "the tracking wrapper must still sit between the facade and the driver");

            assertTrue(wrapper.equals(wrapper), "the handle must be equal to itself");
            assertFalse(wrapper.equals(pooled), "an unrelated object must not compare equal");

            // the wrapper does not compare equal to the driver statement it wraps
            Statement driver = driverStatement(ps);
            assertFalse(wrapper.equals(driver), "the wrapper is a handle of its own, not the statement it wraps");
            assertFalse(driver.equals(wrapper), "and the two must not compare equal in either direction");

            Set<Statement> seen = new HashSet<>();
            seen.add(wrapper);
            assertTrue(seen.contains(wrapper), "hashCode must agree with equals");

            try (ResultSet rs = wrapper.executeQuery()) {
                assertTrue(rs.next());
            }

            CallableStatement call = pooled.prepareCall("CALL NOW()");
            try (ResultSet rs = call.executeQuery()) {
                assertTrue(rs.next());
            }
            // Two entries: the prepared statement behind the wrapper and the callable.
            assertEquals(2, tracked(finalizer), "the callable statement must be tracked as well");

            // a second close through the wrapper must not remove another entry
            wrapper.close();
            // The second close must leave the count at 1, not 0, so a repeated close does not
            // remove the callable's entry.
            wrapper.close();
            assertEquals(1, tracked(finalizer), "the close must have been counted once");
            // The method reference fits Executable; the closed wrapper must throw SQLException
            // rather than return.
            assertThrows(SQLException.class, wrapper::getMoreResults,
                    "use after close must still be reported, not swallowed");

            call.close();
            assertEquals(0, tracked(finalizer));
        }
    }

    /**
     * The tracking handle answers {@code equals} and {@code hashCode} for itself, not for
     * the statement it wraps, and doing so does not disturb the tracking.
     */
    @Test
    void theTrackingHandleAnswersObjectEqualityOnItself() throws Exception {
        DataSource ds = finalizerPool();
        ds.createPool();
        try (Connection pooled = ds.getConnection()) {
            StatementFinalizer finalizer = interceptorOf(pooled, StatementFinalizer.class);
            assertNotNull(finalizer);

            PreparedStatement ps = pooled.prepareStatement("SELECT 1");
            PreparedStatement handle = (PreparedStatement) proxiedObject(ps);
            Statement driver = driverStatement(ps);
            assertNotSame(handle, ps, "the tracking handle was reached");
            assertNotSame(handle, driver, "the tracking handle is not the driver's statement");

            assertTrue(handle.equals(handle), "the handle must be equal to itself");
            assertFalse(handle.equals(driver), "the handle must not claim the statement it wraps as itself");
            assertFalse(driver.equals(handle), "and the relation must hold in the other direction too");
            assertFalse(handle.equals(null), "equals must answer a null argument rather than throw");
            assertFalse(handle.equals("not a statement"),
                    "equals must answer a foreign argument rather than throw");
            // The handle's hashCode must be its identity hash, not the driver statement's.
            assertEquals(Integer.valueOf(System.identityHashCode(handle)),
                    Integer.valueOf(handle.hashCode()), "hashCode must be the handle's own identity hash");

            // the handle and the driver statement are two set elements, whichever comes first
            Set<Statement> driverFirst = new HashSet<>();
            // Both insertion orders are tried, so each object is once the one being added and once
            // the one already present.
            assertTrue(driverFirst.add(driver));
            assertTrue(driverFirst.add(handle),
                    "the handle must be a second element next to the statement it wraps");
            Set<Statement> handleFirst = new HashSet<>();
            assertTrue(handleFirst.add(handle));
            assertTrue(handleFirst.add(driver),
                    "the same two objects must make two elements in the other order as well");
            assertEquals(2, driverFirst.size(),
                    "membership must not depend on which of the two was added first");
            assertEquals(2, handleFirst.size(),
                    "membership must not depend on which of the two was added first");

            Set<Statement> seen = new HashSet<>();
            assertTrue(seen.add(handle));
            // A second add of the same handle must report no change.
            assertFalse(seen.add(handle), "the handle must occupy exactly one slot");
            assertTrue(seen.contains(handle), "hashCode must agree with equals");

            handle.close();
            // Tracking must survive the equals and hashCode calls above: the close through the
            // handle still empties it.
            assertEquals(0, tracked(finalizer),
                    "answering the Object methods on the handle must not cost the tracking its entry");
        }
    }

    /**
     * Two stacked trackers hand out distinct handles on one driver statement, which do not
     * compare equal to each other or to the driver statement, and a close through the
     * facade clears both trackers.
     */
    @Test
    void twoTrackingHandlesOnOneStatementDoNotCompareEqual() throws Exception {
        DataSource ds = finalizerPool();
        String tracker = StatementFinalizer.class.getName();
        // two trackers, one directly beneath the other
        ds.getPoolProperties().setJdbcInterceptors(tracker + ";" + tracker);
        ds.createPool();
        try (Connection pooled = ds.getConnection()) {
            StatementFinalizer outer = interceptorOf(pooled, StatementFinalizer.class);
            assertNotNull(outer);

            StatementFinalizer inner = assertInstanceOf(StatementFinalizer.class, outer.getNext(),
                    "the second tracker must sit directly beneath the first");

            PreparedStatement ps = pooled.prepareStatement("SELECT 1");

            Statement outerHandle = (Statement) proxiedObject(ps);
            // the inner handle is the statement the outer tracker tracks
            Statement innerHandle = trackedStatement(trackedEntries(outer).get(0));
            Statement driver = driverStatement(ps);

            assertNotSame(outerHandle, innerHandle, "the two trackers must hand out distinct handles");
            assertNotSame(innerHandle, driver);
            assertEquals(1, tracked(outer), "the outer tracker must track the inner handle");
            assertEquals(1, tracked(inner), "the inner tracker must track the driver statement");
            // The inner tracker's only entry must be the driver statement itself.
            assertSame(driver, trackedStatement(trackedEntries(inner).get(0)),
                    "both handles must front the very same driver statement");

            // reflexive, at both levels
            assertTrue(outerHandle.equals(outerHandle));
            assertTrue(innerHandle.equals(innerHandle));

            // none of the three compares equal to another
            assertFalse(outerHandle.equals(innerHandle), "a tracking handle must not absorb the handle beneath it");
            assertFalse(innerHandle.equals(outerHandle), "and the relation must hold in the other direction too");
            assertFalse(outerHandle.equals(driver));
            assertFalse(driver.equals(outerHandle));

            // the two handles are two set elements, in either order
            Set<Statement> innerFirst = new HashSet<>();
            assertTrue(innerFirst.add(innerHandle));
            assertTrue(innerFirst.add(outerHandle), "the two handles are two elements");

            Set<Statement> outerFirst = new HashSet<>();
            assertTrue(outerFirst.add(outerHandle));
            assertTrue(outerFirst.add(innerHandle), "in either order");

            // a close through the facade reaches the driver statement and clears both trackers
            ps.close();
            assertTrue(driver.isClosed(), "the close must still reach the driver statement");
            assertEquals(0, tracked(outer), "the outer tracker must forget its entry");
            assertEquals(0, tracked(inner), "the inner tracker must forget its entry");
        }
    }

    /**
     * A close through a result set's statement handle is noticed, while a close on the
     * unwrapped driver statement is not: that entry stays tracked until the connection is
     * returned, which clears it.
     */
    @Test
    void aStatementClosedThroughTheUnwrappedDriverHandleLingersUntilTheReturn()
            throws Exception {
        DataSource ds = finalizerPool();
        ds.createPool();
        // Not in try-with-resources: the explicit return at the end is what clears the stale
        // entry.
        Connection pooled = ds.getConnection();
        StatementFinalizer finalizer = interceptorOf(pooled, StatementFinalizer.class);
        assertNotNull(finalizer);

        // close through the statement handle reported by the result set
        Statement viaResultSet = pooled.createStatement();
        try (ResultSet rs = viaResultSet.executeQuery("SELECT 1")) {
            rs.next();
            // The statement is closed while its result set is still open; try-with-resources then
            // closes the result set, which JDBC allows on a closed result set.
            rs.getStatement().close();
        }
        assertEquals(0, tracked(finalizer), "a close through a result set's handle must still be noticed");

        // close directly on the driver statement, bypassing the tracking handle
        Statement viaUnwrap = pooled.createStatement();
        Statement driver = driverStatement(viaUnwrap);
        // This close goes to the driver statement directly and never passes the tracker, so its
        // entry stays.
        driver.close();
        assertTrue(driver.isClosed(), "precondition: the driver's own statement is closed");
        assertEquals(1, tracked(finalizer), "a close that bypassed the handle must not be noticed as removal");

        // the stale entry lingers until the connection is returned
        Statement stale = trackedStatement(trackedEntries(finalizer).get(0));
        pooled.close();
        assertEquals(0, tracked(finalizer), "the connection return must clear the stale entry");
        assertTrue(stale.isClosed(), "the statement behind the stale entry is closed all the same");
    }
}
