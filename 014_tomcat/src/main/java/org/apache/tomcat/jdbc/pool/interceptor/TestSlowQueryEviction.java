/*
 * Tests keep SlowQueryReport's per-pool query statistics bounded. Some call removeOldest directly
 * on hand-built maps to check that it trims a map to maxQueries by evicting the least recently
 * invoked entries, and that it returns without error when its own removals make the map grow.
 * Others configure the interceptor on a pool with a maxQueries parameter and read the map back by
 * pool name through getPoolStats. Those cover 48 concurrent collectors, prepare-only churn and the
 * time that prepare records.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class TestSlowQueryEviction extends JdbcPoolBaseTest {

    /**
     * A map that inserts a fresh entry on every removal, up to a limit, so
     * that an eviction sees the map grow while it runs.
     */
    private static final class GrowingMap extends ConcurrentHashMap<String, SlowQueryReport.QueryStats> {
        private static final long serialVersionUID = 1L;
        /**
         * Counts every remove call, including those past the limit, so each insert gets a new
         * number and only the first limit calls insert.
         */
        private final AtomicInteger inserts = new AtomicInteger();
        private final int limit;

        GrowingMap(int inserts) {
            this.limit = inserts;
        }

        @Override
        public SlowQueryReport.QueryStats remove(Object key) {
            // The real removal runs first; the replacement is added through put, not remove, so
            // the override never recurses.
            SlowQueryReport.QueryStats removed = super.remove(key);
            int inserted = inserts.getAndIncrement();
            if (inserted < limit) {
                // Names raced-0, raced-1 and so on never match each other or any sql-N key, so
                // every insert adds a new entry.
                String sql = "raced-" + inserted;
                SlowQueryReport.QueryStats stats = new SlowQueryReport.QueryStats(sql);
                // Times from 10000 up are newer than the initial 1000 to 1004, so
                // least-recent-first eviction reaches the initial entries before the inserted
                // ones.
                stats.add(1, 10000 + inserted);
                put(sql, stats);
            }
            return removed;
        }
    }

    @Test
    void evictionGivesUpOnceItsSnapshotIsWorkedThrough() {
        SlowQueryReport report = new SlowQueryReport();
        // Each removal of a present key adds one entry back, so the map holds five entries after
        // each of the first ten removals and cannot get down to four that way.
        report.setMaxQueries(4);

        // Five entries against a maximum of four; every removal adds a
        // fresh entry, up to ten of them
        GrowingMap stats = new GrowingMap(10);
        for (int i = 0; i < 5; i++) {
            SlowQueryReport.QueryStats entry = new SlowQueryReport.QueryStats("sql-" + i);
            entry.add(1, 1000 + i);
            stats.put("sql-" + i, entry);
        }

        // The cast picks the Executable overload of assertDoesNotThrow for the lambda.
        Assertions.assertDoesNotThrow((Executable) () -> report.removeOldest(stats),
                "an eviction that cannot catch up must not fail the caller");

        // At most the five initial entries plus the ten insertions
        Assertions.assertTrue(stats.size() <= 15, "the map must stay bounded, was " + stats.size());
    }

    @Test
    void evictionRemovesTheLeastRecentlyInvokedQueries() {
        SlowQueryReport report = new SlowQueryReport();
        // Three entries against a maximum of two, so exactly one must go.
        report.setMaxQueries(2);

        ConcurrentHashMap<String, SlowQueryReport.QueryStats> stats = new ConcurrentHashMap<>();
        SlowQueryReport.QueryStats oldStats = new SlowQueryReport.QueryStats("old");
        oldStats.add(1, 1000);
        SlowQueryReport.QueryStats recentStats = new SlowQueryReport.QueryStats("recent");
        recentStats.add(1, 2000);
        SlowQueryReport.QueryStats neverUsed = new SlowQueryReport.QueryStats("never-used");
        stats.put("old", oldStats);
        stats.put("recent", recentStats);
        stats.put("never-used", neverUsed);

        // Ordered by the comparator, old (1000) comes first, recent (2000) next and never-used (0,
        // never invoked) last, so old is the one removed.
        report.removeOldest(stats);

        Assertions.assertEquals(2, stats.size(), "down to the configured maximum");
        Assertions.assertTrue(stats.containsKey("never-used"),
                "a query that was never invoked counts as the newest of all");
        Assertions.assertTrue(stats.containsKey("recent"), "the more recent one survives");
        Assertions.assertFalse(stats.containsKey("old"), "the least recent one is evicted");
    }

    /**
     * 48 threads collect statistics for distinct queries on one pool that
     * keeps at most 16 of them. No thread may fail, and the map must stay
     * near its configured capacity.
     */
    @Test
    void concurrentEvictionNeverThrowsOutOfTheStatisticsCollector() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors(
                "org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReport(maxQueries=16)");
        ds.createPool();
        // The pool name keys the per-pool statistics map that getPoolStats returns after the
        // connection has been closed.
        String poolName = ds.getPoolProperties().getPoolName();

        int threads = 48;
        int perThread = 1000;
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        CopyOnWriteArrayList<Throwable> failures = new CopyOnWriteArrayList<>();
        CountDownLatch ready = new CountDownLatch(threads);
        CountDownLatch start = new CountDownLatch(1);

        try (Connection c = ds.getConnection()) {
            // The workers call getQueryStats on this interceptor directly, without running SQL, so
            // only statistics collection and eviction are exercised.
            SlowQueryReport report = interceptorOf(c, SlowQueryReport.class);
            Assertions.assertNotNull(report, "the interceptor must be in the chain");
            for (int t = 0; t < threads; t++) {
                final int id = t;
                pool.execute(() -> {
                    // Each worker counts down ready and then blocks on start; the main thread
                    // opens start only after all 48 are waiting, so their calls overlap.
                    ready.countDown();
                    try {
                        start.await();
                        for (int i = 0; i < perThread; i++) {
                            // Each call asks for a key no other call uses, 48000 in all, far
                            // beyond the maximum of 16.
                            report.getQueryStats("SELECT 1 /* " + id + '-' + i + " */");
                        }
                    } catch (Throwable e) {
                        // A failure inside an executor task does not reach the test thread, so
                        // each one is collected here and rethrown after the join.
                        failures.add(e);
                    }
                });
            }
            ready.await();
            start.countDown();
            pool.shutdown();
            // AWAIT_TIMEOUT_MS bounds the wait, so workers blocking each other fail the test
            // instead of hanging it.
            Assertions.assertTrue(pool.awaitTermination(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS),
                    "the borrowers must not wedge each other");
        } finally {
            pool.shutdownNow();
        }

        if (!failures.isEmpty()) {
            Throwable first = failures.get(0);
            throw new AssertionError("collecting query statistics must never fail the caller, " +
                    failures.size() + " thread(s) failed, first: " + first, first);
        }

        // Every thread may insert before it evicts, so the map may exceed
        // its capacity by up to one entry per thread
        ConcurrentHashMap<String, SlowQueryReport.QueryStats> stats = SlowQueryReport.getPoolStats(poolName);
        int size = stats.size();
        // 16 plus 48 is 64: the maximum plus one pending insert per thread.
        Assertions.assertTrue(size <= 16 + threads,
                "the map must stay near its configured capacity, was " + size);
        Assertions.assertTrue(size > 0, "the map must still hold statistics, was " + size);
    }

    /**
     * Preparing a query records a last invocation time, which is what
     * eviction sorts by.
     */
    @Test
    void preparingAQueryUpdatesItsLastInvocationTime() throws Exception {
        SlowQueryReport.QueryStats stats = new SlowQueryReport.QueryStats("SELECT 1 /* prepared only */");
        long before = System.currentTimeMillis();
        stats.prepare(3L);
        long after = System.currentTimeMillis();

        // The composite type is built from the field names, descriptions and types that QueryStats
        // publishes itself, so getCompositeData can fill every item.
        CompositeType type = new CompositeType("QueryStats", "QueryStats",
                SlowQueryReport.QueryStats.getFieldNames(), SlowQueryReport.QueryStats.getFieldDescriptions(),
                SlowQueryReport.QueryStats.getFieldTypes());
        CompositeData data = stats.getCompositeData(type);
        long lastInvocation = ((Number) data.get("lastInvocation")).longValue();

        // Both bounds are clock reads taken around prepare, so a time recorded during that call
        // falls between them.
        Assertions.assertTrue(lastInvocation >= before && lastInvocation <= after,
                "preparing a query must record when it happened, was " + lastInvocation);
    }

    /**
     * A churn of prepared-only queries must evict the prepared-only
     * entries, never the ones that were actually executed afterwards.
     */
    @Test
    void prepareOnlyChurnDoesNotEvictTheExecutedQueries() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors(
                "org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReport(maxQueries=5)");
        ds.createPool();
        String poolName = ds.getPoolProperties().getPoolName();

        // Twenty prepared-only queries is four times the maximum of five, and the five executed
        // queries exactly fill it.
        int prepared = 20;
        int executed = 5;
        try (Connection c = ds.getConnection()) {
            for (int i = 0; i < prepared; i++) {
                PreparedStatement ps = c.prepareStatement("SELECT 1 /* prepare-only " + i + " */");
                if (ps != null) {
                    // Never executed
                    ps.close();
                }
            }
            ConcurrentHashMap<String, SlowQueryReport.QueryStats> stats = SlowQueryReport.getPoolStats(poolName);
            // Checking registration first means a later absence of prepare-only keys comes from
            // eviction, not from prepare never recording them.
            Assertions.assertTrue(stats.keySet().stream().anyMatch(sql -> sql.contains("prepare-only")),
                    "the prepared statements must have been registered");

            // Let the clock move on so the executed queries are strictly
            // newer than the prepared ones
            long prepareDeadline = System.currentTimeMillis();
            // Spins until the millisecond clock passes the time read after the last prepare, so
            // every execution happens at a strictly later millisecond.
            while (System.currentTimeMillis() <= prepareDeadline) {
                Thread.sleep(1);
            }

            for (int i = 0; i < executed; i++) {
                try (Statement st = c.createStatement()) {
                    st.execute("SELECT 1 /* executed " + i + " */");
                }
            }
        }

        ConcurrentHashMap<String, SlowQueryReport.QueryStats> stats = SlowQueryReport.getPoolStats(poolName);
        for (int i = 0; i < executed; i++) {
            // With five executed queries and a maximum of five, the executed queries alone fill
            // the map, so every one must survive.
            Assertions.assertTrue(stats.containsKey("SELECT 1 /* executed " + i + " */"),
                    "an executed query must outlive a churn of prepared-only statements, but SELECT 1 /* executed "
                    + i + " */ was evicted; the map held " + stats.keySet());
        }
        Assertions.assertTrue(stats.keySet().stream().noneMatch(sql -> sql.contains("prepare-only")),
                "prepared-only entries are the oldest activity in the map and must be evicted first, but the map held "
                        + stats.keySet());
    }
}
