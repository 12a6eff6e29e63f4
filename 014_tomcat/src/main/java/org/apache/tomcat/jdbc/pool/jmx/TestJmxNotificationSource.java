package org.apache.tomcat.jdbc.pool.jmx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Verifies what a connection-pool JMX notification names as its source.
 *
 * <p>A registered {@code ConnectionPool} MBean names itself by its registered {@code ObjectName},
 * while a pool MBean that was never registered, or has been deregistered, falls back to a
 * {@code String} built from the pool name. In every case the notification must survive
 * serialization, as it does for a remote client.
 */
class TestJmxNotificationSource extends JdbcPoolBaseTest {

    /**
     * registerPoolMBean only compares names in this domain. The expected String sources spell the
     * same domain literally, so a change here must be made there as well.
     */
    private static final String POOL_DOMAIN = "tomcat.jdbc";

    /**
     * The notification types the pool sends. Each test sends every type in this order and checks
     * the notifications in the order the listener received them.
     */
    private static final String[] ALL_TYPES = {"INIT FAILED", "CONNECTION FAILED", "CONNECTION ABANDONED",
            "SLOW QUERY", "FAILED QUERY", "SUSPECT CONNECTION ABANDONED", "POOL EMPTY",
            "SUSPECT CONNECTION RETURNED"};

    /**
     * Serializes and deserializes through an in-memory buffer. A source or other field that cannot
     * be serialized throws NotSerializableException here, which fails the calling test.
     */
    private static Notification roundTrip(Notification notification) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(notification);
        }
        // Reading starts only after the writer is closed, because ObjectOutputStream buffers its
        // data until it is flushed.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (Notification) in.readObject();
        }
    }

    /**
     * Registers the data source through {@code preRegister} and returns the name of the pool MBean
     * that appeared in the pool domain, ignoring per-connection MBeans, or {@code null} if none did.
     */
    private ObjectName registerPoolMBean(MBeanServer server, DataSource ds, String role) throws Exception {
        // The platform server is shared by every test in the JVM. Snapshotting the domain before
        // preRegister lets the set difference below isolate only the names this registration
        // added.
        Set<ObjectName> before = server.queryNames(new ObjectName(POOL_DOMAIN + ":*"), null);
        // The nanoTime uid keeps each data source name distinct, so preRegister cannot collide
        // with a registration left by another test.
        ds.preRegister(server, new ObjectName("tomcat:type=FunctionalTestDataSource,role=" + role
                + ",uid=" + System.nanoTime()));
        Set<ObjectName> added = new HashSet<>(server.queryNames(new ObjectName(POOL_DOMAIN + ":*"), null));
        added.removeAll(before);
        for (ObjectName name : added) {
            // Per-connection MBeans carry a connections key and the pool MBean does not. If
            // several pool names were added, whichever the HashSet yields first is returned.
            if (name.getKeyProperty("connections") == null) {
                return name;
            }
        }
        return null;
    }

    /**
     * Every notification a registered pool sends, of every type, names the pool by its registered
     * {@code ObjectName}, carries increasing sequence numbers, and survives serialization.
     */
    @Test
    void everyNotificationOfARegisteredPoolNamesItsObjectNameAndSerializes() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJmxEnabled(true);
        // A unique pool name keeps this pool's MBean name distinct from those of other tests.
        ds.getPoolProperties().setName("JmxSource-" + System.nanoTime());

        ds.createPool();
        ObjectName poolOname = registerPoolMBean(server, ds, "notification-source");
        ConnectionPool jmxPool = ds.getPool().getJmxPool();

        // The listener fills this list and the test thread reads it, so it must tolerate
        // concurrent access.
        List<Notification> received = new CopyOnWriteArrayList<>();
        NotificationListener listener = (notification, handback) -> received.add(notification);

        // The assertions sit inside the try so that the listener is removed and the MBean
        // deregistered from the shared platform server even when one fails.
        try {
            Assertions.assertNotNull(poolOname, "an enabled pool must publish its MBean");
            Assertions.assertEquals(poolOname, jmxPool.getObjectName(),
                    "the MBean must know the name it was registered under");
            jmxPool.addListener(listener);
            for (String type : ALL_TYPES) {
                Assertions.assertTrue(jmxPool.notify(type, "message for " + type),
                        "the notification of type [" + type + "] must be reported as sent");
            }
            awaitUntil(() -> received.size() >= ALL_TYPES.length);

            // The wait asks for at least this many, but the count must match exactly, so a
            // duplicate delivery fails the test.
            Assertions.assertEquals(ALL_TYPES.length, received.size(), "every type must have reached the listener");
            // Starting at -1 lets a first sequence number of 0 pass. Every later number must be
            // strictly greater than the one before.
            long previousSequence = -1;
            for (int i = 0; i < ALL_TYPES.length; i++) {
                String type = ALL_TYPES[i];
                Notification notification = received.get(i);
                Assertions.assertEquals(type, notification.getType());
                // The sent message comes back prefixed with its type in brackets, e.g. "[SLOW
                // QUERY] message for SLOW QUERY".
                Assertions.assertEquals("[" + type + "] message for " + type, notification.getMessage());
                Assertions.assertTrue(notification.getSequenceNumber() > previousSequence,
                        "sequence numbers must keep increasing, got " + notification.getSequenceNumber() + " after " + previousSequence);
                previousSequence = notification.getSequenceNumber();
                Assertions.assertEquals(poolOname, notification.getSource(),
                        "the notification of type [" + type + "] must name the pool by the ObjectName it is registered under, "
                        + "since a serialized client only receives a notification whose source is serializable");

                // A remote client sees the notification only after it has been serialized and
                // deserialized, so every field it acts on must survive that delivery.
                Notification deserialized = roundTrip(notification);
                Assertions.assertEquals(notification.getType(), deserialized.getType(),
                        "the type must survive the delivery a serialized client sees");
                Assertions.assertEquals(notification.getMessage(), deserialized.getMessage(),
                        "the message must survive that delivery");
                Assertions.assertEquals(notification.getSequenceNumber(), deserialized.getSequenceNumber(),
                        "the sequence number must survive that delivery");
                Assertions.assertEquals(poolOname, deserialized.getSource(),
                        "the source must survive that delivery as the same pool name");
            }
        } finally {
            jmxPool.removeListener(listener);
            ds.postDeregister();
        }
    }

    /**
     * A pool MBean that was never registered names the pool by a {@code String} built from the pool
     * name, and its notifications of every type survive serialization.
     */
    @Test
    void everyNotificationOfAnUnregisteredPoolNamesThePoolAndSerializes() throws Exception {
        String poolName = "JmxSourceUnregistered-" + System.nanoTime();
        DataSource ds = newDataSource();
        // No setJmxEnabled(true) and no preRegister: the pool is built but no MBean is ever
        // registered, so there is no ObjectName for its notifications to name themselves by.
        ds.getPoolProperties().setName(poolName);

        ds.createPool();
        // No MBean exists for this pool, so the one built next is the only MBean and no server
        // ever holds it.
        Assertions.assertNull(ds.getPool().getJmxPool(), "the fixture must not have created a pool MBean to register");

        ConnectionPool unregistered = new ConnectionPool(ds.getPool());

        List<Notification> received = new CopyOnWriteArrayList<>();
        NotificationListener listener = (notification, handback) -> received.add(notification);
        unregistered.addListener(listener);

        for (String type : ALL_TYPES) {
            Assertions.assertTrue(unregistered.notify(type, "message for " + type),
                    "the notification of type [" + type + "] must be reported as sent");
        }
        awaitUntil(() -> received.size() >= ALL_TYPES.length);

        Assertions.assertEquals(ALL_TYPES.length, received.size(), "every type must have reached the listener");
        for (int i = 0; i < ALL_TYPES.length; i++) {
            String type = ALL_TYPES[i];
            Notification notification = received.get(i);
            Assertions.assertEquals(type, notification.getType());
            Assertions.assertNull(unregistered.getObjectName(), "this MBean was never registered, so it has no ObjectName");
            // Without a registered ObjectName the source is a String built from the pool name.
            Assertions.assertTrue(notification.getSource() instanceof String,
                    "the source of an unregistered pool MBean must be a string naming the pool, was "
                    + (notification.getSource() == null ? "null" : notification.getSource().getClass().getName()));
            String source = (String) notification.getSource();
            // For example, pool name "JmxSourceUnregistered-7" gives
            // "tomcat.jdbc:type=ConnectionPool,name=JmxSourceUnregistered-7".
            Assertions.assertEquals("tomcat.jdbc:type=ConnectionPool,name=" + poolName, source,
                    "the source must read like the shape of the name the pool would have been registered under");

            // The String source is serializable, so the notification survives a serialized delivery.
            Notification deserialized = roundTrip(notification);
            Assertions.assertEquals(notification.getType(), deserialized.getType());
            Assertions.assertEquals(notification.getMessage(), deserialized.getMessage());
            Assertions.assertEquals(notification.getSequenceNumber(), deserialized.getSequenceNumber());
            Assertions.assertEquals(source, deserialized.getSource(),
                    "the source must survive the delivery a serialized client sees");
        }

        unregistered.removeListener(listener);
    }

    /**
     * Delivers through the MBean server a client subscribes through, rather than to a
     * listener added straight onto the pool MBean.
     */
    @Test
    void aClientSubscribedThroughTheMBeanServerReadsThePoolNameAsSource() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJmxEnabled(true);
        ds.getPoolProperties().setName("JmxSourceSubscriber-" + System.nanoTime());

        ds.createPool();
        ObjectName poolOname = registerPoolMBean(server, ds, "notification-subscriber");
        ConnectionPool jmxPool = ds.getPool().getJmxPool();

        List<Notification> received = new CopyOnWriteArrayList<>();
        NotificationListener listener = (notification, handback) -> received.add(notification);

        try {
            Assertions.assertNotNull(poolOname, "an enabled pool must publish its MBean");
            // No filter and no handback: the subscription is made through the server by name, not
            // on the MBean object.
            server.addNotificationListener(poolOname, listener, null, null);
            try {
                Assertions.assertTrue(jmxPool.notify("POOL EMPTY", "pool is empty"),
                        "the notification must be reported as sent");
                // The wait returns on the first delivery, and the next line requires that there is
                // exactly one.
                awaitUntil(() -> !received.isEmpty());

                Assertions.assertEquals(1, received.size(), "a client subscribed through the MBean server must be reached");
                Notification notification = received.get(0);
                Assertions.assertEquals("POOL EMPTY", notification.getType());
                Assertions.assertEquals("[POOL EMPTY] pool is empty", notification.getMessage());
                // A registered pool is named by its ObjectName...
                Assertions.assertEquals(poolOname, notification.getSource(),
                        "the subscribed client must read the pool's ObjectName as the source");

                // ...and so is the same notification after serialization.
                Assertions.assertEquals(poolOname, roundTrip(notification).getSource(),
                        "that notification must also be deliverable to a serialized client");
            } finally {
                // Removed before postDeregister, while the name is still registered. For a name
                // the server no longer holds, removeNotificationListener throws
                // InstanceNotFoundException.
                server.removeNotificationListener(poolOname, listener);
            }
        } finally {
            ds.postDeregister();
        }
    }

    /**
     * Once the pool's MBean has been deregistered while the pool keeps running, the MBean no longer
     * answers with its old name, and its notifications name the pool by the same {@code String} an
     * unregistered pool MBean uses.
     */
    @Test
    void aNotificationOfADeregisteredPoolNamesThePoolNotTheReleasedName() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJmxEnabled(true);
        String poolName = "JmxSourceDeregistered-" + System.nanoTime();
        ds.getPoolProperties().setName(poolName);

        ds.createPool();
        ObjectName poolOname = registerPoolMBean(server, ds, "notification-deregistered");
        ConnectionPool jmxPool = ds.getPool().getJmxPool();

        List<Notification> received = new CopyOnWriteArrayList<>();
        NotificationListener listener = (notification, handback) -> received.add(notification);

        try {
            Assertions.assertNotNull(poolOname, "an enabled pool must publish its MBean");
            jmxPool.addListener(listener);

            // While the MBean is registered its name is the source: this is the control for the
            // assertions after the deregistration below.
            Assertions.assertTrue(jmxPool.notify("POOL EMPTY", "raised while registered"),
                    "the notification must be reported as sent");
            awaitUntil(() -> !received.isEmpty());
            Assertions.assertEquals(poolOname, received.get(0).getSource(),
                    "a notification raised while the MBean is registered must name the registration - "
                    + "the deregistration below must change the source because the name is gone, not "
                    + "because it was never there");

            // Deregister the MBean while the pool keeps running.
            ds.postDeregister();
            Assertions.assertFalse(server.isRegistered(poolOname), "the container's deregistration must have "
                    + "taken the pool MBean away");

            // The MBean's own view must agree with the server's isRegistered check above: after
            // deregistration it reports no name at all.
            Assertions.assertNull(jmxPool.getObjectName(), "an MBean the server has deregistered must not keep "
                    + "answering with the name it no longer holds: that name resolves to no MBean, and "
                    + "per-connection MBeans would still be published below a base that names nothing");

            Assertions.assertTrue(jmxPool.notify("POOL EMPTY", "raised after the deregistration"),
                    "a pool whose MBean was deregistered while the pool kept running still reports its "
                    + "conditions");
            // Index 0 is the control raised while registered. Index 1 is the one raised after
            // deregistration.
            awaitUntil(() -> received.size() >= 2);
            Notification raised = received.get(1);
            Assertions.assertEquals("[POOL EMPTY] raised after the deregistration",
                    raised.getMessage());
            // The source is a String again, exactly as for an MBean that was never registered.
            Assertions.assertTrue(raised.getSource() instanceof String, "the source of a notification raised "
                    + "after the deregistration must be the string naming the pool, as it is for an "
                    + "MBean that was never registered, was "
                    + (raised.getSource() == null ? "null" : raised.getSource().getClass().getName()));
            String source = (String) raised.getSource();
            // For example, pool name "JmxSourceDeregistered-42" gives
            // "tomcat.jdbc:type=ConnectionPool,name=JmxSourceDeregistered-42", which is the same
            // form an unregistered MBean uses.
            Assertions.assertEquals("tomcat.jdbc:type=ConnectionPool,name=" + poolName, source,
                    "a remote listener cannot correlate a notification with a deregistered name, so "
                    + "the source must at least identify the pool that reported the condition");

            // The String source also survives a serialized delivery.
            Assertions.assertEquals(source, roundTrip(raised).getSource(),
                    "that source must survive the delivery a serialized client sees");
        } finally {
            jmxPool.removeListener(listener);
            // The pool kept running after deregistration, so it is closed here. postDeregister
            // repeats so cleanup still happens when an assertion fails before the one in the try.
            ds.close();
            ds.postDeregister();
        }
    }
}
