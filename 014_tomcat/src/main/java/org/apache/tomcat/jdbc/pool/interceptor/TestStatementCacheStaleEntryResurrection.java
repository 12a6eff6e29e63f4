/*
 * Simulates a statement entry of a replaced session that gets back into the cache after the purge,
 * and checks that it is not reused. A statement is parked on a single-session pool, and its raw
 * map entry is copied out of the cache map. The test then reconnects the pooled connection,
 * expecting the old physical connection closed and the map emptied. It puts the copied entry back
 * and returns the connection. The next borrower sits on the new session with that stale entry
 * counted, and must get a newly prepared driver statement, see the old one closed and the entry
 * gone, and be able to cache its own statement.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Map;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PooledConnection;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * When a session is replaced, the statement cache is purged. An entry of the
 * old session that gets into the cache afterwards must not be handed to the
 * borrower of the new session.
 */
class TestStatementCacheStaleEntryResurrection extends JdbcPoolBaseTest {

    @Test
    void anInjectedStaleEntryOfAReplacedSessionIsNotHandedToTheNextBorrower() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties()
                .setJdbcInterceptors(StatementCache.class.getName() + "(prepared=true,max=5)");
        ds.getPoolProperties().setMaxActive(1);
        // Eviction runs are a minute apart, so the pool's background cleaner is not expected to
        // act during this short test.
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(60_000);
        String table = uniqueTable();
        ds.createPool();

        try (Connection admin = adminConnection(); Statement st = admin.createStatement()) {
            st.execute("CREATE TABLE " + table + " (v INT)");
        }

        String insert = "INSERT INTO " + table + " VALUES (?)";

        Connection first = ds.getConnection();
        // The physical connection is captured before the reconnect so its closed state can be
        // checked afterwards.
        Connection oldPhysical = first.unwrap(PooledConnection.class).getConnection();
        // Marker 21 lives on the old session only; a null marker later shows the borrower moved to
        // a new session.
        setSessionMarker(first, 21);
        PreparedStatement prepared = first.prepareStatement(insert);
        Statement oldDriverStatement = driverStatement(prepared);
        prepared.setInt(1, 1);
        Assertions.assertEquals(1, prepared.executeUpdate());
        prepared.close();

        // The raw map is kept so that the same instance can be read after the reconnect and
        // written to for the injection.
        Map cacheMap = cacheOf(first).getCache();
        Assertions.assertEquals(1, cacheOf(first).getCacheSizePerConnection(),
                "the statement must be waiting in the cache");
        // The map holds exactly one entry at this point, so the first one the iterator returns is
        // the statement just parked.
        Map.Entry poisoned = (Map.Entry) cacheMap.entrySet().iterator().next();
        Object poisonedKey = poisoned.getKey();
        Object poisonedEntry = poisoned.getValue();

        // The connection goes away: the reconnect closes the old physical
        // connection and purges the cache.
        first.unwrap(PooledConnection.class).reconnect();
        Assertions.assertTrue(oldPhysical.isClosed(), "the replaced session must be closed by the reconnect");
        Assertions.assertEquals(0, cacheMap.size(), "the disconnect purge must have cleared the cache");
        // Waits until the pool reports one session again, so the next borrow sees the settled
        // replacement.
        awaitSessions(1);

        // Put the entry of the old session back into the cache, as a late
        // close against the old physical connection would.
        cacheMap.put(poisonedKey, poisonedEntry);

        // Returning the connection hands the injected entry on with it; the next borrow is
        // expected to take it over.
        first.close();

        Connection second = ds.getConnection();
        try {
            Assertions.assertNull(sessionMarker(second), "the next borrower must sit on the new physical session");
            // A count of 1 here is the injected entry, since the new session has prepared nothing
            // yet.
            Assertions.assertEquals(1, cacheOf(second).getCacheSizePerConnection(),
                    "the poisoned entry is what the next borrower takes over");

            // This prepare meets the stale entry under the same key; the assertions expect it
            // discarded and a new driver statement used instead.
            PreparedStatement reused = second.prepareStatement(insert);
            Assertions.assertNotSame(oldDriverStatement, driverStatement(reused),
                    "the statement of the replaced session must not be served");
            Assertions.assertTrue(oldDriverStatement.isClosed(),
                    "the driver statement of the discarded entry must be closed");
            Assertions.assertEquals(0, cacheOf(second).getCacheSizePerConnection(),
                    "the discarded entry must be out of this connection's cache "
                            + "(the pool-wide counter lags the map by the injected re-add and is deliberately not asserted)");

            // Binding 2 and executing shows the new statement works on the replacement session.
            reused.setInt(1, 2);
            Assertions.assertEquals(1, reused.executeUpdate(),
                    "the next borrower must get a statement that works on its session");
            // Closing parks the new session's own statement, taking the count from 0 to 1.
            reused.close();
            Assertions.assertEquals(1, cacheOf(second).getCacheSizePerConnection(),
                    "the new session caches its own statement");
        } finally {
            second.close();
        }

        Assertions.assertEquals(2, adminRowCount(table), "both executes must have reached the database");
    }

    /**
     * Looks up the StatementCache interceptor attached to the given pooled connection.
     */
    private static StatementCache cacheOf(Connection pooled) {
        return interceptorOf(pooled, StatementCache.class);
    }
}
