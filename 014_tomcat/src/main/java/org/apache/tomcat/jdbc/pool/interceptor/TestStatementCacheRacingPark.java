package org.apache.tomcat.jdbc.pool.interceptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PooledConnection;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Two handles of one key parked concurrently, through real PooledConnections: exactly one
 * statement may be parked and counted, and the loser of the park must have its statement closed.
 *
 * <p>
 * The map given to the connection under test holds the two racing closes at the key check until
 * both have reached it, so both pass the check before either one inserts.
 * </p>
 */
class TestStatementCacheRacingPark extends JdbcPoolBaseTest {

    /**
     * Makes the first two calls at the check and the first two at the insert wait for each other;
     * later calls pass straight through.
     */
    static final class ParkRendezvousMap extends ConcurrentHashMap<Object, Object> {
        private static final long serialVersionUID = 1L;

        /**
         * Both barriers have two parties. Each counter lets exactly two calls wait at its barrier,
         * so a third call cannot block for the full timeout.
         */
        private final CyclicBarrier bothAtTheCheck = new CyclicBarrier(2);
        private final AtomicInteger checksToMeet = new AtomicInteger(2);
        private final CyclicBarrier bothAtTheInsert = new CyclicBarrier(2);
        private final AtomicInteger insertsToMeet = new AtomicInteger(2);

        private void meet(CyclicBarrier barrier, AtomicInteger toMeet) {
            // getAndDecrement returns 2 and then 1 for the first two calls, which wait. From the
            // third call on it returns 0 or less and the call goes straight through.
            if (toMeet.getAndDecrement() <= 0) {
                // the two racing parks are done: later calls are plain ConcurrentHashMap calls
                return;
            }
            try {
                // The wait is bounded, so a close that never reaches the map ends in an
                // IllegalStateException, which lands in failed[], instead of hanging the test.
                barrier.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interrupt into an unchecked
                // failure.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted at the park rendezvous", e);
            } catch (BrokenBarrierException | TimeoutException e) {
                throw new IllegalStateException("the second racing close never reached the park point", e);
            }
        }

        @Override
        public boolean containsKey(Object key) {
            // both sides read the occupant before either one goes on to act on it
            meet(bothAtTheCheck, checksToMeet);
            boolean present = super.containsKey(key);
            // Both threads wait here after reading the key, so both have seen it absent before
            // either one can go on to put.
            meet(bothAtTheInsert, insertsToMeet);
            return present;
        }

        @Override
        public Object putIfAbsent(Object key, Object value) {
            // an atomic park meets its partner at the check as well
            meet(bothAtTheCheck, checksToMeet);
            return super.putIfAbsent(key, value);
        }

        @Override
        public Object put(Object key, Object value) {
            // both sides meet here before either writes
            meet(bothAtTheInsert, insertsToMeet);
            return super.put(key, value);
        }
    }

    @Test
    void twoConcurrentParksOfOneKeyParkOneStatementAndCountOne() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors(StatementCache.class.getName() + "(prepared=true,max=5)");
        // one physical connection shared by both threads, so that their two parks dispute one key of one map
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(60_000);

        String table = uniqueTable();
        ds.createPool();
        try (Connection admin = adminConnection(); Statement st = admin.createStatement()) {
            st.execute("CREATE TABLE " + table + " (v INT)");
        }
        String sql = "INSERT INTO " + table + " VALUES (?)";

        Connection shared = ds.getConnection();
        try {
            StatementCache cache = interceptorOf(shared, StatementCache.class);
            PooledConnection pcon = shared.unwrap(PooledConnection.class);
            // the handles prepared below park in this map
            ParkRendezvousMap parkPoint = new ParkRendezvousMap();
            // The map is empty, which is why both the map and the cache count start at zero below.
            pcon.getAttributes().put(StatementCache.STATEMENT_CACHE_ATTR, parkPoint);

            PreparedStatement closingA = shared.prepareStatement(sql);
            Statement driverA = driverStatement(closingA);
            PreparedStatement closingB = shared.prepareStatement(sql);
            Statement driverB = driverStatement(closingB);
            // Both handles are prepared while nothing is parked, so the second prepare cannot be
            // served from the cache and each close holds its own driver statement.
            Assertions.assertNotSame(driverA, driverB, "the second handle must be a real second prepare");
            Assertions.assertEquals(0, cache.getCacheSize(), "nothing parked before the race");

            // Each thread writes only its own slot, and join makes those writes visible to the
            // assertions.
            Throwable[] failed = new Throwable[2];
            Thread threadA = new Thread(() -> {
                try {
                    closingA.close();
                } catch (Throwable t) {
                    failed[0] = t;
                }
            }, "racing-park-A");
            Thread threadB = new Thread(() -> {
                try {
                    closingB.close();
                } catch (Throwable t) {
                    failed[1] = t;
                }
            }, "racing-park-B");

            threadA.start();
            threadB.start();
            // Join waits as long as the barrier does, so a stuck rendezvous fails the isAlive
            // check instead of hanging the run.
            threadA.join(AWAIT_TIMEOUT_MS);
            threadB.join(AWAIT_TIMEOUT_MS);
            Assertions.assertFalse(threadA.isAlive() || threadB.isAlive(), "the racing closes must have finished");
            Assertions.assertNull(failed[0], "close A must not fail: " + failed[0]);
            Assertions.assertNull(failed[1], "close B must not fail: " + failed[1]);

            // Everything is read once, before any assertion, so every failure message reports the
            // same snapshot.
            int mapSize = parkPoint.size();
            int perConnection = cache.getCacheSizePerConnection();
            int poolCount = cache.getCacheSize();
            boolean aClosed = driverA.isClosed();
            boolean bClosed = driverB.isClosed();
            String observed = "observed: map entries=" + mapSize
                    + ", pool-wide count=" + poolCount
                    + ", per-connection count=" + perConnection
                    + ", close A left it " + (aClosed ? "closed" : "OPEN")
                    + ", close B left it " + (bClosed ? "closed" : "OPEN");

            Assertions.assertEquals(1, mapSize,
                    "exactly one statement may sit in the cache after two racing parks of one key; " + observed);
            Assertions.assertEquals(1, perConnection,
                    "the parked count of this connection must be one; " + observed);
            Assertions.assertEquals(1, poolCount,
                    "the pool-wide counter must count exactly what is parked (pre-fix: an overwritten park"
                            + " was counted too, permanently shrinking the max budget); " + observed);
            Assertions.assertNotEquals(aClosed, bClosed,
                    "exactly one of the two racing statements may stay open: the winner of the park, not the loser"
                            + " (pre-fix both stayed open and the loser leaked); " + observed);

            Statement winner = aClosed ? driverB : driverA;
            Statement loser = aClosed ? driverA : driverB;
            Assertions.assertTrue(loser.isClosed(),
                    "the close that lost the race must have closed its statement");
            Assertions.assertFalse(winner.isClosed(),
                    "the parked statement must stay open - that is what saves the prepare");

            // the statement that stayed open is the one the cache holds, and the next prepare of the SQL
            // is served from it
            StatementCache.CachedStatement parked =
                    (StatementCache.CachedStatement) parkPoint.values().iterator().next();
            Assertions.assertSame(winner, parked.getDelegate(),
                    "the map must hold the very statement the winning close parked");
            PreparedStatement reused = shared.prepareStatement(sql);
            Assertions.assertSame(winner, driverStatement(reused),
                    "the next prepare of the SQL must be served by the parked statement");
            reused.close();
            // Parking the reused winner again must neither add an entry nor count it twice.
            Assertions.assertEquals(1, cache.getCacheSizePerConnection());
            Assertions.assertEquals(1, cache.getCacheSize(), "the counter must still equal the parked count");
        } finally {
            shared.close();
        }
    }
}
