/*
 * Checks how PooledConnection records the stack at which a connection is borrowed when
 * logAbandoned is on. The first test reads private fields by reflection. It shows the borrow
 * stores raw stack elements, the first getStackTrace call formats them once, and the elements are
 * dropped afterwards. The second test lets a pool abandon an open connection and checks that the
 * JMX notification carries the borrow-site trace.
 */
package org.apache.tomcat.jdbc.pool;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class TestAbandonedTrace extends JdbcPoolBaseTest {

    /**
     * Reads a private PooledConnection field by name; a renamed field makes this throw
     * NoSuchFieldException instead of letting the test pass.
     */
    private static Object traceField(PooledConnection pooled, String name) throws ReflectiveOperationException {
        Field f = PooledConnection.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(pooled);
    }

    private static PooledConnection pooledOf(Connection borrowed) {
        // Goes from the proxy handed to the caller to its ProxyConnection interceptor, whose
        // getConnection gives the PooledConnection behind it.
        return interceptorOf(borrowed, ProxyConnection.class).getConnection();
    }

    @Test
    void borrowStoresTheBorrowSiteAndFormatsItOnlyOnFirstRead() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setLogAbandoned(true);

        Connection borrowed = ds.getConnection();
        try {
            PooledConnection pooled = pooledOf(borrowed);

            /*
             * The borrow must only record the stack elements; the text is formatted when it is first read.
             */
            Assertions.assertNull(traceField(pooled, "abandonTrace"),
                    "a borrow with logAbandoned must not format a thread dump up front");

            StackTraceElement[] stored = (StackTraceElement[]) traceField(pooled, "abandonTraceElements");
            Assertions.assertNotNull(stored, "the borrow must record the borrow site, unformatted");

            String trace = pooled.getStackTrace();
            Assertions.assertTrue(trace.startsWith("java.lang.Exception"),
                    "the reported text must keep the header the eager formatting produced: " +
                            trace.substring(0, Math.min(trace.length(), 40)));
            Assertions.assertTrue(trace.contains("TestAbandonedTrace"), "the trace must name the borrowing class");
            Assertions.assertTrue(trace.contains("borrowStoresTheBorrowSiteAndFormatsItOnlyOnFirstRead"),
                    "the trace must name the borrowing method");

            /*
             * Idempotent by value, not merely by field state.
             */
            Assertions.assertEquals(trace, pooled.getStackTrace());
            // assertSame holds only if the second call returns the stored string, so it catches
            // reformatting that assertEquals alone would accept.
            Assertions.assertSame(trace, pooled.getStackTrace(),
                    "the formatted trace must be cached, not reformatted per reading");
            // Once formatted, the raw elements are cleared, so the connection keeps just one form
            // of the trace.
            Assertions.assertNull(traceField(pooled, "abandonTraceElements"),
                    "the elements must not be kept once they have been formatted");
        } finally {
            borrowed.close();
        }
    }

    @Test
    void anAbandonedBorrowReportsTheBorrowSiteTrace() throws Exception {
        DataSource ds = newDataSource();
        PoolConfiguration properties = ds.getPoolProperties();
        // A per-test name keeps the JMX registration unique.
        properties.setName("AbandonedTrace-" + System.nanoTime());
        properties.setJmxEnabled(true);
        properties.setLogAbandoned(true);
        properties.setRemoveAbandoned(true);
        // With an abandon timeout of 1 and eviction runs every 250 ms, the connection left open
        // below is abandoned soon after the borrow.
        properties.setRemoveAbandonedTimeout(1);
        properties.setTimeBetweenEvictionRunsMillis(250);
        properties.setInitialSize(0);
        // Builds the pool now, so getJmxPool has a JMX pool to register the listener on before any
        // connection is borrowed.
        ds.createPool();

        List<Notification> abandoned = new CopyOnWriteArrayList<>();
        NotificationListener listener = (notification, handback) -> {
            // Keeps only abandon notifications. The list is copy-on-write because the listener may
            // run on another thread while the test reads it.
            if ("CONNECTION ABANDONED".equals(notification.getType())) {
                abandoned.add(notification);
            }
        };
        ds.getPool().getJmxPool().addListener(listener);

        // Left open on purpose, so that the pool abandons it.
        ds.getConnection();

        awaitUntil(() -> !abandoned.isEmpty());

        // String.valueOf turns a null message into text rather than throwing, so a missing trace
        // fails on the assertion with its message.
        String trace = String.valueOf(abandoned.get(0).getMessage());
        Assertions.assertTrue(trace.contains("TestAbandonedTrace"),
                "the abandoned notification must carry the borrow-site trace: " + trace);
        Assertions.assertTrue(trace.contains("anAbandonedBorrowReportsTheBorrowSiteTrace"),
                "the abandoned notification must carry the borrowing method's frame: " + trace);

        awaitSessions(0);
    }
}
