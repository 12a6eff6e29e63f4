package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Checks that a {@link ConnectionPool#close(boolean) forced pool shutdown} does not count the
 * connections that are still in use as abandoned, neither in
 * {@link ConnectionPool#getRemoveAbandonedCount()} nor as abandon notifications of the JMX
 * {@code ConnectionPool} MBean.
 */
class TestForcedShutdownDoesNotAbandon extends JdbcPoolBaseTest {

    @Test
    void forcedShutdownReleasesBusyConnectionsWithoutRecordingThemAsAbandoned() throws Exception {
        DataSource ds = newDataSource();
        PoolConfiguration properties = ds.getPoolProperties();
        properties.setJmxEnabled(true);
        // Fresh identity per run so this fixture never attaches to an MBean left by an
        // earlier run, and never interacts with another fixture's configuration.
        properties.setName("ForcedShutdown-" + System.nanoTime());
        // Abandon logging is on, so a connection wrongly treated as abandoned would be reported.
        properties.setLogAbandoned(true);
        // Starting empty means the pool holds exactly the two sessions borrowed below, which is
        // what the count of 2 checks.
        properties.setInitialSize(0);
        ds.createPool();

        ConnectionPool pool = ds.getPool();
        org.apache.tomcat.jdbc.pool.jmx.ConnectionPool jmxPool = pool.getJmxPool();

        Assertions.assertNotNull(jmxPool, "the fixture must have created the pool MBean");
        // The listener fills this list on the notification delivery thread while the test reads
        // it, so it needs a thread-safe list.
        List<Notification> abandoned = new CopyOnWriteArrayList<>();
        NotificationListener abandonedListener = (notification, handback) -> {
            if ("CONNECTION ABANDONED".equals(notification.getType())) {
                abandoned.add(notification);
            }
        };
        // Registered before any borrow, so every abandon notification the close could send is
        // captured.
        jmxPool.addListener(abandonedListener);

        // Two connections stay borrowed across the forced shutdown; neither of them may be
        // reported as abandoned.
        Connection first = ds.getConnection();
        Connection second = ds.getConnection();
        Assertions.assertEquals(2, poolSessions(), "the fixture must own both physical sessions before the close");

        // The true flag forces the close while both connections are still borrowed.
        ds.close(true);

        // The application still holds connections the pool handed out, and nobody abandoned them.
        Assertions.assertEquals(0L, pool.getRemoveAbandonedCount(),
                "a connection that was in use during a forced shutdown was not abandoned by the application and must not"
                        + " inflate the removed-abandoned counter");

        // A sentinel notification queued after the close: once it has arrived, every notification
        // sent during the close has been delivered to the listener as well.
        List<Notification> flushed = new CopyOnWriteArrayList<>();
        NotificationListener sentinelListener = (notification, handback) -> {
            if ("POOL EMPTY".equals(notification.getType())) {
                flushed.add(notification);
            }
        };
        jmxPool.addListener(sentinelListener);
        Assertions.assertTrue(jmxPool.notify("POOL EMPTY", "flush sentinel"),
                "the fixture must be able to queue its sentinel notification");
        // Without this wait, the emptiness check below could pass only because delivery had not
        // happened yet.
        awaitUntil(() -> !flushed.isEmpty());
        Assertions.assertTrue(abandoned.isEmpty(),
                "a forced shutdown must not report a leak to JMX, got " + abandoned.size() + " abandon notifications");

        // The connections really were disconnected by the shutdown, and the handles that
        // outlived the pool keep refusing use instead of pretending to work.
        Assertions.assertTrue(first.isClosed(), "the forced shutdown must disconnect the connection it takes away");
        Assertions.assertThrows(SQLException.class, first::createStatement,
                "a handle whose session the shutdown tore down must refuse use");
        // The session count is polled rather than asserted at once, so a teardown that finishes
        // after the close returns is still counted.
        awaitSessions(0);
        Assertions.assertEquals(0, pool.getSize(), "the forced shutdown must release every connection it drained");

        // Closing the handles afterwards returns to a pool that no longer accepts anything;
        // that is not an abandonment either, and the counters must now rest for good.
        first.close();
        // The second handle is returned without further checks so that both late returns reach the
        // counters asserted below.
        second.close();
        Assertions.assertEquals(0, pool.getSize(),
                "returning an already released handle must not move the pool size");
        Assertions.assertEquals(0L, pool.getRemoveAbandonedCount(),
                "a late return to a closed pool must not be counted as abandoned");
    }
}
