package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.JdbcInterceptor;
import org.junit.jupiter.api.Test;

/**
 * Tests the JMX notifications of {@link SlowQueryReportJmx}: slow-query alerts are reported as JMX
 * notifications and delivered even in pool mode, where one MBean fronts all physical connections.
 */
class TestSlowQueryJmxNotifications extends JdbcPoolBaseTest {

    /** How long a marked statement sleeps. */
    private static final long SLOW_WAIT_MILLIS = 60;

    /**
     * Runs the notification through the delivery a serialized client sees: it is serialized and
     * deserialized in-process.
     */
    private static Notification roundTrip(Notification notification) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(notification);
        }
        // A source that is not serializable fails here with an exception. Only the source types
        // the MBean can send, such as ObjectName or String, survive the trip.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (Notification) in.readObject();
        }
    }

    /**
     * Registers a sleeping alias and returns a query, marked with the given number, that sleeps for
     * {@link #SLOW_WAIT_MILLIS}.
     */
    private String slowSql(int marker) throws SQLException {
        try (Connection admin = adminConnection(); Statement st = admin.createStatement()) {
            // IF NOT EXISTS lets every call re-run this on the shared database without failing on
            // the second call. Thread.sleep returns nothing, so the alias yields NULL and the
            // WHERE clause keeps the one row.
            st.execute("CREATE ALIAS IF NOT EXISTS SLOW_SLEEP FOR \"java.lang.Thread.sleep(long)\"");
        }
        // The marker number ends up in the notification message as "SELECT n", which is how the
        // tests tell the queries apart.
        return "SELECT " + marker + " FROM SYSTEM_RANGE(1,1) WHERE SLOW_SLEEP(" + SLOW_WAIT_MILLIS + ") IS NULL";
    }

    /**
     * Every notification of every connection, as received by a listener on the first connection's
     * interceptor, must keep its type, message, sequence number and source through serialization.
     */
    @Test
    void notificationOfEveryConnectionSurvivesSerializationWithItsSource() throws Exception {
        // The nanoTime suffix keeps the name unique, because the per-name maps are static and the
        // platform MBeanServer is shared by every test in the JVM.
        String poolName = "JmxNotifySource-" + System.nanoTime();
        DataSource ds = newDataSource();
        ds.setName(poolName);
        // threshold=0 makes every query count as slow, so each statement below produces exactly
        // one notification per interceptor instance.
        ds.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReportJmx(notifyPool=false,threshold=0)");
        ds.getPoolProperties().setMaxActive(2);
        // With no initial connections, the first borrow creates the first physical connection and
        // its interceptor, so the registration is made by that borrow.
        ds.getPoolProperties().setInitialSize(0);

        // The listener may run on whichever thread emits the notification, so the list must
        // tolerate concurrent adds.
        List<Notification> received = new CopyOnWriteArrayList<>();
        NotificationListener listener = (n, handback) -> received.add(n);

        try (Connection first = ds.getConnection(); Connection second = ds.getConnection()) {
            assertEquals(2, ds.getNumActive());
            // The listener is attached through the first connection's interceptor only, yet the
            // second connection's query must reach it too. That only works because the broadcaster
            // is shared per pool name.
            interceptorOf(first, SlowQueryReportJmx.class).addNotificationListener(listener, null, null);
            try (Statement st1 = first.createStatement();
                    Statement st2 = second.createStatement()) {
                st1.execute(slowSql(1));
                st2.execute(slowSql(2));
            }
        }

        List<String> messages = received.stream().map(Notification::getMessage).collect(Collectors.toList());
        // Exactly two: one per connection. More would mean a notification was delivered twice to
        // the listener.
        assertEquals(2, messages.size(), "every slow query of every connection must notify, received: " + messages);
        for (Notification notification : received) {
            Notification deserialized = roundTrip(notification);
            assertEquals(notification.getType(), deserialized.getType(),
                    "the type must survive the delivery a serialized client sees");
            assertEquals(notification.getMessage(), deserialized.getMessage(),
                    "the message must survive that delivery");
            assertEquals(notification.getSequenceNumber(), deserialized.getSequenceNumber(),
                    "the sequence number must survive that delivery");
            assertEquals(notification.getSource(), deserialized.getSource(),
                    "the source must survive that delivery naming the same pool");
        }
    }

    /**
     * With {@code notifyPool=false} one registration fronts the pool: every notification is delivered
     * to listeners registered with the pool's MBean, whichever physical connection raised it.
     */
    @Test
    void notifyPoolFalseDeliversNotificationsOfEveryConnection() throws Exception {
        String poolName = "JmxNotify-" + System.nanoTime();
        DataSource ds = newDataSource();
        ds.setName(poolName);
        ds.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReportJmx(notifyPool=false,threshold=0)");
        ds.getPoolProperties().setMaxActive(2);
        ds.getPoolProperties().setInitialSize(0);

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname = new ObjectName("tomcat.jdbc:type=" + SlowQueryReportJmx.class.getName() + ",name=" + poolName);
        List<Notification> received = new CopyOnWriteArrayList<>();
        NotificationListener listener = (n, handback) -> received.add(n);

        // Hold two connections open so two different physical connections run a slow query.
        try (Connection first = ds.getConnection()) {
            // The MBean exists only after a borrow, so the listener can only be added once a
            // connection is held.
            assertTrue(server.isRegistered(oname), "the interceptor MBean must be registered once the pool is in use");
            // Subscribing through the MBeanServer reaches listeners the way a remote client would,
            // instead of through an interceptor instance.
            server.addNotificationListener(oname, listener, null, null);
            try (Connection second = ds.getConnection()) {
                assertEquals(2, ds.getNumActive());

                try (Statement st1 = first.createStatement();
                        Statement st2 = second.createStatement()) {
                    st1.execute(slowSql(1));
                    st2.execute(slowSql(2));
                }
            }
            // The listener is removed while the MBean is still registered. After the last
            // connection and pool are gone, the name may already be unregistered.
            server.removeNotificationListener(oname, listener);
        }

        List<String> messages = received.stream().map(Notification::getMessage).collect(Collectors.toList());
        assertEquals(2, messages.size(), "every slow query of every connection must notify, received: " + messages);
        assertTrue(messages.stream().anyMatch(m -> m.contains("SELECT 1")),
                "the query run on the first connection must be reported, received: " + messages);
        assertTrue(messages.stream().anyMatch(m -> m.contains("SELECT 2")),
                "the query run on the second physical connection must also reach the listener, received: " + messages);
    }

    /**
     * The emission's source is the {@link ObjectName} the MBean was registered under - not the
     * instance that happened to serve the connection.
     */
    @Test
    void notificationSourceNamesTheRegisteredMBean() throws Exception {
        String poolName = "JmxSourceOname-" + System.nanoTime();
        DataSource ds = newDataSource();
        ds.setName(poolName);
        ds.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReportJmx(notifyPool=false,threshold=0)");
        ds.getPoolProperties().setInitialSize(0);

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname = new ObjectName("tomcat.jdbc:type=" + SlowQueryReportJmx.class.getName() + ",name=" + poolName);
        List<Notification> received = new CopyOnWriteArrayList<>();
        NotificationListener listener = (n, handback) -> received.add(n);

        try (Connection con = ds.getConnection()) {
            assertTrue(server.isRegistered(oname), "the interceptor MBean must be registered once the pool is in use");
            // The listener is attached to the instance, but the notification's source must still
            // be the registered name and not this instance.
            interceptorOf(con, SlowQueryReportJmx.class).addNotificationListener(listener, null, null);
            try (Statement st = con.createStatement()) {
                st.execute(slowSql(1));
            }
        }

        assertEquals(1, received.size(), "the query must have notified");
        assertEquals(oname, received.get(0).getSource(),
                "the source must be the ObjectName the MBean is registered under: it is what a client "
                        + "behind a connector reads, and the only serializable name this MBean can send - "
                        + "it must come from the name the registration was published under, not from the "
                        + "emitting instance");
        assertEquals(oname, roundTrip(received.get(0)).getSource(),
                "and the notification must be deliverable to a serialized client");
    }

    /**
     * {@code objectName} decides the name the MBean registers under, so it must decide the source
     * too: a client that finds the override in the MBeanServer filters on the same name.
     */
    @Test
    void notificationSourceHonoursTheConfiguredObjectNameOverride() throws Exception {
        String poolName = "JmxSourceOverride-" + System.nanoTime();
        String customName = "tomcat.jdbc:type=SlowQueryOverride_" + System.nanoTime();
        DataSource ds = newDataSource();
        ds.setName(poolName);
        ds.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReportJmx(notifyPool=false,threshold=0,objectName="
                + customName + ")");
        ds.getPoolProperties().setInitialSize(0);

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName customOname = new ObjectName(customName);
        List<Notification> received = new CopyOnWriteArrayList<>();
        NotificationListener listener = (n, handback) -> received.add(n);

        try (Connection con = ds.getConnection()) {
            // The override replaces the default type=...,name=... shape entirely; nothing is
            // registered under the default name here.
            assertTrue(server.isRegistered(customOname), "the objectName attribute must decide the name the MBean registers under");
            interceptorOf(con, SlowQueryReportJmx.class).addNotificationListener(listener, null, null);
            try (Statement st = con.createStatement()) {
                st.execute(slowSql(1));
            }
        }

        assertEquals(1, received.size(), "the query must have notified");
        assertEquals(customOname, received.get(0).getSource(),
                "the source must name the MBean by the configured override it was registered under, not "
                        + "by the default shape or the instance");
    }

    /**
     * When the pool name is not a valid name-attribute value, no usable {@link ObjectName} can be
     * formed. The source must then be a string that reads like the MBean's name, and local listeners
     * must still be notified.
     */
    @Test
    void notificationSourceFallsBackToAStringWhenTheObjectNameCannotBeFormed() throws Exception {
        // An unquoted ObjectName value may not contain a colon, so the trailing ":x" makes the
        // default name unparseable. The pool name itself is still accepted by the pool.
        String poolName = "JmxSourceMalformed-" + System.nanoTime() + ":x";
        DataSource ds = newDataSource();
        ds.setName(poolName);
        ds.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReportJmx(notifyPool=false,threshold=0)");
        ds.getPoolProperties().setInitialSize(0);

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        List<Notification> received = new CopyOnWriteArrayList<>();
        NotificationListener listener = (n, handback) -> received.add(n);

        try (Connection con = ds.getConnection()) {
            // Nothing may be registered under a name the MBeanServer would reject.
            assertTrue(server.queryNames(new ObjectName(
                    "tomcat.jdbc:type=" + SlowQueryReportJmx.class.getName() + ",*"), null).isEmpty(),
                    "no interceptor MBean may be registered while the name cannot be formed");
            interceptorOf(con, SlowQueryReportJmx.class).addNotificationListener(listener, null, null);
            try (Statement st = con.createStatement()) {
                st.execute(slowSql(1));
            }
        }

        assertEquals(1, received.size(), "an unregistrable pool must still notify its local listeners");
        Object source = received.get(0).getSource();
        assertInstanceOf(String.class, source,
                "the source must be a string when no ObjectName can be formed, was "
                        + (source == null ? "null" : source.getClass().getName()));
        // The fallback string has the same text as the default ObjectName shape, including the
        // unparseable pool name.
        assertEquals("tomcat.jdbc:type=" + SlowQueryReportJmx.class.getName() + ",name=" + poolName, source,
                "the string must read like the shape of the name the MBean would have been registered under");
        assertEquals(source, roundTrip(received.get(0)).getSource(),
                "and it must survive the delivery a serialized client sees");
    }

    /**
     * Closing the physical connection whose interceptor instance owns the MBean registration must
     * leave the pool's MBean registered and its listeners notified.
     */
    @Test
    void evictionOfMBeanOwningConnectionKeepsMBeanAndListenersLive() throws Exception {
        String poolName = "JmxEvict-" + System.nanoTime();
        DataSource ds = newDataSource();
        ds.setName(poolName);
        ds.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReportJmx(notifyPool=false,threshold=0)");
        ds.getPoolProperties().setMaxActive(2);
        ds.getPoolProperties().setInitialSize(0);
        // maxIdle=1 lets only one returned connection stay idle, so returning the second one
        // closes its physical connection.
        ds.getPoolProperties().setMaxIdle(1);
        // 0 turns off the periodic eviction runs, so only the returns below decide which
        // connection is closed.
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(0);

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname = new ObjectName("tomcat.jdbc:type=" + SlowQueryReportJmx.class.getName() + ",name=" + poolName);
        List<Notification> received = new CopyOnWriteArrayList<>();
        NotificationListener listener = (n, handback) -> received.add(n);

        Connection ownerConnection = ds.getConnection();
        Connection otherConnection = ds.getConnection();
        try {
            assertEquals(2, ds.getNumActive());
            // The registry is static and keyed by pool name. The first borrow's instance claimed
            // the slot.
            assertSame(SlowQueryReportJmx.mbeans.get(poolName),
                    interceptorOf(ownerConnection, SlowQueryReportJmx.class),
                    "the first connection's interceptor instance must own the MBean registration");
            server.addNotificationListener(oname, listener, null, null);
            try (Statement st1 = ownerConnection.createStatement();
                    Statement st2 = otherConnection.createStatement()) {
                st1.execute(slowSql(1));
                st2.execute(slowSql(2));
            }

            // With maxIdle=1, the owner returned last does not fit into the idle set and is closed.
            otherConnection.close();
            ownerConnection.close();
            // Cleared so the finally block does not close it a second time.
            ownerConnection = null;
            awaitSessions(1);
            assertTrue(server.isRegistered(oname),
                    "evicting the MBean-owning connection must not unregister the pool's MBean");

            // This borrow reuses the connection left idle, whose interceptor never owned the
            // registration.
            try (Connection survivor = ds.getConnection(); Statement st = survivor.createStatement()) {
                st.execute(slowSql(3));
            }
            List<String> messages = received.stream().map(Notification::getMessage).collect(Collectors.toList());
            assertTrue(messages.stream().anyMatch(m -> m.contains("SELECT 3")),
                    "notifications raised after the owning connection was evicted must still reach the listener registered with the pool's MBean, received: "
                            + messages);
        } finally {
            if (ownerConnection != null) {
                ownerConnection.close();
            }
            try {
                // The listener may already be gone together with the MBean when an assertion above
                // failed.
                server.removeNotificationListener(oname, listener);
            } catch (ListenerNotFoundException | InstanceNotFoundException e) {
                // already removed
            }
        }
    }

    /**
     * Once the owning instance releases the registration, the next borrow must publish the MBean again
     * and record the name it was published under.
     */
    @Test
    void releasedRegistrationSlotIsTakenOverByTheNextBorrow() throws Exception {
        String poolName = "JmxTakeover-" + System.nanoTime();
        DataSource ds = newDataSource();
        ds.setName(poolName);
        ds.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReportJmx(notifyPool=false,threshold=0)");
        ds.getPoolProperties().setInitialSize(0);

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname = new ObjectName("tomcat.jdbc:type=" + SlowQueryReportJmx.class.getName() + ",name=" + poolName);
        try (Connection first = ds.getConnection()) {
            assertTrue(server.isRegistered(oname), "the interceptor MBean must be registered once the pool is in use");
            SlowQueryReportJmx owner = interceptorOf(first, SlowQueryReportJmx.class);
            // This releases the registration directly while the owning connection stays open. It
            // models the slot going free without the pool shrinking.
            owner.deregisterJmx();
            assertFalse(server.isRegistered(oname), "releasing the registry slot must unregister the MBean");

            try (Connection next = ds.getConnection()) {
                assertTrue(server.isRegistered(oname),
                        "the next borrow after the slot was released must re-register the MBean");
                assertSame(SlowQueryReportJmx.mbeans.get(poolName),
                        interceptorOf(next, SlowQueryReportJmx.class),
                        "the borrowing connection's interceptor instance must take over the slot");
                // The release unregisters the recorded name, not one recomputed from
                // configuration. The later tests with an objectName override depend on this.
                assertEquals(oname, interceptorOf(next, SlowQueryReportJmx.class).registeredUnder,
                        "the taking-over registration must record the ObjectName it was published under, so its release unregisters exactly that");
            }
        }
    }

    /** A pool of the given name with the default reporting interceptor configuration. */
    private DataSource reportingPoolNamed(String name) {
        return reportingPoolNamed(name,
                "org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReportJmx(notifyPool=false,threshold=0)");
    }

    private DataSource reportingPoolNamed(String name, String interceptorConfig) {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setName(name);
        ds.setJdbcInterceptors(interceptorConfig);
        ds.getPoolProperties().setInitialSize(0);
        return ds;
    }

    /**
     * Two live pools share one name and one MBean: closing the pool whose instance owns the
     * registration must keep it published for the survivor, until the last pool of the name closes.
     */
    @Test
    void closingOneSameNamedPoolKeepsTheSurvivorsMBeanAndListenerLive() throws Exception {
        String poolName = "JmxDuplicate-" + System.nanoTime();
        DataSource ownerPool = reportingPoolNamed(poolName);
        // A second DataSource under the same name shares the static per-name registry and
        // broadcaster with the first.
        DataSource survivorPool = reportingPoolNamed(poolName);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname = new ObjectName("tomcat.jdbc:type=" + SlowQueryReportJmx.class.getName() + ",name=" + poolName);
        List<Notification> received = new CopyOnWriteArrayList<>();
        NotificationListener listener = (n, handback) -> received.add(n);

        Connection ownerConnection = ownerPool.getConnection();
        Connection survivorConnection = survivorPool.getConnection();
        // The owner is captured before its connection closes, so it can be compared with the
        // registry after the owning pool is gone.
        SlowQueryReportJmx owningInstance = interceptorOf(ownerConnection, SlowQueryReportJmx.class);
        try {
            assertSame(SlowQueryReportJmx.mbeans.get(poolName), owningInstance,
                    "the first pool's interceptor instance must own the MBean registration");
            server.addNotificationListener(oname, listener, null, null);
            try (Statement st = survivorConnection.createStatement()) {
                // The query runs on the non-owning pool but must reach the listener registered
                // under the owner's MBean.
                st.execute(slowSql(1));
            }
            assertTrue(received.stream().anyMatch(n -> n.getMessage().contains("SELECT 1")),
                    "while both pools are live, the sharing pool's queries must reach the listener attached to the owning pool's MBean, received: "
                            + received);

            ownerConnection.close();
            ownerConnection = null;
            ownerPool.close();
            awaitSessions(1);

            try (Statement st = survivorConnection.createStatement()) {
                st.execute(slowSql(2));
            }
            assertTrue(received.stream().anyMatch(n -> n.getMessage().contains("SELECT 2")),
                    "a query of the surviving pool must still reach the listener that subscribed before the other same-named pool closed, received: "
                            + received);
            assertTrue(server.isRegistered(oname),
                    "closing one of two live pools of the same name must not unregister the MBean the surviving pool still reports through");
            // The registry keeps pointing at the closed pool's instance; the survivor reports
            // through it instead of registering its own.
            assertSame(SlowQueryReportJmx.mbeans.get(poolName), owningInstance,
                    "the registration must stay in place until the last pool of the name closes");

            survivorPool.close();
            // Only the last live pool of the name unregisters. The survivor's connection is still
            // borrowed at this point.
            assertFalse(server.isRegistered(oname),
                    "closing the last live pool of the name must release the MBean");
        } finally {
            if (ownerConnection != null) {
                try {
                    ownerConnection.close();
                } catch (SQLException e) {
                    // ignored during cleanup
                }
            }
            try {
                survivorConnection.close();
            } catch (SQLException e) {
                // ignored during cleanup
            }
            try {
                server.removeNotificationListener(oname, listener);
            } catch (ListenerNotFoundException | InstanceNotFoundException e) {
                // already gone
            }
        }
    }

    /**
     * With two interceptor instances of the same kind in one chain, both must report through the one
     * registered MBean, and closing the pool must release it.
     */
    @Test
    void bothInterceptorInstancesOfTheTwoThresholdsConfigurationNotifyThroughTheMBean() throws Exception {
        String poolName = "JmxTwoThresholds-" + System.nanoTime();
        DataSource ds = newDataSource();
        ds.setName(poolName);
        // Two instances of the same interceptor class in one chain. Each reports the query, so one
        // statement yields two notifications.
        ds.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReportJmx(notifyPool=false,threshold=0);"
                + "org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReportJmx(notifyPool=false,threshold=0)");
        ds.getPoolProperties().setInitialSize(0);

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname = new ObjectName("tomcat.jdbc:type=" + SlowQueryReportJmx.class.getName() + ",name=" + poolName);
        List<Notification> received = new CopyOnWriteArrayList<>();
        NotificationListener listener = (n, handback) -> received.add(n);
        try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
            assertTrue(server.isRegistered(oname),
                    "the interceptor MBean must be registered once the pool is in use");
            server.addNotificationListener(oname, listener, null, null);
            SlowQueryReportJmxMBean owner = (SlowQueryReportJmxMBean) SlowQueryReportJmx.mbeans.get(poolName);

            // Walk the connection's interceptor chain and count the reporting instances.
            int chainInstances = 0;
            boolean ownerIsFromThisChain = false;
            // The connection is a proxy whose invocation handler is the head of the interceptor
            // chain. getNext returns null past the last link.
            for (JdbcInterceptor interceptor = (JdbcInterceptor) Proxy.getInvocationHandler(con);
                    interceptor != null; interceptor = interceptor.getNext()) {
                if (interceptor instanceof SlowQueryReportJmx) {
                    chainInstances++;
                    // At least one of the two instances in the chain must be the registry's owner.
                    ownerIsFromThisChain |= interceptor == owner;
                }
            }
            assertEquals(2, chainInstances, "the chain must hold both configured interceptor instances");
            assertTrue(ownerIsFromThisChain, "the registration must be owned by one of the pool's own instances");

            st.execute(slowSql(1));
        }

        List<String> messages = received.stream().map(Notification::getMessage).collect(Collectors.toList());
        // Two messages for one query: one from each interceptor instance, both delivered through
        // the single registered MBean.
        assertEquals(2, messages.size(),
                "both interceptor instances of the two-thresholds configuration must report through the registered MBean, received: "
                        + messages);
        assertTrue(messages.stream().allMatch(m -> m.contains("SELECT 1")),
                "both notifications are for the one query, received: " + messages);
        // Closed only after the try block has returned the connection.
        ds.close();
        assertFalse(server.isRegistered(oname), "closing the only pool of the name must release the MBean");
    }

    /** A foreign MBean occupying the name the interceptor would register under. */
    public static class Obstacle implements ObstacleMBean {
        @Override
        public String getHeldBy() {
            return "registration-obstacle";
        }
    }

    public interface ObstacleMBean {
        String getHeldBy();
    }

    /**
     * When the platform refuses the registration because the name is taken, the per-name slot must go
     * free again: the registry claiming an MBean it never published would gate every later borrow for
     * the rest of the pool's life.
     */
    @Test
    void failedRegistrationFreesTheSlotSoALaterBorrowCanStillPublish() throws Exception {
        String poolName = "JmxRegFail-" + System.nanoTime();
        DataSource ds = newDataSource();
        ds.setName(poolName);
        ds.setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReportJmx(notifyPool=false,threshold=0)");
        ds.getPoolProperties().setInitialSize(0);

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname = new ObjectName("tomcat.jdbc:type=" + SlowQueryReportJmx.class.getName() + ",name=" + poolName);
        Obstacle obstacle = new Obstacle();
        // Taking the name first makes the interceptor's registration fail because the instance
        // already exists.
        server.registerMBean(obstacle, oname);
        try {
            try (Connection first = ds.getConnection()) {
                // The registration collided with the obstacle - the scenario being guarded.
                assertEquals("registration-obstacle", server.getAttribute(oname, "HeldBy"),
                        "the interceptor's publish must have collided with the foreign MBean");
                assertNull(SlowQueryReportJmx.mbeans.get(poolName),
                        "a registration that the MBeanServer refused must not leave the per-name registry "
                                + "claiming an MBean that was never published - the slot is the only "
                                + "registration gate, and every later borrow would skip re-registration "
                                + "behind it for the life of the pool");

                // Remove the obstacle so the next borrow can publish.
                server.unregisterMBean(oname);
                try (Connection next = ds.getConnection()) {
                    assertTrue(server.isRegistered(oname),
                            "the borrow after the obstacle was removed must publish the MBean");
                    // The obstacle has no SlowQueriesCD attribute. A successful read proves the
                    // interceptor's own MBean is now published.
                    assertDoesNotThrow(() -> server.getAttribute(oname, "SlowQueriesCD"),
                            "the published MBean must be the interceptor's, answering its statistics query");
                    assertSame(SlowQueryReportJmx.mbeans.get(poolName),
                            interceptorOf(next, SlowQueryReportJmx.class),
                            "the retrying borrow's interceptor instance must own the slot");
                }
            }

            ds.close();
            assertFalse(server.isRegistered(oname), "closing the pool must release the registration that the retry published");
            assertNull(SlowQueryReportJmx.mbeans.get(poolName), "closing the pool must release the per-name registry slot");
        } finally {
            try {
                // Releases the obstacle if a failed assertion left it registered.
                server.unregisterMBean(oname);
            } catch (InstanceNotFoundException e) {
                // already gone
            }
        }
    }

    /**
     * When the platform keeps refusing the registration, the slot must stay free, every later borrow
     * free to retry, the throttle marker must record that the refusal was already reported for this
     * name - and the pool's close must release all of it, so a pool started later under the same name
     * registers again.
     */
    @Test
    void persistentRegistrationRefusalKeepsRetryingAndCleansUpOnClose() throws Exception {
        String poolName = "JmxRegRefuse-" + System.nanoTime();
        DataSource refusingPool = reportingPoolNamed(poolName);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname = new ObjectName("tomcat.jdbc:type=" + SlowQueryReportJmx.class.getName() + ",name=" + poolName);
        Obstacle obstacle = new Obstacle();
        server.registerMBean(obstacle, oname);
        try {
            // Not in try-with-resources, because it must be returned before the pool closes
            // further below.
            Connection first = refusingPool.getConnection();

            assertNull(SlowQueryReportJmx.mbeans.get(poolName),
                    "a refused registration must not latch the per-name slot");
            // The marker maps the pool name to the refused ObjectName. It is set on the first
            // refusal only.
            assertEquals(oname, SlowQueryReportJmx.registrationFailuresLogged.get(poolName),
                    "the first refusal of the name must be marked as reported for the throttle");

            // Further borrows of the same pool hit the same collision and retry the registration.
            try (Connection second = refusingPool.getConnection();
                    Connection third = refusingPool.getConnection()) {
                assertNull(SlowQueryReportJmx.mbeans.get(poolName),
                        "retried refusals must keep leaving the slot free for the next borrow");
                // The marker stays unchanged across repeated refusals, so the refusal is reported
                // once per name.
                assertEquals(oname, SlowQueryReportJmx.registrationFailuresLogged.get(poolName),
                        "repeated failures for the same name must not re-mark it loudly");
                assertEquals("registration-obstacle", server.getAttribute(oname, "HeldBy"),
                        "the retried publishes must still be colliding with the obstacle");

                // Queries are still reported despite the refused registration.
                try (Statement st = first.createStatement()) {
                    st.execute(slowSql(1));
                }
                // The broadcaster is created even without a registration, so local reporting keeps
                // working.
                assertNotNull(SlowQueryReportJmx.notifiers.get(poolName),
                        "reporting a query must have created the name's broadcaster");
            }

            // Closing releases every trace of the refused registration: the per-name slot, the
            // broadcaster and the throttle marker.
            first.close();
            refusingPool.close();
            assertNull(SlowQueryReportJmx.mbeans.get(poolName), "closing the pool must release the per-name registry slot");
            assertNull(SlowQueryReportJmx.notifiers.get(poolName),
                    "closing the pool must release the name's broadcaster the refused registration had still made it report through");
            // If the marker outlived the pool, a later pool of this name would have its refusal
            // treated as already reported.
            assertNull(SlowQueryReportJmx.registrationFailuresLogged.get(poolName),
                    "releasing the name must release its throttle marker");

            // A pool started later under the same name, with the obstacle gone, registers again.
            server.unregisterMBean(oname);
            DataSource revivedPool = reportingPoolNamed(poolName);
            try (Connection borrowed = revivedPool.getConnection()) {
                assertTrue(server.isRegistered(oname),
                        "the first borrow of a pool started after the obstacle is gone must publish the MBean");
                // A successful registration removes any throttle marker for the name.
                assertNull(SlowQueryReportJmx.registrationFailuresLogged.get(poolName),
                        "a succeeding registration must not leave a throttle marker behind");
            }
            revivedPool.close();
            assertFalse(server.isRegistered(oname),
                    "closing the revived pool must release the registration again");
        } finally {
            try {
                server.unregisterMBean(oname);
            } catch (InstanceNotFoundException e) {
                // already gone - nothing left to clean up
            }
        }
    }

    /**
     * Any number of pools of one name closing at the same moment must release the name exactly once,
     * with no close left waiting and nothing left registered, and the name must be reusable afterwards.
     */
    @Test
    void concurrentClosesOfSameNamedPoolsReleaseTheNameExactlyOnce() throws Exception {
        String poolName = "JmxRace-" + System.nanoTime();
        DataSource first = reportingPoolNamed(poolName);
        DataSource second = reportingPoolNamed(poolName);
        DataSource third = reportingPoolNamed(poolName);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname = new ObjectName("tomcat.jdbc:type=" + SlowQueryReportJmx.class.getName() + ",name=" + poolName);

        Connection one = first.getConnection();
        Connection two = second.getConnection();
        Connection three = third.getConnection();
        assertTrue(server.isRegistered(oname), "the MBean must be registered while the same-named pools run");
        // Return the connections so that only the pool closes race below.
        one.close();
        two.close();
        three.close();

        // All closers wait on this gate, so their closes start as close together as possible.
        CountDownLatch startGate = new CountDownLatch(1);
        DataSource[] pools = {first, second, third};
        Throwable[] failures = new Throwable[pools.length];
        Thread[] closers = new Thread[pools.length];
        for (int i = 0; i < pools.length; i++) {
            final DataSource pool = pools[i];
            final int slot = i;
            closers[i] = new Thread(() -> {
                try {
                    // The gate maximises the overlap of the closes.
                    startGate.await();
                    pool.close();
                } catch (Throwable x) {
                    // A failure in a worker thread would not fail the test by itself, so it is
                    // kept here for the check below.
                    failures[slot] = x;
                }
            }, "same-named-pool-closer-" + i);
            closers[i].start();
        }
        startGate.countDown();
        for (Thread closer : closers) {
            // The 15-second bound turns a hung close into a test failure instead of a stuck build.
            closer.join(AWAIT_TIMEOUT_MS);
            assertFalse(closer.isAlive(),
                    "no close may be left waiting on the name - the release must be race-free, not deadlock- or livelock-prone");
        }
        for (Throwable failure : failures) {
            assertNull(failure, "concurrent close must not fail: " + failure);
        }

        awaitSessions(0);
        assertFalse(server.isRegistered(oname),
                "the last of the concurrent closes must release the MBean, even where every closing pool saw another live pool when it checked");
        assertNull(SlowQueryReportJmx.mbeans.get(poolName),
                "the per-name MBean registry entry must be released by one of the closes");
        assertNull(SlowQueryReportJmx.notifiers.get(poolName),
                "the per-name broadcaster entry must be released by one of the closes");
        // The statistics are per-name state released together with the MBean.
        assertNull(SlowQueryReport.getPoolStats(poolName),
                "the statistics must be released with the last live pool of the name");

        // The concurrently freed name must still be reusable.
        DataSource restarted = reportingPoolNamed(poolName);
        try (Connection borrowed = restarted.getConnection()) {
            assertTrue(server.isRegistered(oname),
                    "a pool started under the concurrently freed name must re-register the MBean");
        }
        restarted.close();
        assertFalse(server.isRegistered(oname), "closing the restarted pool must release the registration again");
    }

    /**
     * The last release of a pool name must release exactly the registration that name was published
     * under. Two live pools sharing one name may differ in configuration: one publishes under the
     * configured {@code objectName} override while the other's definition computes the default
     * {@code type=...,name=...} shape. A close that consults only its own definition would unregister
     * a name the MBean is not registered under, and the registration would linger with
     * {@code SlowQueryReportJmx#mbeans} already empty.
     */
    @Test
    void theLastReleaseOfTheNameUnregistersTheNameTheRegistrationWasPublishedUnder() throws Exception {
        String poolName = "JmxOnameOwner-" + System.nanoTime();
        String customName = "tomcat.jdbc:type=SlowQueryReleased_" + System.nanoTime();
        DataSource publishingPool = reportingPoolNamed(poolName,
                "org.apache.tomcat.jdbc.pool.interceptor.SlowQueryReportJmx(notifyPool=false,threshold=0,objectName="
                        + customName + ")");
        // This pool computes the default name but never publishes. Its close must still unregister
        // the override the other pool published.
        DataSource releasingPool = reportingPoolNamed(poolName);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName customOname = new ObjectName(customName);
        ObjectName defaultOname = new ObjectName("tomcat.jdbc:type=" + SlowQueryReportJmx.class.getName() + ",name=" + poolName);
        try {
            // The publishing pool's borrow publishes the registration under the override.
            try (Connection borrowing = publishingPool.getConnection()) {
                assertTrue(server.isRegistered(customOname), "the publishing pool's borrow must publish under the configured override");
            }
            // Borrowed after the override is registered, so this pool's instances find the slot
            // taken and publish nothing.
            Connection sharingConnection = releasingPool.getConnection();
            assertFalse(server.isRegistered(defaultOname), "the sharing pool's instances must not publish a second MBean");
            assertTrue(server.isRegistered(customOname), "the registration both pools report through stays published");

            sharingConnection.close();
            // The publishing pool closes first, leaving the pool that never published as the last
            // holder of the name.
            publishingPool.close();
            assertTrue(server.isRegistered(customOname),
                    "closing one of two live pools of the same name must leave the registration with the survivor");

            releasingPool.close();
            assertFalse(server.isRegistered(customOname),
                    "the last close of the name must unregister the ObjectName the registration was actually published under - "
                            + "the other pool's configured override - instead of giving up on a name this pool's own definition "
                            + "computes but never registered, which leaks the published MBean for ever");
            assertFalse(server.isRegistered(defaultOname), "and no registration may linger under the default shape either");
            assertNull(SlowQueryReportJmx.mbeans.get(poolName), "the per-name registry slot must be released");
        } finally {
            // Clean up on assertion failure.
            for (ObjectName candidate : new ObjectName[] {customOname, defaultOname}) {
                try {
                    server.unregisterMBean(candidate);
                } catch (InstanceNotFoundException e) {
                    // already gone - the closes ran as far as they got
                }
            }
        }
    }

    /**
     * A late release of a name whose last pool has closed must not tear down the registration and
     * broadcaster that a new pool of the same name has adopted in the meantime; the new pool's close
     * must still release them.
     */
    @Test
    void aLateNameReleaseLeavesAPoolThatTookTheNameOverUntouched() throws Exception {
        String poolName = "JmxLateRelease-" + System.nanoTime();
        DataSource oldPool = reportingPoolNamed(poolName);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname = new ObjectName("tomcat.jdbc:type=" + SlowQueryReportJmx.class.getName() + ",name=" + poolName);
        List<Notification> received = new CopyOnWriteArrayList<>();
        NotificationListener listener = (n, handback) -> received.add(n);
        try {
            Connection oldConnection = oldPool.getConnection();
            SlowQueryReportJmx oldOwner = interceptorOf(oldConnection, SlowQueryReportJmx.class);
            try (Statement st = oldConnection.createStatement()) {
                // Subscribing before the query checks that the old pool's registration delivers as
                // expected.
                server.addNotificationListener(oname, listener, null, null);
                st.execute(slowSql(1));
            }
            oldConnection.close();
            assertTrue(server.isRegistered(oname), "the old pool's registration must be published under the name");

            // The state in between: the statistics are freed, the registry still claims the old pool's
            // instance - and a new pool takes the name over inside that window.
            assertTrue(SlowQueryReport.releaseStatistics(oldPool.getPool()),
                    "the test's premise: the old pool must have been the last live pool of the name");
            DataSource newPool = reportingPoolNamed(poolName);
            // The new pool finds the registry slot still filled and reports through the old
            // instance's registration.
            try (Connection newConnection = newPool.getConnection(); Statement st = newConnection.createStatement()) {
                st.execute(slowSql(2));
                assertTrue(received.stream().anyMatch(n -> n.getMessage().contains("SELECT 2")),
                        "the new pool's queries must reach the listener through the registration it adopted, received: " + received);

                // The late cleanup of the old pool's close runs inside the new pool's lifetime.
                SlowQueryReportJmx lateRelease = new SlowQueryReportJmx();
                lateRelease.poolName = poolName;
                lateRelease.releaseJmxRegistration(oldPool.getPool());

                assertTrue(server.isRegistered(oname),
                        "a release that finds the name taken back by a live pool must not unregister the MBean the new pool reports through");
                // The new pool adopted the old instance's registration instead of publishing one
                // of its own.
                assertSame(SlowQueryReportJmx.mbeans.get(poolName), oldOwner,
                        "the registry must still hold the registration the new pool adopted");
                assertNotNull(SlowQueryReportJmx.notifiers.get(poolName),
                        "the broadcaster the new pool's clients are attached to must stay in place");

                // And so must the client's subscription.
                st.execute(slowSql(3));
                assertTrue(received.stream().anyMatch(n -> n.getMessage().contains("SELECT 3")),
                        "the client's listener must still receive the new pool's notifications after the old pool's late release, received: " + received);
            }

            // The last close of the taken-over name releases it for good.
            newPool.close();
            assertFalse(server.isRegistered(oname), "the last live pool of a taken-over name must still release the registration");
            assertNull(SlowQueryReportJmx.mbeans.get(poolName), "the registry slot of the taken-over name must be released");
            assertNull(SlowQueryReportJmx.notifiers.get(poolName), "the broadcaster of the taken-over name must be released");
        } finally {
            try {
                // The listener is normally gone already, because the MBean was unregistered by the
                // close above.
                server.removeNotificationListener(oname, listener);
            } catch (ListenerNotFoundException | InstanceNotFoundException e) {
                // already gone - the pool cleanups above removed it, with the last registration
            }
        }
    }
}
