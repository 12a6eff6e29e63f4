/*
 * Tests that a StatementCache keeps parking closed prepared statements and serving them again,
 * both when a StatementDecoratorInterceptor is configured after it (and so sits beneath it in the
 * chain) and when it is configured before it. Each test builds a pool with maxActive 1 and stamps
 * the borrowed session with a marker. It then prepares, runs and closes an insert, borrows again
 * and compares the driver-level statement by identity. The third test swaps in the racing cache
 * from TestStatementCacheRacingClose, which replaces the physical connection during the park; the
 * statement must then be closed rather than cached. Every test ends by counting the inserted rows
 * through a separate admin connection.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PooledConnection;
import org.junit.jupiter.api.Test;

/**
 * Checks that {@link org.apache.tomcat.jdbc.pool.interceptor.StatementCache} keeps caching whether a wrapping
 * {@link StatementDecoratorInterceptor} is listed before or after it in the interceptor chain. Reuse is
 * observed as the very same driver-level statement coming back on the very same physical session.
 */
class TestStatementCacheInterceptorOrder extends JdbcPoolBaseTest {

    /**
     * prepared=true with max=5 leaves room well above the single statement each test parks, so the
     * limit never decides an outcome here.
     */
    private static final String CACHE_CONFIG =
        StatementCache.class.getName() + "(prepared=true,max=5)";

    /** A single wrapping interceptor. */
    private static final String WRAPPER_CONFIG = StatementDecoratorInterceptor.class.getName();

    /** The wrapper listed before the cache. */
    private static final String WRAPPER_BEFORE_CACHE = WRAPPER_CONFIG + ";" + CACHE_CONFIG;

    /**
     * Looks the StatementCache up in the pooled connection's interceptor chain through the base
     * test's interceptorOf.
     */
    private static StatementCache cacheOf(Connection pooled) {
        return interceptorOf(pooled, StatementCache.class);
    }

    /**
     * A wrapper listed after the cache sits beneath it in the chain. The cache must still park the statement,
     * hand the same physical statement to the next borrower, and report the pooled handle as the statement's
     * connection.
     */
    @Test
    void aWrappingInterceptorListedAfterTheCacheDoesNotStopTheCaching() throws Exception {
        DataSource ds = newDataSource();
        // Cache first, wrapper second; the assertion below confirms that this order places the
        // wrapper as the cache's next interceptor.
        ds.getPoolProperties().setJdbcInterceptors(CACHE_CONFIG + ";" + WRAPPER_CONFIG);
        // With one active connection, the second getConnection must hand back the same pooled
        // connection, which is what lets the marker checks prove session reuse.
        ds.getPoolProperties().setMaxActive(1);
        String table = uniqueTable();
        ds.createPool();
        // The table is created through an admin connection outside the pool, so the pooled
        // connection only ever runs the insert.
        try (Connection admin = adminConnection();
             Statement st = admin.createStatement()) {
            st.execute("CREATE TABLE " + table + " (v INT)");
        }
        String insert = "INSERT INTO " + table + " VALUES (?)";

        Connection first = ds.getConnection();
        StatementCache cache = cacheOf(first);
        assertTrue(cache.getNext() instanceof StatementDecoratorInterceptor,
            "an interceptor listed after the cache must sit beneath it in the chain");

        // The marker 41 lives on the physical session; reading it back after the next borrow shows
        // whether that session was reused.
        setSessionMarker(first, 41);
        PreparedStatement prepared = first.prepareStatement(insert);
        // Captures the statement beneath every wrapper; later identity checks compare against this
        // object, not against proxies.
        Statement physical = driverStatement(prepared);
        prepared.setInt(1, 1);
        assertEquals(1, prepared.executeUpdate());
        // Closing through the proxy is what lets the cache park the statement instead of closing
        // it for real.
        prepared.close();
        assertEquals(1, cache.getCacheSizePerConnection(),
            "a wrapper beneath the cache must not stop the statement from being parked "
            + "(pre-fix the park was refused and the cache stayed empty)");
        assertFalse(physical.isClosed(), "the parked statement must stay open - that is what saves the prepare");

        // Returning the connection to the pool must leave the parked entry in place for the next
        // borrower.
        first.close();

        Connection second = ds.getConnection();
        try {
            assertEquals(Integer.valueOf(41), sessionMarker(second), "the same physical session must have been reused");
            assertEquals(1, cacheOf(second).getCacheSizePerConnection(), "the cache must survive the return to the pool");

            PreparedStatement reused = second.prepareStatement(insert);
            assertSame(physical, driverStatement(reused),
                "the next borrower must get the same physical statement, not a second prepare on the session");
            // The statement handed out on reuse must report the borrower's pooled handle as its
            // connection, not a wrapper's handle.
            assertSame(second, reused.getConnection(),
                "the wrapper's own handle must not leak out as the statement's connection on reuse");
            reused.setInt(1, 2);
            assertEquals(1, reused.executeUpdate());
            reused.close();
            assertEquals(1, cacheOf(second).getCacheSizePerConnection(),
                "the statement must go back into the cache when closed again");
        } finally {
            second.close();
        }
        // Two rows are expected, one insert from each borrow, proving the reused statement
        // actually executed.
        assertEquals(2, adminRowCount(table), "both executes must have reached the database");
    }

    /**
     * A wrapper listed before the cache does not sit beneath it and must not keep the statement out of the
     * cache: the statement is parked and served again to the next borrower.
     */
    @Test
    void aWrappingInterceptorListedBeforeTheCacheKeepsWorkingAsBefore() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors(WRAPPER_BEFORE_CACHE);
        ds.getPoolProperties().setMaxActive(1);
        String table = uniqueTable();
        ds.createPool();
        try (Connection admin = adminConnection();
             Statement st = admin.createStatement()) {
            st.execute("CREATE TABLE " + table + " (v INT)");
        }
        String insert = "INSERT INTO " + table + " VALUES (?)";

        Connection first = ds.getConnection();
        StatementCache cache = cacheOf(first);
        // Listed before the cache, the wrapper is not the cache's next interceptor.
        assertFalse(cache.getNext() instanceof StatementDecoratorInterceptor,
            "an interceptor listed before the cache must not sit beneath it");

        // A marker different from the first test's keeps the reuse check specific to this pool.
        setSessionMarker(first, 42);
        PreparedStatement prepared = first.prepareStatement(insert);
        Statement physical = driverStatement(prepared);
        prepared.setInt(1, 1);
        assertEquals(1, prepared.executeUpdate());
        prepared.close();
        assertEquals(1, cache.getCacheSizePerConnection(),
            "the wrapper above the cache must not keep the statement out of the cache");
        assertFalse(physical.isClosed(), "the parked statement must stay open");

        first.close();

        Connection second = ds.getConnection();
        try {
            assertEquals(Integer.valueOf(42), sessionMarker(second), "the same physical session must have been reused");
            PreparedStatement reused = second.prepareStatement(insert);
            assertSame(physical, driverStatement(reused),
                "the next borrower must get the same physical statement");
            reused.setInt(1, 2);
            assertEquals(1, reused.executeUpdate());
            reused.close();
            assertEquals(1, cacheOf(second).getCacheSizePerConnection(),
                "the statement must go back into the cache when closed again");
        } finally {
            second.close();
        }
        assertEquals(2, adminRowCount(table), "both executes must have reached the database");
    }

    /**
     * With a wrapper beneath the cache, a statement closed while its physical session is being replaced must
     * be closed rather than parked, and must not be served to the next borrower. The new session must still
     * be able to park its own statement.
     */
    @Test
    void aStatementClosedWhileTheSessionIsReplacedIsStillNotParkedWithAWrapperBelow() throws Exception {
        DataSource ds = newDataSource();
        // The racing subclass from TestStatementCacheRacingClose is armed below to reconnect the
        // pooled connection during its next park.
        String racingCache = TestStatementCacheRacingClose.RacingCloseStatementCache.class.getName();
        ds.getPoolProperties().setJdbcInterceptors(racingCache + "(prepared=true,max=5);" + WRAPPER_CONFIG);
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(60000);
        String racingTable = uniqueTable();
        ds.createPool();
        try (Connection admin = adminConnection();
             Statement st = admin.createStatement()) {
            st.execute("CREATE TABLE " + racingTable + " (v INT)");
        }
        String racingSql = "INSERT INTO " + racingTable + " VALUES (?)";

        Connection first = ds.getConnection();
        PooledConnection pcon = first.unwrap(PooledConnection.class);
        TestStatementCacheRacingClose.RacingCloseStatementCache cache =
            interceptorOf(first, TestStatementCacheRacingClose.RacingCloseStatementCache.class);
        setSessionMarker(first, 43);

        // Kept so the test can later confirm this physical connection was closed by the race.
        java.sql.Connection oldPhysical = pcon.getConnection();

        PreparedStatement racing = first.prepareStatement(racingSql);
        Statement racingDriverStatement = driverStatement(racing);
        racing.setInt(1, 2);
        assertEquals(1, racing.executeUpdate());

        // Arming must come before close, since the close is what triggers the park that races with
        // the reconnect.
        cache.raceNextParkWithReconnect(pcon);
        racing.close();

        assertTrue(oldPhysical.isClosed(), "the racing reconnect must have replaced the physical session");
        awaitSessions(1);
        // Zero entries means the statement tied to the replaced session was refused by the cache
        // rather than parked.
        assertEquals(0, cache.getCacheSizePerConnection(),
            "the statement of the replaced session must not be parked through the intercepted connection answer");
        assertTrue(racingDriverStatement.isClosed(), "the refused statement must have been closed by its close");

        first.close();

        Connection second = ds.getConnection();
        try {
            // A null marker shows this borrow sits on the new physical session, because the marker
            // was set only on the old one.
            assertEquals(null, sessionMarker(second), "the next borrower must sit on the new physical session");
            PreparedStatement fresh = second.prepareStatement(racingSql);
            assertNotSame(racingDriverStatement, driverStatement(fresh),
                "the statement of the replaced session must not be served");
            fresh.setInt(1, 3);
            assertEquals(1, fresh.executeUpdate(), "the next borrower must get a statement that works on its session");
            fresh.close();
            // The count of one is this new session's own statement, so the refusal above did not
            // disable caching.
            assertEquals(1, cache.getCacheSizePerConnection(),
                "the new session must be able to park its own statement");
        } finally {
            second.close();
        }
        // Two rows: value 2 from the racing insert and value 3 from the fresh one.
        assertEquals(2, adminRowCount(racingTable), "both executes of the racing SQL must have reached the database");
    }
}
