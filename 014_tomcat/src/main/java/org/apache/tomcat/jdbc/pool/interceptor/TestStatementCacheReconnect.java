/*
 * Three tests put the StatementCache behind an interceptor that throws and ahead of a recorder
 * that notes the cache map size on disconnect. Each test forces a maxAge reconnect at a different
 * point: on return, on borrow, or in an explicit testAllIdle. Each parks one prepared statement on
 * a marked session and triggers the reconnect. It then expects the recorder to have seen an empty
 * map, which shows the disconnect walk got past the thrower after the cache had purged. The shared
 * helper then checks that the next borrower is on a new session with an empty cache and a fresh
 * prepare, and that it can cache again. The static recorder field is shared across tests, so each
 * test clears it first.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Map;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.JdbcInterceptor;
import org.apache.tomcat.jdbc.pool.PooledConnection;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * A throwing interceptor ahead of the StatementCache must not keep the cache from purging the
 * statements of a replaced session, whether the reconnect happens on return, on borrow or in the
 * idle sweep.
 */
class TestStatementCacheReconnect extends JdbcPoolBaseTest {

    /**
     * Records the size of the statement cache map when the disconnect event reaches this
     * interceptor.
     */
    public static class CacheAtDisconnectInterceptor extends JdbcInterceptor {

        /**
         * The field is static because the pool creates the interceptor instances itself. It is
         * volatile because a disconnect may be recorded on a pool thread. Null means no disconnect
         * has reached it since the last reset.
         */
        static volatile Integer cacheSizeAtDisconnect;

        /**
         * Nothing to reset per connection, since the only state is the static record.
         */
        @Override
        public void reset(ConnectionPool parent, PooledConnection con) {
        }

        @Override
        public void disconnected(ConnectionPool parent, PooledConnection con, boolean finalizing) {
            // The recorder is placed after the cache, so it reads the map after the cache has
            // handled the same disconnect.
            Object cache = con.getAttributes().get(StatementCache.STATEMENT_CACHE_ATTR);
            // A missing map counts as zero, so both an absent and an emptied cache satisfy the
            // later assertion of 0.
            cacheSizeAtDisconnect = cache == null ? 0 : ((Map<?, ?>) cache).size();
        }
    }

    /**
     * boom -> cache -> disconnect recorder.
     */
    private DataSource cachePoolBehindThrower(int maxActive, long maxAgeMillis) {
        var ds = newDataSource();
        // The order is thrower, then cache, then recorder. The recorder only gets the event if the
        // walk continues past the throwing first link.
        ds.getPoolProperties().setJdbcInterceptors(BoomInterceptor.class.getName() + ";"
                + StatementCache.class.getName() + "(prepared=true,max=5);"
                + CacheAtDisconnectInterceptor.class.getName());
        ds.getPoolProperties().setMaxActive(maxActive);
        // Each test relies on maxAge to expire the session and turn the next return, borrow or
        // idle check into a reconnect.
        ds.getPoolProperties().setMaxAge(maxAgeMillis);
        // No eviction interval is set, so the tests themselves drive the reconnect through return,
        // borrow or an explicit testAllIdle.
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(0);
        return ds;
    }

    private static StatementCache cacheOf(Connection pooled) {
        return interceptorOf(pooled, StatementCache.class);
    }

    /**
     * After a reconnect the next borrower must sit on the new session with an empty cache, get a
     * fresh prepare, and the cache must be able to build up on that session.
     */
    private void assertCacheDoesNotCrossSessions(Connection second, Connection oldPhysical,
            Statement oldStatement, String insert, int expectedInserts) throws Exception {
        // A null marker means the borrower is on a different physical session from the one marked
        // before the reconnect.
        Assertions.assertNull(sessionMarker(second), "the next borrower must sit on a new physical session");
        Assertions.assertEquals(0, cacheOf(second).getCacheSizePerConnection(),
                "the cache must not carry a statement across a replaced session");
        // The physical connection was captured before the reconnect, so its closed state proves it
        // was replaced.
        Assertions.assertTrue(oldPhysical.isClosed(), "the replaced physical session must be closed by the reconnect");
        Assertions.assertTrue(oldStatement.isClosed(), "the purge must close the statement of the replaced session");
        awaitSessions(1);

        PreparedStatement fresh = second.prepareStatement(insert);
        // Identity against the old driver statement shows the cache served a new prepare and not
        // the purged statement.
        Assertions.assertNotSame(oldStatement, driverStatement(fresh),
                "the next borrower must get a fresh prepare, not the statement of the dead session");
        // The inserted value is the caller's expected row number, which keeps the later row count
        // consistent.
        fresh.setInt(1, expectedInserts);
        Assertions.assertEquals(1, fresh.executeUpdate());
        fresh.close();
        // One entry after the close shows the cache still parks statements on the new session.
        Assertions.assertEquals(1, cacheOf(second).getCacheSizePerConnection(),
                "the new session must be able to cache its own statement");
    }

    /**
     * The reconnect happens when the connection is returned.
     */
    @Test
    void aThrowingInterceptorAheadOfTheCacheDoesNotSurviveTheReturnTimeReconnect() throws Exception {
        // The record is cleared before the pool exists, since a previous test may have left a
        // value.
        CacheAtDisconnectInterceptor.cacheSizeAtDisconnect = null;
        // A one-millisecond maxAge expires the connection almost at once.
        var ds = cachePoolBehindThrower(1, 1);
        String table = uniqueTable();
        ds.createPool();
        try (Connection admin = adminConnection(); Statement st = admin.createStatement()) {
            st.execute("CREATE TABLE " + table + " (v INT)");
        }
        String insert = "INSERT INTO " + table + " VALUES (?)";

        Connection first = ds.getConnection();
        // The physical connection is captured now, before any reconnect can replace it.
        Connection oldPhysical = first.unwrap(PooledConnection.class).getConnection();
        setSessionMarker(first, 11);
        PreparedStatement prepared = first.prepareStatement(insert);
        Statement oldStatement = driverStatement(prepared);
        prepared.setInt(1, 1);
        Assertions.assertEquals(1, prepared.executeUpdate());
        prepared.close();
        // One entry shows the statement was parked, so the reconnect has something to purge.
        Assertions.assertEquals(1, cacheOf(first).getCacheSizePerConnection(), "the statement must be waiting in the cache");

        // let the one-millisecond maxAge pass so that the close reconnects
        sleep(50);
        // the borrow may already have reconnected the expired idle connection, so clear its record
        CacheAtDisconnectInterceptor.cacheSizeAtDisconnect = null;
        // Returning the expired connection is what triggers the reconnect in this test.
        first.close();

        // the throwing link must not keep the disconnect walk from reaching the purged cache
        Assertions.assertEquals(Integer.valueOf(0), CacheAtDisconnectInterceptor.cacheSizeAtDisconnect,
                "the disconnect walk must carry on past the throwing link and reach the cache "
                        + "with the purge already done");

        Connection second = ds.getConnection();
        try {
            assertCacheDoesNotCrossSessions(second, oldPhysical, oldStatement, insert, 2);
        } finally {
            second.close();
        }
        // Two rows: one from the old session and one from the new.
        Assertions.assertEquals(2, adminRowCount(table), "both executes must have reached the database");
    }

    /**
     * The reconnect happens when the expired connection is borrowed.
     */
    @Test
    void aThrowingInterceptorAheadOfTheCacheDoesNotSurviveTheBorrowTimeReconnect() throws Exception {
        CacheAtDisconnectInterceptor.cacheSizeAtDisconnect = null;
        // 300 ms is long enough that the connection stays valid while the statement is parked and
        // returned.
        long maxAge = 300;
        var ds = cachePoolBehindThrower(1, maxAge);
        String table = uniqueTable();
        ds.createPool();
        try (Connection admin = adminConnection(); Statement st = admin.createStatement()) {
            st.execute("CREATE TABLE " + table + " (v INT)");
        }
        String insert = "INSERT INTO " + table + " VALUES (?)";

        Connection first = ds.getConnection();
        Connection oldPhysical = first.unwrap(PooledConnection.class).getConnection();
        setSessionMarker(first, 12);
        PreparedStatement prepared = first.prepareStatement(insert);
        Statement oldStatement = driverStatement(prepared);
        prepared.setInt(1, 1);
        Assertions.assertEquals(1, prepared.executeUpdate());
        prepared.close();
        Assertions.assertEquals(1, cacheOf(first).getCacheSizePerConnection(), "the statement must be waiting in the cache");
        first.close();

        // The baseline lets the assertion attribute exactly one reconnect to the borrow below.
        long reconnections = ds.getPool().getReconnectedCount();
        // maxAge passes while the connection is idle, so the next borrow reconnects it
        sleep(2 * maxAge);
        Connection second = ds.getConnection();
        try {
            // One more reconnect than the baseline shows the borrow, not the earlier return,
            // replaced the session.
            Assertions.assertEquals(reconnections + 1, ds.getPool().getReconnectedCount(),
                    "the borrow must be what reconnected the expired session");
            Assertions.assertEquals(Integer.valueOf(0), CacheAtDisconnectInterceptor.cacheSizeAtDisconnect,
                    "the disconnect walk of the borrow-time reconnect must reach the cache "
                            + "with the purge already done");
            assertCacheDoesNotCrossSessions(second, oldPhysical, oldStatement, insert, 2);
        } finally {
            second.close();
        }
        Assertions.assertEquals(2, adminRowCount(table), "both executes must have reached the database");
    }

    /**
     * The reconnect happens in testAllIdle.
     */
    @Test
    void aThrowingInterceptorAheadOfTheCacheDoesNotSurviveTheSweeperReconnect() throws Exception {
        CacheAtDisconnectInterceptor.cacheSizeAtDisconnect = null;
        long maxAge = 300;
        var ds = cachePoolBehindThrower(1, maxAge);
        String table = uniqueTable();
        ds.createPool();
        try (Connection admin = adminConnection(); Statement st = admin.createStatement()) {
            st.execute("CREATE TABLE " + table + " (v INT)");
        }
        String insert = "INSERT INTO " + table + " VALUES (?)";

        Connection first = ds.getConnection();
        Connection oldPhysical = first.unwrap(PooledConnection.class).getConnection();
        setSessionMarker(first, 13);
        PreparedStatement prepared = first.prepareStatement(insert);
        Statement oldStatement = driverStatement(prepared);
        prepared.setInt(1, 1);
        Assertions.assertEquals(1, prepared.executeUpdate());
        prepared.close();
        Assertions.assertEquals(1, cacheOf(first).getCacheSizePerConnection(), "the statement must be waiting in the cache");
        first.close();

        // The baseline lets the check after testAllIdle count exactly one reconnect.
        long reconnections = ds.getPool().getReconnectedCount();
        sleep(2 * maxAge);
        // The idle check is run explicitly, so the reconnect happens outside any borrow or return.
        ds.getPool().testAllIdle();
        Assertions.assertEquals(reconnections + 1, ds.getPool().getReconnectedCount(),
                "testAllIdle must have reconnected the expired session");

        // The recorder ran during testAllIdle, before any new borrow could reach the cache.
        Assertions.assertEquals(Integer.valueOf(0), CacheAtDisconnectInterceptor.cacheSizeAtDisconnect,
                "the disconnect walk of the sweeper reconnect must reach the cache with the purge already done");

        Connection second = ds.getConnection();
        try {
            assertCacheDoesNotCrossSessions(second, oldPhysical, oldStatement, insert, 2);
        } finally {
            second.close();
        }
        // Two rows confirm the executes on the old and the new session both reached the database.
        Assertions.assertEquals(2, adminRowCount(table), "both executes must have reached the database");
    }
}
