/*
 * Unit tests pin down the ordering of SlowQueryReport.QueryStatsComparator on hand-built
 * QueryStats. Stats never invoked sort after invoked ones, older invocations sort before newer
 * ones, and equal times or a stats object compared with itself give 0. The tests assert the exact
 * values -1, 0 and 1, not just their signs. The first test sorts a long mix of zero and nonzero
 * times to check that Collections.sort completes.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class TestSlowQueryComparator {

    /**
     * One comparator serves every test; each test builds fresh QueryStats, so no stats object is
     * shared between tests.
     */
    private final Comparator<SlowQueryReport.QueryStats> comparator = new SlowQueryReport.QueryStatsComparator();

    @Test
    void sortingARealisticMixOfInvokedAndNeverInvokedQueriesSucceeds() {
        // A mix of queries that were never invoked (last invocation is 0)
        // and queries that were invoked
        long[] testData =
            new long[] { 0, 0, 0, 1444225382010l, 0, 1444225382011l, 0, 1444225382012l, 0,
                1444225382056l, 0, 1444225382014l, 0, 1444225382015l, 0, 1444225382016l, 0, 0,
                1444225382017l, 0,
                1444225678350l, 0, 1444225680397l, 0,
                1444225382018l, 1444225382019l, 1444225382020l, 0, 1444225382021l,
                0,
                1444225382022l, 1444225382023l
            };
        List<SlowQueryReport.QueryStats> queries = new ArrayList<>();
        for (int i = 0; i < testData.length; i++) {
            SlowQueryReport.QueryStats qs = new SlowQueryReport.QueryStats(String.valueOf(i));
            // As in the other tests, the second argument sets the time the comparator orders by; a
            // 0 leaves the entry counted as never invoked.
            qs.add(0, testData[i]);
            queries.add(qs);
        }
        // Collections.sort can throw IllegalArgumentException when it detects a comparator
        // breaking its contract, which interleaved zero and nonzero times would expose.
        Assertions.assertDoesNotThrow(() -> Collections.sort(queries, comparator),
                "sorting the collected statistics must not fail");
    }

    @Test
    void aQueryComparedWithItselfIsEqual() {
        SlowQueryReport.QueryStats neverInvoked = new SlowQueryReport.QueryStats("abc");
        Assertions.assertEquals(0, comparator.compare(neverInvoked, neverInvoked));

        SlowQueryReport.QueryStats invoked = new SlowQueryReport.QueryStats("abc");
        invoked.add(0, 100);
        Assertions.assertEquals(0, comparator.compare(invoked, invoked));
    }

    @Test
    void aQueryThatWasNeverInvokedSortsLast() {
        // A query that was never run always sorts after an invoked one
        SlowQueryReport.QueryStats neverInvoked = new SlowQueryReport.QueryStats("abc");
        SlowQueryReport.QueryStats invoked = new SlowQueryReport.QueryStats("def");
        invoked.add(0, 100);

        Assertions.assertEquals(1, comparator.compare(neverInvoked, invoked),
                "a query without invocations must sort after an invoked one");
        // The reverse comparison must give the opposite value, keeping the comparator
        // antisymmetric.
        Assertions.assertEquals(-1, comparator.compare(invoked, neverInvoked));
    }

    @Test
    void queriesInvokedAtTheSameTimeAreEqual() {
        SlowQueryReport.QueryStats first = new SlowQueryReport.QueryStats("abc");
        SlowQueryReport.QueryStats second = new SlowQueryReport.QueryStats("def");
        first.add(0, 100);
        second.add(0, 100);

        Assertions.assertEquals(0, comparator.compare(first, second));
        Assertions.assertEquals(0, comparator.compare(second, first));
    }

    @Test
    void theMoreRecentlyInvokedQuerySortsLast() {
        SlowQueryReport.QueryStats older = new SlowQueryReport.QueryStats("abc");
        SlowQueryReport.QueryStats newer = new SlowQueryReport.QueryStats("abc");
        older.add(0, 100);
        newer.add(0, 150);

        // Ascending by time: 100 sorts before 150, so the least recent query comes first.
        Assertions.assertEquals(-1, comparator.compare(older, newer));
        Assertions.assertEquals(1, comparator.compare(newer, older));
    }
}
