package org.apache.tomcat.jdbc.pool.jmx;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.function.ThrowingSupplier;

/**
 * Functional tests for the built-in JMX monitor: when {@code jmx=true}, the
 * pool publishes its MBean and one MBean for every physical connection, and
 * both are kept in step with the pool and its traffic for as long as the
 * pool and the connections are alive.
 */
class TestJmxMonitor extends JdbcPoolBaseTest {

    private static final String POOL_DOMAIN = "tomcat.jdbc";

    private static long attr(MBeanServer server, ObjectName name, String attribute) throws Exception {
        // Attributes may come back as Integer or Long; widening to long keeps every assertEquals
        // on the long overload with the 0L and 1L literals.
        return ((Number) server.getAttribute(name, attribute)).longValue();
    }

    private static ObjectName uniqueDataSourceName(String role) throws MalformedObjectNameException {
        // System.nanoTime makes each DataSource name unique, so tests that share the platform
        // MBean server, or run again in the same JVM, never collide on a name.
        return new ObjectName("tomcat:type=FunctionalTestDataSource,role=" + role + ",uid=" + System.nanoTime());
    }

    /** Every MBean the pool publishes is registered under the tomcat.jdbc domain. */
    private static Set<ObjectName> poolMBeans(MBeanServer server) throws Exception {
        return server.queryNames(new ObjectName(POOL_DOMAIN + ":*"), null);
    }

    /** Registers the DataSource and returns the newly published pool MBean, or null if there is none. */
    private ObjectName registerAndFindPoolMBean(MBeanServer server, DataSource ds, ObjectName dsName) throws Exception {
        // The platform server is shared with every other pool in the JVM, so only the difference
        // between these two snapshots belongs to this DataSource.
        Set<ObjectName> before = poolMBeans(server);
        ds.preRegister(server, dsName);
        Set<ObjectName> after = new HashSet<>(poolMBeans(server));
        after.removeAll(before);
        for (ObjectName name : after) {
            // Connection MBeans carry the connections key property, the pool
            // MBean is the one without it.
            if (name.getKeyProperty("connections") == null) {
                return name;
            }
        }
        return null;
    }

    /** The connection MBeans currently registered for the pool with the given uid. */
    private static int connectionMBeanCount(MBeanServer server, ObjectName poolOname) throws Exception {
        // Connection MBeans carry the same uid as their pool MBean, which is how they are matched
        // to it; a pool name without a uid key would make uid null and throw at the equals call.
        String uid = poolOname.getKeyProperty("uid");
        int count = 0;
        for (ObjectName name : poolMBeans(server)) {
            if (name.getKeyProperty("connections") != null && uid.equals(name.getKeyProperty("uid"))) {
                count++;
            }
        }
        return count;
    }

    /** Asserts that the DataSource holds no ObjectName of a registered pool MBean. */
    private static void assertNoRegistrationHandle(DataSource ds) throws Exception {
        // The field is read by reflection. A null value means postDeregister has nothing left to
        // unregister.
        Field handle = DataSource.class.getDeclaredField("oname");
        handle.setAccessible(true);
        Assertions.assertNull(handle.get(ds),
                "the DataSource must not keep an ObjectName as a pool-MBean registration handle at this point");
    }

    @Test
    void poolMBeanTracksLiveTraffic() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        DataSource ds = newDataSource();
        // jmx is switched on before createPool, so the pool is created with it enabled.
        ds.getPoolProperties().setJmxEnabled(true);
        ds.createPool();

        ObjectName dsName = uniqueDataSourceName("live");
        ObjectName poolOname = registerAndFindPoolMBean(server, ds, dsName);
        try {
            Assertions.assertNotNull(poolOname, "an enabled pool must publish its MBean");
            Assertions.assertEquals(POOL_DOMAIN, poolOname.getDomain(),
                    "the pool MBean must be published under the " + POOL_DOMAIN + " domain");
            Assertions.assertEquals("ConnectionPool", poolOname.getKeyProperty("type"));
            Assertions.assertEquals(DataSource.class.getName(), poolOname.getKeyProperty("class"));

            // An idle pool holds exactly the one connection it was created with.
            Assertions.assertEquals(0L, attr(server, poolOname, "NumActive"));
            Assertions.assertEquals(1L, attr(server, poolOname, "NumIdle"));

            Connection borrowed = ds.getConnection();
            Assertions.assertEquals(1L, attr(server, poolOname, "NumActive"),
                    "NumActive must reflect the borrowed connection");
            Assertions.assertEquals(0L, attr(server, poolOname, "NumIdle"));

            borrowed.close();
            Assertions.assertEquals(0L, attr(server, poolOname, "NumActive"));
            Assertions.assertEquals(1L, attr(server, poolOname, "NumIdle"),
                    "NumIdle must reflect the returned connection");

            // Only a lower bound is asserted, so borrows and returns the pool makes on its own do
            // not fail the test.
            Assertions.assertTrue(attr(server, poolOname, "BorrowedCount") >= 1L,
                    "BorrowedCount must count borrows");
            Assertions.assertTrue(attr(server, poolOname, "ReturnedCount") >= 1L,
                    "ReturnedCount must count returns");
        } finally {
            // This runs in finally, so a failed assertion above still unregisters the MBean before
            // later tests query the shared server.
            ds.postDeregister();
            Assertions.assertFalse(server.isRegistered(poolOname),
                    "postDeregister must unregister the pool MBean");
            assertNoRegistrationHandle(ds);
        }
    }

    @Test
    void connectionMBeansFollowThePhysicalConnections() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJmxEnabled(true);
        // With initialSize and maxActive both 2, both physical connections exist from creation,
        // and the two borrows below use them without opening a third.
        ds.getPoolProperties().setMaxActive(2);
        ds.getPoolProperties().setInitialSize(2);
        ds.createPool();

        ObjectName dsName = uniqueDataSourceName("connections");
        // This snapshot is taken before registration, so the leftover check in finally covers the
        // pool MBean and the connection MBeans alike.
        Set<ObjectName> poolMBeansBefore = poolMBeans(server);
        ObjectName poolOname = registerAndFindPoolMBean(server, ds, dsName);
        try {
            Assertions.assertNotNull(poolOname);

            // Both physical connections are published up front, not on borrow.
            Assertions.assertEquals(2L, attr(server, poolOname, "NumIdle"));
            Assertions.assertEquals(2, connectionMBeanCount(server, poolOname),
                "every physical connection of an enabled pool must be published whether or not it has ever been borrowed");

            Connection first = ds.getConnection();
            Connection second = ds.getConnection();
            Assertions.assertEquals(2, connectionMBeanCount(server, poolOname),
                "borrowing a published connection must not publish it a second time");
            first.close();
            second.close();

            // Returned connections stay published, they are still pooled.
            Assertions.assertEquals(2, connectionMBeanCount(server, poolOname),
                "returned connections stay published, they are still pooled");

            // Let the connections expire so that testIdle reconnects them.
            ds.getPoolProperties().setMaxAge(1L);
            // maxAge is 1 ms and the sleep is 10 ms, so both connections are past their age when
            // testIdle runs; they were returned above, so testIdle sees them as idle.
            sleep(10L);
            ds.testIdle();
            Assertions.assertEquals(2L, attr(server, poolOname, "NumIdle"),
                "the reconnected connections went back to the idle pool");
            Assertions.assertEquals(2, connectionMBeanCount(server, poolOname),
                "a reconnect of a published connection keeps it published, with no second MBean for it");
        } finally {
            // close runs before postDeregister, and the check after both expects nothing this test
            // published to remain.
            ds.close();
            ds.postDeregister();
            // Closing the pool must unregister every MBean it published.
            Set<ObjectName> leftovers = new HashSet<>(poolMBeans(server));
            leftovers.removeAll(poolMBeansBefore);
            Assertions.assertTrue(leftovers.isEmpty(),
                    "closing the pool must unregister every MBean it published, left: " + leftovers);
        }
    }

    /** The pool MBean hands out neither the configured password nor a driver property holding it. */
    @Test
    void theJmxViewNeverExposesThePassword() throws Exception {
        final String secret = "s3cr3t-pool-password";
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJmxEnabled(true);
        ds.createPool();
        // The password is set only after createPool, so the connection already opened is not
        // affected; the assertions below still see it as configured.
        ds.getPoolProperties().setPassword(secret);

        ObjectName dsName = uniqueDataSourceName("credentials");
        ObjectName poolOname = registerAndFindPoolMBean(server, ds, dsName);
        try {
            Assertions.assertNotNull(poolOname, "an enabled pool must publish its MBean");
            ConnectionPoolMBean mbean = JMX.newMBeanProxy(server, poolOname, ConnectionPoolMBean.class);
            Assertions.assertEquals(secret, ds.getPoolProperties().getPassword(),
                    "the pool itself must still hold the configured password");
            // String.valueOf turns a null result into "null", so a getter that returns nothing
            // passes instead of throwing.
            Assertions.assertFalse(String.valueOf(mbean.getPassword()).contains(secret),
                    "the MBean must not hand out the password");

            Properties dbProperties = mbean.getDbProperties();
            Assertions.assertNotNull(dbProperties);
            for (String name : dbProperties.stringPropertyNames()) {
                // Each property value is compared for exact equality with the secret, so a
                // property may exist as long as it does not carry the password.
                Assertions.assertFalse(secret.equals(dbProperties.getProperty(name)),
                        "the JMX view of the driver properties must not carry the password, property " + name);
            }
        } finally {
            ds.postDeregister();
        }
    }

    /** Work done on a connection of a monitored pool must behave as on an unmonitored one. */
    @Test
    void monitoredConnectionsStayFullyFunctional() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJmxEnabled(true);
        ds.createPool();

        ObjectName dsName = uniqueDataSourceName("monitor");
        ObjectName poolOname = registerAndFindPoolMBean(server, ds, dsName);
        // A table name unique to this run keeps the rows counted below apart from those of other
        // tests on the same database.
        String table = uniqueTable();
        try {
            Assertions.assertNotNull(poolOname, "an enabled pool must publish its MBean");
            try (Connection c = ds.getConnection()) {
                Assertions.assertEquals("H2", c.getMetaData().getDatabaseProductName(),
                        "monitoring must not interfere with the connection");

                try (Statement s = c.createStatement()) {
                    s.execute("CREATE TABLE " + table + " (v INT)");
                    Assertions.assertEquals(1, s.executeUpdate(
                            "INSERT INTO " + table + " VALUES (1)"));
                }
            }
            // The try-with-resources block has already returned the connection, so no borrow is
            // still active at this point.
            Assertions.assertEquals(0L, attr(server, poolOname, "NumActive"));
            Assertions.assertEquals(1, adminRowCount(table),
                    "work done on a monitored connection must reach the database");
        } finally {
            ds.postDeregister();
        }
    }

    /**
     * The password must stay out of the driver properties the
     * {@link DataSource} bean exposes, while the other driver properties stay
     * visible and the pool keeps working.
     */
    @Test
    void theDataSourceBeanSurfaceNeverExposesThePassword() throws Exception {
        final String secret = "s3cr3t-pool-password";
        DataSource ds = newDataSource();
        ds.createPool();

        // Both are set after createPool, so the pool's existing connection is not affected by
        // them.
        ds.setPassword(secret);
        ds.setConnectionProperties("appconfigured=yes");

        Properties dbProperties = ds.getDbProperties();
        Assertions.assertNotNull(dbProperties);
        for (String name : dbProperties.stringPropertyNames()) {
            Assertions.assertFalse(secret.equals(dbProperties.getProperty(name)),
                    "the bean view of the driver properties must not carry the password, property " + name);
        }
        // The other properties stay visible.
        Assertions.assertEquals("yes", dbProperties.getProperty("appconfigured"),
                "the sanitization must still show every other driver property");

        // Changes to the exposed properties must not reach the pool's own ones.
        dbProperties.setProperty("injected", "through-the-view");
        // This read goes to the pool's own properties, not to the copy returned above, so a write
        // through the view shows up here only if the view is the live object.
        Assertions.assertNull(ds.getPoolProperties().getDbProperties().getProperty("injected"),
                "the exposed db-properties must be a view, not the live object");

        // The view must not break anything, the pool itself keeps using the
        // real properties.
        Assertions.assertDoesNotThrow(() -> ds.getConnection().close());
    }

    /**
     * A closed pool must leave the JMX registry instead of leaving an MBean
     * behind that reports a pool which can no longer hand out anything.
     */
    @Test
    void closingThePoolUnregistersItsMBean() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJmxEnabled(true);
        ds.createPool();

        ObjectName dsName = uniqueDataSourceName("closed");
        ObjectName poolOname = registerAndFindPoolMBean(server, ds, dsName);
        Assertions.assertNotNull(poolOname, "an enabled pool must publish its MBean");

        // Only close is called here: unregistering the MBean must not depend on postDeregister.
        ds.close();

        Assertions.assertFalse(server.isRegistered(poolOname),
                "closing the pool must unregister its MBean instead of letting it report a dead pool");
        assertNoRegistrationHandle(ds);
        // Deregistering after the close must be a clean no-op.
        Assertions.assertDoesNotThrow(ds::postDeregister);
    }

    /**
     * preRegister may run before the pool exists, when the pool MBean cannot
     * be built yet; it must not fail, publish nothing and leave postDeregister
     * a clean no-op.
     */
    @Test
    void registrationBeforeThePoolExistsKeepsTheContainerCallback() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJmxEnabled(true);
        // Deliberately no createPool yet.

        ObjectName dsName = uniqueDataSourceName("nopool");
        Set<ObjectName> before = poolMBeans(server);
        // The lambda returns an ObjectName, so it fits both Executable and ThrowingSupplier; the
        // cast picks one overload of assertDoesNotThrow.
        Assertions.assertDoesNotThrow((ThrowingSupplier<ObjectName>) () -> ds.preRegister(server, dsName),
                "preRegister must not fail over a pool that does not exist yet");

        // Nothing is published without a pool.
        Set<ObjectName> after = new HashSet<>(poolMBeans(server));
        after.removeAll(before);
        Assertions.assertTrue(after.isEmpty(),
                "a pool that does not exist yet must not publish MBeans, added: " + after);
        assertNoRegistrationHandle(ds);
        Assertions.assertDoesNotThrow((Executable) ds::postDeregister,
                "deregistering a DataSource whose pool MBean was never published must be a clean no-op");
    }

    /** With jmx disabled (default) nothing is published. */
    @Test
    void disabledJmxPublishesNothing() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        DataSource ds = newDataSource();
        // jmx is left at its default here, so preRegister runs on a pool that was created with jmx
        // disabled.
        ds.createPool();

        ObjectName dsName = uniqueDataSourceName("disabled");
        Set<ObjectName> before = poolMBeans(server);
        ds.preRegister(server, dsName);
        try {
            Set<ObjectName> after = new HashSet<>(poolMBeans(server));
            after.removeAll(before);
            Assertions.assertTrue(after.isEmpty(),
                    "a JMX-disabled pool must not publish MBeans, added: " + after);
        } finally {
            ds.postDeregister();
        }
    }

}
