/*
 * Pins how StatementCache keeps driver statements across closes and borrows on a pool. Each test
 * builds its pool with cachedPool from an interceptor parameter string and a maxActive. With
 * maxActive 1, a second borrow lands on the same physical session, which the tests confirm through
 * a session marker set on the first borrow. Reuse is judged by comparing driver statement
 * identities. Cache state is read through the per-connection count and the pool-wide count of the
 * borrowed connection's interceptor. Tables are created, and rows counted, over a separate admin
 * connection, so the final counts confirm that executes through cached statements reached the
 * database.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The prepared statements of a pooled connection are cached in a
 * {@link StatementCache}: closing a cached statement does not close the driver
 * statement but parks it, and the next prepare of the same SQL hands the driver
 * statement out again. This test pins the behaviour of that cache.
 */
class TestStatementCacheReuse extends JdbcPoolBaseTest {

    /**
     * The properties go between parentheses after the interceptor class name; for example
     * "prepared=true,max=5" yields the class name followed by "(prepared=true,max=5)".
     */
    private DataSource cachedPool(String properties, int maxActive) {
        DataSource ds = newDataSource();
        ds.getPoolProperties()
                .setJdbcInterceptors(StatementCache.class.getName() + "(" + properties + ")");
        ds.getPoolProperties().setMaxActive(maxActive);
        return ds;
    }

    /**
     * Looks up the StatementCache interceptor attached to the given pooled connection.
     */
    private static StatementCache cacheOf(Connection pooled) {
        return interceptorOf(pooled, StatementCache.class);
    }

    @Test
    void aClosedStatementServesTheNextBorrowerWithoutPreparingAgain() throws Exception {
        // One session with room for five statements, so `first` and `second` share the same
        // physical session and its cache.
        DataSource ds = cachedPool("prepared=true,max=5", 1);
        String table = uniqueTable();
        ds.createPool();

        // The table is created outside the pool, so this statement never passes through the cache
        // being tested.
        try (Connection admin = adminConnection(); Statement st = admin.createStatement()) {
            st.execute("CREATE TABLE " + table + " (v INT)");
        }

        String insert = "INSERT INTO " + table + " VALUES (?)";

        Connection first = ds.getConnection();
        // Marker 17 is read back on the second borrow to prove it sits on the same physical
        // session.
        setSessionMarker(first, 17);
        PreparedStatement prepared = first.prepareStatement(insert);
        Statement physical = driverStatement(prepared);
        prepared.setInt(1, 1);
        Assertions.assertEquals(1, prepared.executeUpdate());
        // Closing parks the statement; per session, the count goes from 0 to 1 and the driver
        // statement stays open.
        prepared.close();
        Assertions.assertEquals(1, cacheOf(first).getCacheSizePerConnection(),
                "a closed statement must be waiting in the cache of its session");
        // Returning the connection to the pool must keep the parked statement; the next borrow
        // checks it is still counted.
        first.close();

        Connection second = ds.getConnection();
        try {
            Assertions.assertEquals(Integer.valueOf(17), sessionMarker(second),
                    "the same physical session must have been reused");
            Assertions.assertEquals(1, cacheOf(second).getCacheSizePerConnection(),
                    "the cache must survive the return to the pool");

            // The prepare finds the parked statement under the same SQL, takes it out (count from
            // 1 to 0) and hands back the same driver statement.
            PreparedStatement reused = second.prepareStatement(insert);
            Assertions.assertEquals(0, cacheOf(second).getCacheSizePerConnection(),
                    "preparing the same statement again must take it out of the cache");
            Assertions.assertSame(physical, driverStatement(reused),
                    "the next borrower must get the same physical statement, not a second prepare on the session");

            reused.setInt(1, 2);
            Assertions.assertEquals(1, reused.executeUpdate());
            // Closing again parks it once more, count back to 1.
            reused.close();
            Assertions.assertEquals(1, cacheOf(second).getCacheSizePerConnection(),
                    "the statement must go back into the cache when closed again");
        } finally {
            second.close();
        }

        // One row from each borrow, 1 then 2, so two rows in total.
        Assertions.assertEquals(2, adminRowCount(table), "both executes must have reached the database");
    }

    /** A recycled statement must report the borrower it is used by now, not the one that prepared it. */
    @Test
    void aRecycledStatementReportsTheBorrowerItIsHandedTo() throws Exception {
        // Same setup as the previous test with marker 31; here the focus is what getConnection
        // reports after reuse.
        DataSource ds = cachedPool("prepared=true,max=5", 1);
        String table = uniqueTable();
        ds.createPool();

        try (Connection admin = adminConnection(); Statement st = admin.createStatement()) {
            st.execute("CREATE TABLE " + table + " (v INT)");
        }

        String insert = "INSERT INTO " + table + " VALUES (?)";

        Connection first = ds.getConnection();
        setSessionMarker(first, 31);
        PreparedStatement prepared = first.prepareStatement(insert);
        // Before any recycling, the statement reports the exact handle `first` that prepared it.
        Assertions.assertSame(first, prepared.getConnection(),
                "a freshly prepared statement reports the handle that prepared it");
        prepared.setInt(1, 1);
        Assertions.assertEquals(1, prepared.executeUpdate());
        prepared.close();
        Assertions.assertEquals(1, cacheOf(first).getCacheSizePerConnection(),
                "the statement must be waiting in the cache");
        first.close();

        Connection second = ds.getConnection();
        try {
            Assertions.assertEquals(Integer.valueOf(31), sessionMarker(second),
                    "the same physical session must have been reused");

            // This prepare takes the statement parked while `first` was the borrower.
            PreparedStatement reused = second.prepareStatement(insert);
            Assertions.assertEquals(0, cacheOf(second).getCacheSizePerConnection(),
                    "the statement must have come out of the cache");

            // The handle reported by the statement must be the one the borrower can actually
            // use, not the one that closed the statement last time round.
            Connection reported = reused.getConnection();
            Assertions.assertSame(second, reported,
                    "the recycled statement must report the borrower it is handed to, not the borrower that closed it");

            // The cache's own proxy must have been rebound to the new borrower, and the
            // connection it reports must be usable.
            Statement inner = (Statement) proxiedObject(reused);
            Assertions.assertSame(second, inner.getConnection(),
                    "the cache's own proxy must have been rebound to the new borrower");
            // The handle is checked as open and then used for a probe query, since reporting the
            // right object is not enough if it cannot serve the borrower.
            Connection bound = inner.getConnection();
            Assertions.assertFalse(bound.isClosed(), "the bound connection must be the live handle of the current borrow");
            try (Statement probe = bound.createStatement()) {
                Assertions.assertTrue(probe.execute("SELECT 1"),
                        "the bound connection must serve the current borrower");
            }

            reused.setInt(1, 2);
            Assertions.assertEquals(1, reused.executeUpdate());
            reused.close();
        } finally {
            second.close();
        }

        Assertions.assertEquals(2, adminRowCount(table), "both executes must have reached the database");
    }

    /** A recycled statement obtained through the normal pool handle must report the current borrower. */
    @Test
    void aRecycledStatementBehindTheDefaultFacadeReportsTheCurrentBorrower() throws Exception {
        // No table is needed; "SELECT 1" is enough to park a statement and take it out again.
        DataSource ds = cachedPool("prepared=true,max=5", 1);
        ds.createPool();

        Connection first = ds.getConnection();
        setSessionMarker(first, 32);
        PreparedStatement prepared = first.prepareStatement("SELECT 1");
        prepared.close();
        Assertions.assertEquals(1, cacheOf(first).getCacheSizePerConnection());
        first.close();

        Connection second = ds.getConnection();
        try {
            Assertions.assertEquals(Integer.valueOf(32), sessionMarker(second),
                    "the same physical session must have been reused");
            // Try-with-resources closes `reused` after the checks, which parks it again before
            // `second` is returned.
            try (PreparedStatement reused = second.prepareStatement("SELECT 1")) {
                Assertions.assertEquals(0, cacheOf(second).getCacheSizePerConnection(),
                        "the statement must have come out of the cache");
                Assertions.assertSame(second, reused.getConnection(),
                        "the recycled statement must report the current handle");
            }
        } finally {
            second.close();
        }
    }

    /** Each session must cache its own statements - a statement from another session is worthless. */
    @Test
    void eachSessionCachesItsOwnStatements() throws Exception {
        // maxActive 2 lets `first` and `second` hold two sessions at once, each with its own
        // interceptor and cache.
        DataSource ds = cachedPool("prepared=true,max=5", 2);
        String table = uniqueTable();
        ds.createPool();

        try (Connection admin = adminConnection(); Statement st = admin.createStatement()) {
            st.execute("CREATE TABLE " + table + " (v INT)");
        }

        // The value is a literal, so each statement can execute without binding parameters.
        String insert = "INSERT INTO " + table + " VALUES (1)";

        Connection first = ds.getConnection();
        Connection second = ds.getConnection();
        try {
            Assertions.assertEquals(2, poolSessions(), "two borrowers must hold two sessions");

            PreparedStatement onFirst = first.prepareStatement(insert);
            Statement physicalOnFirst = driverStatement(onFirst);
            onFirst.executeUpdate();
            onFirst.close();

            PreparedStatement onSecond = second.prepareStatement(insert);
            Statement physicalOnSecond = driverStatement(onSecond);
            onSecond.executeUpdate();
            onSecond.close();

            // Each connection's count shows only the statement prepared on it, although both used
            // the same SQL.
            Assertions.assertEquals(1, cacheOf(first).getCacheSizePerConnection(),
                    "the first session caches its own statement");
            Assertions.assertEquals(1, cacheOf(second).getCacheSizePerConnection(),
                    "the second session caches its own statement");
            // The pool-wide count is read from `first`'s interceptor but is 2, so it covers the
            // cached statements of both sessions.
            Assertions.assertEquals(2, cacheOf(first).getCacheSize(), "the pool-wide count must see both");
            Assertions.assertNotSame(physicalOnFirst, physicalOnSecond,
                    "a cached statement belongs to the session it was prepared on and must never be handed to another session");
        } finally {
            first.close();
            second.close();
        }

        // One row from each session.
        Assertions.assertEquals(2, adminRowCount(table));
    }

    /** The limit of the cache holds for the whole pool, not for one session. */
    @Test
    void theCacheLimitIsCountedOverTheWholePool() throws Exception {
        // max=1 over two sessions: once one statement is parked anywhere in the pool, no other can
        // be.
        DataSource ds = cachedPool("prepared=true,max=1", 2);
        ds.createPool();

        Connection first = ds.getConnection();
        PreparedStatement onFirst = first.prepareStatement("SELECT 1");
        Statement physicalOnFirst = driverStatement(onFirst);
        // Parks the first statement, taking the pool-wide count to its limit of 1.
        onFirst.close();
        Assertions.assertEquals(1, cacheOf(first).getCacheSizePerConnection());
        Assertions.assertEquals(1, cacheOf(first).getCacheSize());

        Connection second = ds.getConnection();
        PreparedStatement onSecond = second.prepareStatement("SELECT 2");
        Statement physicalOnSecond = driverStatement(onSecond);
        // `second`'s close finds the pool-wide count at 1 = max, so its driver statement is closed
        // and its own cache stays empty.
        onSecond.close();
        Assertions.assertTrue(physicalOnSecond.isClosed(),
                "once the pool-wide count is at max, a further statement must not be cached but closed immediately");
        Assertions.assertEquals(0, cacheOf(second).getCacheSizePerConnection());
        Assertions.assertEquals(1, cacheOf(first).getCacheSize(), "the count must not grow past max");

        // The statement parked before the limit was reached is still served from `first`'s cache.
        PreparedStatement reused = first.prepareStatement("SELECT 1");
        Assertions.assertSame(physicalOnFirst, driverStatement(reused),
                "the first session's statement must still come from the cache");
        // Parking it again must return the pool-wide count to 1 and no higher.
        reused.close();
        Assertions.assertEquals(1, cacheOf(first).getCacheSizePerConnection());
        Assertions.assertEquals(1, cacheOf(first).getCacheSize(),
                "putting it back must not exceed the limit either");

        // Both connections are returned only after the assertions, with no finally; a failed
        // assertion leaves them borrowed.
        first.close();
        second.close();
    }

    /**
     * max is a hint on what to keep open, not a reservation: a statement that
     * does not fit is simply closed and prepared again later.
     */
    @Test
    void aStatementOverTheLimitIsRepreparedOnDemand() throws Exception {
        // A single session whose cache can hold one statement.
        DataSource ds = cachedPool("prepared=true,max=1", 1);
        ds.createPool();

        try (Connection pooled = ds.getConnection()) {
            StatementCache cache = cacheOf(pooled);

            PreparedStatement inCache = pooled.prepareStatement("SELECT 1");
            Statement physicalInCache = driverStatement(inCache);
            inCache.close();
            Assertions.assertEquals(1, cache.getCacheSizePerConnection());
            Assertions.assertFalse(physicalInCache.isClosed(),
                    "a cached statement must stay open - that is what saves the prepare");

            // A second SQL text while the one slot is taken; its close must close the driver
            // statement rather than park it.
            PreparedStatement overLimit = pooled.prepareStatement("SELECT 2");
            Statement physicalOverLimit = driverStatement(overLimit);
            overLimit.close();
            Assertions.assertTrue(physicalOverLimit.isClosed(),
                    "the statement that did not fit must be closed, not parked");
            Assertions.assertEquals(1, cache.getCacheSizePerConnection(),
                    "the cache must not grow past the configured limit");

            // The closed statement is not reachable, so the driver prepares anew, and execute
            // returns true for the SELECT's result set.
            PreparedStatement again = pooled.prepareStatement("SELECT 2");
            Assertions.assertNotSame(physicalOverLimit, driverStatement(again),
                    "the closed statement cannot come back; a new one must be prepared");
            Assertions.assertTrue(again.execute(), "the re-prepared statement must work");
            again.close();
        }
    }

    /**
     * Purging the pool retires the session and its statement cache with it;
     * the next session starts with an empty cache.
     */
    @Test
    void theCacheGoesAwayWithTheSessionItWasBuiltOn() throws Exception {
        // One session with statement caching on, holding an insert statement in its cache before
        // the purge.
        DataSource ds = cachedPool("prepared=true,max=5", 1);
        String table = uniqueTable();
        ds.createPool();

        try (Connection admin = adminConnection(); Statement st = admin.createStatement()) {
            st.execute("CREATE TABLE " + table + " (v INT)");
        }

        String insert = "INSERT INTO " + table + " VALUES (1)";

        Connection pooled = ds.getConnection();
        PreparedStatement prepared = pooled.prepareStatement(insert);
        Statement physical = driverStatement(prepared);
        prepared.executeUpdate();
        // Parks the statement; it is counted on `pooled`'s cache and its driver statement stays
        // open until the purge.
        prepared.close();
        Assertions.assertEquals(1, cacheOf(pooled).getCacheSizePerConnection());
        pooled.close();

        // Purge runs while the connection is back in the pool, so the session holding the parked
        // statement is the one retired.
        ds.purge();
        try (Connection next = ds.getConnection()) {
            Assertions.assertEquals(0, cacheOf(next).getCacheSizePerConnection(),
                    "a fresh session must start with an empty statement cache");
            // The new session has nothing parked, so the insert is prepared on the driver and is a
            // different statement object.
            try (PreparedStatement fresh = next.prepareStatement(insert)) {
                Assertions.assertNotSame(physical, driverStatement(fresh),
                        "the statement of the retired session must not be reachable");
                Assertions.assertEquals(1, fresh.executeUpdate(),
                        "the statement must simply be prepared again on the new session");
            }
        }

        // One row from the old session and one from the new.
        Assertions.assertEquals(2, adminRowCount(table));
    }

    /** prepared and callable must be cached independently. */
    @Test
    void onlyTheStatementTypesTheConfigurationAsksForAreCached() throws Exception {
        // Callable caching is on and prepared caching is off, so the two kinds are counted apart
        // in the same cache.
        DataSource ds = cachedPool("prepared=false,callable=true,max=5", 1);
        ds.createPool();

        try (Connection pooled = ds.getConnection()) {
            StatementCache cache = cacheOf(pooled);

            PreparedStatement notCached = pooled.prepareStatement("SELECT 1");
            Statement physical = driverStatement(notCached);
            // With prepared=false this close does not park, so the count stays 0 and the next
            // prepare gets a new driver statement.
            notCached.close();
            Assertions.assertEquals(0, cache.getCacheSizePerConnection(),
                    "prepared statements must not be cached when prepared=false");
            try (PreparedStatement again = pooled.prepareStatement("SELECT 1")) {
                Assertions.assertNotSame(physical, driverStatement(again),
                        "so preparing again means a real prepare");
            }

            // JDBC call escape syntax, routed through prepareCall; execute must return true for a
            // result.
            CallableStatement cached = pooled.prepareCall("{call ROUND(2.5, 0)}");
            Statement physicalCallable = driverStatement(cached);
            Assertions.assertTrue(cached.execute(), "the procedure must run");
            cached.close();
            // The count reaches 1 from the callable alone, since the prepared statement earlier
            // was not parked.
            Assertions.assertEquals(1, cache.getCacheSizePerConnection(),
                    "callable statements must be cached when callable=true");

            // The same call text hits the parked callable and returns the same driver statement.
            try (CallableStatement again = pooled.prepareCall("{call ROUND(2.5, 0)}")) {
                Assertions.assertSame(physicalCallable, driverStatement(again),
                        "and the cached one must be handed out again");
            }
        }
    }
}
