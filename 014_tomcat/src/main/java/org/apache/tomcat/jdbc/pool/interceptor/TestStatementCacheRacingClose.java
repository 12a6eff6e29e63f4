/*
 * A StatementCache subclass that, once armed, reconnects its pooled connection inside
 * cacheStatement just before the parent decides whether to park, so the physical session is
 * replaced at the exact moment a closed statement is being parked. The test runs on one pooled
 * connection. It parks a statement on a marked session, arms the race, and closes a second
 * statement. It then checks four things: the cache refuses and closes the racing statement, the
 * next borrower sits on a fresh session, a new prepare is served rather than the stale driver
 * statement, and the new session can park again.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PooledConnection;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * A reconnect that replaces the physical session while {@code close()} is parking a statement
 * must not leave a statement of the replaced session in the cache.
 */
class TestStatementCacheRacingClose extends JdbcPoolBaseTest {

    /**
     * The reconnect runs on the closing thread ahead of super.cacheStatement, so the parent sees
     * the replaced session when it decides about the proxy.
     */
    public static class RacingCloseStatementCache extends StatementCache {

        /**
         * Armed by the test and consumed by the next cacheStatement call
         */
        private PooledConnection raceReconnectOnNextPark;

        void raceNextParkWithReconnect(PooledConnection pcon) {
            raceReconnectOnNextPark = pcon;
        }

        @Override
        public boolean cacheStatement(CachedStatement proxy) {
            // The arm is read and cleared before the reconnect, so only the next park races and a
            // failed reconnect does not leave it armed.
            PooledConnection raced = raceReconnectOnNextPark;
            if (raced != null) {
                raceReconnectOnNextPark = null;
                try {
                    // replace the physical session right at the park
                    raced.reconnect();
                } catch (SQLException x) {
                    // cacheStatement declares no SQLException, so a failed reconnect surfaces
                    // unchecked through the statement's close.
                    throw new IllegalStateException("the racing reconnect failed", x);
                }
            }
            // The same proxy is passed on, although the session it was prepared on has just been
            // replaced.
            return super.cacheStatement(proxy);
        }
    }

    @Test
    void aStatementClosedWhileTheSessionIsReplacedIsNotParkedInTheNewSessionsCache() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors(
                RacingCloseStatementCache.class.getName() + "(prepared=true,max=5)");
        // one physical connection only: every borrow below is served by the same pooled connection
        ds.getPoolProperties().setMaxActive(1);
        // A minute between eviction runs keeps the background sweeper out of this short test.
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(60_000);

        // Two tables give the two SQL strings distinct cache keys and separate row counts.
        String oldTable = uniqueTable();
        String racingTable = uniqueTable();
        ds.createPool();
        try (Connection admin = adminConnection(); Statement st = admin.createStatement()) {
            st.execute("CREATE TABLE " + oldTable + " (v INT)");
            st.execute("CREATE TABLE " + racingTable + " (v INT)");
        }
        String parkedSql = "INSERT INTO " + oldTable + " VALUES (?)";
        String racingSql = "INSERT INTO " + racingTable + " VALUES (?)";

        Connection first = ds.getConnection();
        PooledConnection pcon = first.unwrap(PooledConnection.class);
        RacingCloseStatementCache cache = interceptorOf(first, RacingCloseStatementCache.class);
        // A session marker lets the later null check tell a new physical session from the old one.
        setSessionMarker(first, 31);

        // park a statement of the old session
        PreparedStatement parked = first.prepareStatement(parkedSql);
        parked.setInt(1, 1);
        Assertions.assertEquals(1, parked.executeUpdate());
        // With prepared=true the close parks the statement instead of closing it.
        parked.close();

        Assertions.assertEquals(1, cache.getCacheSizePerConnection(),
                "the statement must be waiting in the cache");
        // Captured before the race so the test can later prove the reconnect closed it.
        Connection oldPhysical = pcon.getConnection();

        // prepare and run the statement whose close races the reconnect
        PreparedStatement racing = first.prepareStatement(racingSql);
        Statement racingDriverStatement = driverStatement(racing);
        racing.setInt(1, 2);
        Assertions.assertEquals(1, racing.executeUpdate());

        // the reconnect fires at the park of the racing statement and replaces the physical session under it
        cache.raceNextParkWithReconnect(pcon);
        racing.close();
        Assertions.assertTrue(oldPhysical.isClosed(), "the racing reconnect must have replaced the physical session");
        awaitSessions(1);

        // Zero means the old parked statement is gone and the racing one was not parked
        // afterwards.
        Assertions.assertEquals(0, cache.getCacheSizePerConnection(),
                "cacheStatement must refuse the closed statement of the replaced session "
                        + "(pre-fix it parked it here, after the purge had already run)");
        Assertions.assertTrue(racingDriverStatement.isClosed(),
                "the refused statement must have been closed by its close");

        // With maxActive 1, the next borrow is served by this same pooled connection.
        first.close();

        // the next borrower
        Connection second = ds.getConnection();
        try {
            Assertions.assertNull(sessionMarker(second),
                    "the next borrower must sit on the new physical session");
            PreparedStatement reused = second.prepareStatement(racingSql);
            Assertions.assertNotSame(racingDriverStatement, driverStatement(reused),
                    "the statement of the replaced session must not be served");
            reused.setInt(1, 3);
            Assertions.assertEquals(1, reused.executeUpdate(),
                    "the next borrower must get a statement that works on its session");
            reused.close();
            Assertions.assertEquals(1, cache.getCacheSizePerConnection(),
                    "the new session must be able to park its own statement");
        } finally {
            second.close();
        }

        // One row from the parked insert, and two rows in the racing table from values 2 and 3.
        Assertions.assertEquals(1, adminRowCount(oldTable),
                "the parked statement's execute must have reached the database");
        Assertions.assertEquals(2, adminRowCount(racingTable),
                "both executes of the racing SQL must have reached the database");
    }
}
