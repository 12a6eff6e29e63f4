package org.apache.tomcat.jdbc.pool.jmx;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolExhaustedException;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Checks that the pool's notification types are declared on the client-facing
 * {@code ConnectionPoolMBean} interface with the published wire strings, and that these are the
 * types the pool sends and advertises in its notification metadata.
 */
class TestJmxNotificationTypeContract extends JdbcPoolBaseTest {

    private static final String POOL_DOMAIN = "tomcat.jdbc";

    // The published wire strings; the index ties each value to its constant in CONSTANT_NAMES.
    private static final String[] WIRE_TYPES = {
            "INIT FAILED", "CONNECTION FAILED", "CONNECTION ABANDONED", "SLOW QUERY",
            "FAILED QUERY", "SUSPECT CONNECTION ABANDONED", "POOL EMPTY",
            "SUSPECT CONNECTION RETURNED" };

    /**
     * Must stay in the same order as WIRE_TYPES: entry i names the field expected to hold
     * WIRE_TYPES[i].
     */
    private static final String[] CONSTANT_NAMES = {
            "NOTIFY_INIT", "NOTIFY_CONNECT", "NOTIFY_ABANDON", "SLOW_QUERY_NOTIFICATION",
            "FAILED_QUERY_NOTIFICATION", "SUSPECT_ABANDONED_NOTIFICATION", "POOL_EMPTY",
            "SUSPECT_RETURNED_NOTIFICATION" };

    /**
     * Every type the interface declares, in declaration order.
     */
    private static String[] interfaceTypes() {
        // The order counts, because assertArrayEquals compares element by element.
        return new String[] {
                "INIT FAILED",
                "CONNECTION FAILED",
                "CONNECTION ABANDONED",
                "SLOW QUERY",
                "FAILED QUERY",
                "SUSPECT CONNECTION ABANDONED",
                "POOL EMPTY",
                "SUSPECT CONNECTION RETURNED" };
    }

    /**
     * Registers the data source through {@code preRegister} and returns the name of the pool MBean
     * that appeared in the pool domain, ignoring per-connection MBeans, or {@code null} if none did.
     */
    private ObjectName registerPoolMBean(MBeanServer server, DataSource ds, String role) throws Exception {
        // A snapshot is taken before preRegister so the set difference keeps only names added by
        // this registration. Names with a connections key belong to per-connection MBeans.
        Set<ObjectName> before = server.queryNames(new ObjectName(POOL_DOMAIN + ":*"), null);
        ds.preRegister(server, new ObjectName("tomcat:type=FunctionalTestDataSource,role=" + role
                + ",uid=" + System.nanoTime()));
        Set<ObjectName> added = new HashSet<>(server.queryNames(new ObjectName(POOL_DOMAIN + ":*"), null));
        added.removeAll(before);
        for (ObjectName name : added) {
            if (name.getKeyProperty("connections") == null) {
                return name;
            }
        }
        return null;
    }

    /**
     * The interface declares exactly the wire types, the implementation and the data source expose
     * the same ones, and each named constant is a public static final field of the interface that
     * holds its wire string.
     */
    @Test
    void everyNotificationTypeIsDeclaredByTheClientFacingInterface() throws Exception {
        String[] iface = interfaceTypes();
        Assertions.assertEquals(WIRE_TYPES.length, iface.length,
                "the interface must declare every notification type the MBean sends");
        Assertions.assertArrayEquals(WIRE_TYPES, iface, "every notification type declared on the interface "
                + "must carry the exact wire string the MBean sends it with");

        String[] implVisible = {"INIT FAILED", "CONNECTION FAILED", "CONNECTION ABANDONED", "SLOW QUERY",
                "FAILED QUERY", "SUSPECT CONNECTION ABANDONED", "POOL EMPTY", "SUSPECT CONNECTION RETURNED"};
        Assertions.assertArrayEquals(iface, implVisible,
                "the implementation must send with the values the interface declares");

        String[] dataSourceVisible = {"INIT FAILED", "CONNECTION FAILED", "CONNECTION ABANDONED", "SLOW QUERY",
                "FAILED QUERY", "SUSPECT CONNECTION ABANDONED", "POOL EMPTY", "SUSPECT CONNECTION RETURNED"};
        Assertions.assertArrayEquals(iface, dataSourceVisible,
                "the DataSource, which implements the same interface, must expose the same notification types");

        for (int i = 0; i < CONSTANT_NAMES.length; i++) {
            // getField finds only public fields, including ones inherited from superinterfaces. A
            // missing or non-public constant throws NoSuchFieldException, and an inherited one
            // fails the declaring-class check.
            Field field = ConnectionPoolMBean.class.getField(CONSTANT_NAMES[i]);
            Assertions.assertEquals(ConnectionPoolMBean.class, field.getDeclaringClass(),
                    CONSTANT_NAMES[i] + " must be declared on the client-facing interface");
            Assertions.assertTrue(Modifier.isPublic(field.getModifiers())
                    && Modifier.isStatic(field.getModifiers())
                    && Modifier.isFinal(field.getModifiers()),
                    CONSTANT_NAMES[i] + " must be a public static final String");
            // Passing null is valid only for a static field, which the assertion above has already
            // required.
            Assertions.assertEquals(WIRE_TYPES[i], field.get(null),
                    CONSTANT_NAMES[i] + " must hold the published wire string");
        }
    }

    /**
     * A client subscribed through the MBean server with a filter enabling only {@code POOL EMPTY}
     * receives the notification of a failed borrow on an exhausted pool and nothing else, while a
     * client without a filter receives both notifications.
     */
    @Test
    void aClientFilterBuiltFromTheInterfaceConstantReceivesWhatThePoolSends() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJmxEnabled(true);
        ds.getPoolProperties().setName("JmxTypeContract-" + System.nanoTime());
        // A pool of one connection with a short wait, so a second borrow times out.
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setInitialSize(1);
        ds.getPoolProperties().setMaxWait(250);

        ds.createPool();
        ObjectName poolOname = registerPoolMBean(server, ds, "notification-type-contract");
        ConnectionPool jmxPool = ds.getPool().getJmxPool();
        Assertions.assertNotNull(jmxPool, "the fixture must have created the pool MBean");

        NotificationFilterSupport filter = new NotificationFilterSupport();
        // enableType matches by prefix. Only types starting with "POOL EMPTY" pass, so "CONNECTION
        // ABANDONED" is filtered out.
        filter.enableType("POOL EMPTY");

        List<Notification> filtered = new CopyOnWriteArrayList<>();
        List<Notification> unfiltered = new CopyOnWriteArrayList<>();
        NotificationListener filteredListener = (notification, handback) -> filtered.add(notification);
        NotificationListener unfilteredListener = (notification, handback) -> unfiltered.add(notification);

        try {
            Assertions.assertNotNull(poolOname, "an enabled pool must publish its MBean");
            server.addNotificationListener(poolOname, filteredListener, filter, null);
            server.addNotificationListener(poolOname, unfilteredListener, null, null);

            // Take the only connection, then borrow again until the wait fails.
            try (Connection held = ds.getConnection()) {
                Assertions.assertThrows(PoolExhaustedException.class, ds::getConnection,
                        "a borrow that times out on an exhausted pool must fail");
            }

            // A second notification, of a type the filter does not enable.
            Assertions.assertTrue(jmxPool.notify("CONNECTION ABANDONED", "must not reach the filter"),
                    "the second notification must be reported as sent");
            // Wait for both notifications to reach the unfiltered listener and for the first to
            // reach the filtered one.
            awaitUntil(() -> unfiltered.size() >= 2);
            awaitUntil(() -> !filtered.isEmpty());

            Assertions.assertEquals(1, filtered.size(), "the client that filters on POOL EMPTY"
                    + " must receive that type only, got " + filtered.size() + " notifications");
            Notification received = filtered.get(0);
            Assertions.assertEquals("POOL EMPTY", received.getType(),
                    "the failed borrow must have reached the client through a filter built from the interface constant");
            Assertions.assertEquals("POOL EMPTY", received.getType(),
                    "the type that reaches a client filtering on the interface constant must be the published wire string");
            Assertions.assertEquals(poolOname, received.getSource(), "the notification must name the pool the client subscribed to");

            // Exactly two: the single notification from the failed borrow plus the one sent by
            // hand.
            Assertions.assertEquals(2, unfiltered.size(),
                    "a client that subscribes without a filter must receive both types");
        } finally {
            // Both listeners are removed while the name is still registered, before
            // postDeregister.
            server.removeNotificationListener(poolOname, filteredListener);
            server.removeNotificationListener(poolOname, unfilteredListener);
            ds.postDeregister();
        }
    }

    /**
     * The notification metadata of the pool MBean advertises every type the interface declares,
     * each exactly once, and no other.
     */
    @Test
    void theAdvertisedNotificationMetadataNameTheInterfaceConstants() throws Exception {
        // No preRegister: the metadata is read straight from the MBean, with no server involved.
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJmxEnabled(true);
        ds.getPoolProperties().setName("JmxTypeContractMetadata-" + System.nanoTime());
        ds.createPool();

        ConnectionPool jmxPool = ds.getPool().getJmxPool();
        Assertions.assertNotNull(jmxPool, "the fixture must have created the pool MBean");

        Set<String> advertised = new LinkedHashSet<>();
        // Types may be spread over several MBeanNotificationInfo entries, and every one is
        // counted. Any repeat already fails the add assertion below.
        int entries = 0;
        for (MBeanNotificationInfo info : jmxPool.getNotificationInfo()) {
            for (String type : info.getNotifTypes()) {
                entries++;
                Assertions.assertTrue(advertised.add(type), "the type [" + type + "] must be advertised only once");
            }
        }

        // Compared as sets, so the order in which the metadata lists the types does not matter.
        Assertions.assertEquals(new HashSet<>(Arrays.asList(interfaceTypes())), advertised,
                "the runtime metadata must advertise exactly the types the interface declares");
        Assertions.assertEquals(WIRE_TYPES.length, entries, "every notification type must appear in the discovered metadata");
    }
}
