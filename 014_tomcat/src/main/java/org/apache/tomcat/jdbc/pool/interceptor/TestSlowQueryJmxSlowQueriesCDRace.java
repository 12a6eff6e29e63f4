/*
 * Checks that reading the SlowQueriesCD attribute returns exactly the queries present when the
 * read began, even if the statistics map changes while it is being converted. Each test registers
 * a fresh PoolStatistics under a unique name in the static perPoolStats map and puts a
 * MutatingStats under FIRST that adds or removes an entry during its first conversion. It then
 * reads the attribute through a bare interceptor whose poolName points at that map, and removes
 * the name again in finally. The query strings are chosen by bin, so the mutation runs before the
 * reader reaches the bin it touches.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingSupplier;

/**
 * Checks that the {@code SlowQueriesCD} result stays consistent if a query is recorded or evicted while the
 * attribute read converts the statistics.
 *
 * The scenario injects the mutation deterministically in custom {@link SlowQueryReport.QueryStats}
 * subclasses that mutate the statistics during the conversion, instead of starting a second thread and having
 * that win the race by timing.
 */
class TestSlowQueryJmxSlowQueriesCDRace {

    // Queries chosen for their bins in a 16-bin ConcurrentHashMap table, see assertBinsInvisitOrder().
    private static final String FIRST = "SELECT BUCKET_17";
    private static final String MIDDLE = "SELECT BUCKET_13";
    private static final String EXTRA = "SELECT BUCKET_12";
    private static final String LAST = "SELECT BUCKET_2";

    /**
     * Applies the mutation the first time its statistics are converted.
     */
    private static final class MutatingStats extends SlowQueryReport.QueryStats {
        /**
         * The same map the attribute read iterates, so the put or remove lands in the collection
         * being converted.
         */
        private final ConcurrentHashMap<String, SlowQueryReport.QueryStats> live;
        private final String added;
        private final String evicted;
        /**
         * A plain flag is enough because the read runs on the test thread; it keeps the mutation
         * to one run even if the entry is converted again.
         */
        private boolean done;

        MutatingStats(String query, ConcurrentHashMap<String, SlowQueryReport.QueryStats> live, String added,
                String evicted) {
            super(query);
            this.live = live;
            this.added = added;
            this.evicted = evicted;
        }

        @Override
        public CompositeDataSupport getCompositeData(CompositeType type) throws OpenDataException {
            // Mutating before delegating means the change is already in place when the reader
            // moves on to the higher bins.
            if (!done) {
                done = true;
                if (added != null) {
                    live.put(added, new SlowQueryReport.QueryStats(added));
                }
                if (evicted != null) {
                    live.remove(evicted);
                }
            }
            return super.getCompositeData(type);
        }
    }

    /**
     * Computes the bin the test assumes for a query in a 16-slot table; the assertion messages
     * report these numbers when the premise fails.
     */
    private static int bin(String sql) {
        int hash = sql.hashCode();
        // Folds the high half of the hash into the low half as ConcurrentHashMap.spread does; the
        // sign bit that spread also clears drops out under the 0x0f mask anyway.
        hash = hash ^ hash >>> 16; // spread (ConcurrentHashMap.spread).
        return hash & 0x0f;
    }

    /**
     * MIDDLE and LAST are pre-recorded here; each test adds FIRST itself with its own mutation.
     */
    private static ConcurrentHashMap<String, SlowQueryReport.QueryStats> seedStats(String poolName) {
        assertBinsInvisitOrder();
        SlowQueryReport.PoolStatistics statistics = new SlowQueryReport.PoolStatistics();
        SlowQueryReport.perPoolStats.put(poolName, statistics);
        ConcurrentHashMap<String, SlowQueryReport.QueryStats> live = statistics.getQueryStats();
        live.put(MIDDLE, new SlowQueryReport.QueryStats(MIDDLE));
        live.put(LAST, new SlowQueryReport.QueryStats(LAST));
        return live;
    }

    private static void assertBinsInvisitOrder() {
        // If the bins were ordered differently, the mutation could hit a bin the reader had
        // already passed and the test would prove nothing, so the premise is checked before any
        // state is seeded.
        Assertions.assertTrue(bin(FIRST) < bin(MIDDLE) && bin(MIDDLE) < bin(EXTRA) && bin(MIDDLE) < bin(LAST),
                "the scenario needs FIRST visited first and LAST/EXTRA in bins above MIDDLE's, found bins " +
                        bin(FIRST) + '/' + bin(MIDDLE) + '/' + bin(EXTRA) + '/' + bin(LAST));
    }

    private static SlowQueryReportJmx interceptorFor(String poolName) {
        SlowQueryReportJmx interceptor = new SlowQueryReportJmx();
        interceptor.poolName = poolName;
        return interceptor;
    }

    /**
     * Asserting on each element turns a padded or holed array into a clear failure instead of a
     * NullPointerException in the set.
     */
    private static Set<String> queriesOf(CompositeData[] data) {
        Set<String> queries = new HashSet<>();
        for (CompositeData element : data) {
            Assertions.assertNotNull(element,
                    "the published array must not carry null elements for a JMX client to trip over");
            queries.add((String) element.get("query"));
        }
        return queries;
    }

    /**
     * The first conversion (FIRST) adds EXTRA to a bin the iteration has not reached yet; the test
     * expects three entries and no EXTRA, without an exception.
     */
    @Test
    void newQueryRecordedWhileTheAttributeIsFilledIsNotAnOverrun() {
        String poolName = "JmxRaceAdd-" + System.nanoTime();
        try {
            ConcurrentHashMap<String, SlowQueryReport.QueryStats> live = seedStats(poolName);
            live.put(FIRST, new MutatingStats(FIRST, live, EXTRA, null));

            CompositeData[] result = Assertions.assertDoesNotThrow(
                    (ThrowingSupplier<CompositeData[]>) interceptorFor(poolName)::getSlowQueriesCD,
                    "recording a new query while the attribute read converts the statistics must not fail " +
                            "the JMX client");
            Assertions.assertEquals(3, result.length,
                    "the result covers the statistics as of the read, not the entry recorded after the read began");
            Assertions.assertEquals(
                    new HashSet<>(Arrays.asList(FIRST, MIDDLE, LAST)), queriesOf(result),
                    "the result must cover exactly the queries recorded before the read began, without null padding");
            Assertions.assertTrue(live.containsKey(EXTRA), "the scenario's mutation must actually have run");
        } finally {
            // perPoolStats is static, so the seeded name is removed even on failure to keep it
            // from leaking into other tests in the JVM.
            SlowQueryReport.perPoolStats.remove(poolName);
        }
    }

    /**
     * The first conversion removes LAST before its bin is visited; the test expects LAST still in
     * the result and, through queriesOf, no null element.
     */
    @Test
    void queryEvictedWhileTheAttributeIsFilledIsNotANullHole() {
        String poolName = "JmxRaceRemove-" + System.nanoTime();
        try {
            ConcurrentHashMap<String, SlowQueryReport.QueryStats> live = seedStats(poolName);
            live.put(FIRST, new MutatingStats(FIRST, live, null, LAST));

            CompositeData[] result = Assertions.assertDoesNotThrow(
                    (ThrowingSupplier<CompositeData[]>) interceptorFor(poolName)::getSlowQueriesCD,
                    "the read itself may not fail");
            Assertions.assertEquals(3, result.length,
                    "the result covers the statistics as of the read, including the entry the eviction removed meanwhile");
            Assertions.assertEquals(new HashSet<>(Arrays.asList(FIRST, MIDDLE, LAST)), queriesOf(result));
            Assertions.assertFalse(live.containsKey(LAST), "the scenario's eviction must actually have run");
        } finally {
            SlowQueryReport.perPoolStats.remove(poolName);
        }
    }
}
