package org.apache.tomcat.jdbc.pool.interceptor;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.MBeanFeatureInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Checks the management surface of the MBean that {@link SlowQueryReportJmx} registers under the pool's name:
 * its attributes, its {@code resetStats} operation and the values read through the platform MBean server.
 */
class TestSlowQueryJmxMBeanSurface extends JdbcPoolBaseTest {

    private DataSource reportingPoolNamed(String name) {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setName(name);
        // threshold=-1 makes even a trivial SELECT count as slow, so every executed statement is
        // recorded. The SlowQueriesCD length checks below depend on that.
        ds.setJdbcInterceptors(SlowQueryReportJmx.class.getName() + "(notifyPool=false,threshold=-1)");
        // No eager connection: the registration happens when the first connection is borrowed.
        ds.getPoolProperties().setInitialSize(0);
        return ds;
    }

    /**
     * The name under which the interceptor registers its MBean for the given pool.
     */
    private static ObjectName objectNameFor(String poolName) throws Exception {
        // Must match the name the interceptor registers under. The platform MBean server is
        // JVM-wide, so every test passes a name with a unique suffix.
        return new ObjectName("tomcat.jdbc:type=" + SlowQueryReportJmx.class.getName() + ",name=" + poolName);
    }

    private static Set<String> attributeNames(MBeanInfo info) {
        return Arrays.stream(info.getAttributes()).map(MBeanFeatureInfo::getName).collect(Collectors.toSet());
    }

    private static Set<String> operationNames(MBeanInfo info) {
        return Arrays.stream(info.getOperations()).map(MBeanFeatureInfo::getName).collect(Collectors.toSet());
    }

    /**
     * @see SlowQueryReportJmxMBean
     *
     * Pins the management surface the MBean exposes: exactly the attributes of the management interface, and
     * {@code resetStats} as an invocable operation without a return value.
     */
    @Test
    void mBeanInfoExposesEveryAdvertisedAttributeAndOperation() throws Exception {
        // The nanoTime suffix keeps this registration and the per-name statistics apart from those
        // of other tests in the same JVM.
        String poolName = "JmxSurface-" + System.nanoTime();
        DataSource ds = reportingPoolNamed(poolName);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname = objectNameFor(poolName);

        // The connection stays borrowed for the whole check, so the pool is in use and the MBean
        // stays registered while it is inspected.
        try (Connection con = ds.getConnection()) {
            Assertions.assertTrue(server.isRegistered(oname),
                    "the interceptor MBean must be registered once the pool is in use");

            MBeanInfo info = server.getMBeanInfo(oname);
            Set<String> attributes = attributeNames(info);
            // The comparison is exact. An attribute added to or removed from the management
            // interface fails here until this set is updated.
            Assertions.assertEquals(new HashSet<>(Arrays.asList("PoolName", "PoolNames", "SlowQueriesCD")), attributes,
                    "the attributes the descriptor and the implementation javadoc advertise must be exactly " +
                            "the attributes of the Standard MBean interface");
            Assertions.assertFalse(attributes.contains("NotifyPool"),
                    "notifyPool is per-interceptor-instance configuration, not management state: every " +
                            "instance routes its own notifications from its own copy, so a JMX write would " +
                            "re-route only the connection owning the registration");

            Assertions.assertTrue(operationNames(info).contains("resetStats"),
                    "resetStats() must be an operation of the management interface, found: " +
                            operationNames(info));

            // orElse(null) lets the assertNotNull below fail with the list of operations found,
            // instead of a bare NoSuchElementException.
            MBeanOperationInfo reset = Arrays.stream(info.getOperations())
                    .filter(op -> "resetStats".equals(op.getName()))
                    .findFirst()
                    .orElse(null);
            Assertions.assertNotNull(reset,
                    "resetStats() must be invocable, found: " + operationNames(info));
            // MBeanOperationInfo reports a void operation with the return type name "void".
            Assertions.assertEquals("void", reset.getReturnType(),
                    "resetStats() is declared without a return value, as the descriptor states");
        }
    }

    /**
     * @see SlowQueryReportJmxMBean
     *
     * Pins the two read-only attributes other than {@code SlowQueriesCD}.
     */
    @Test
    void poolNameAndPoolNamesAreReadableThroughTheServer() throws Exception {
        String poolName = "JmxPoolName-" + System.nanoTime();
        String otherPoolName = "JmxPoolName-Other-" + System.nanoTime();
        DataSource reporting = reportingPoolNamed(poolName);
        // A pool that records statistics without registering an MBean.
        DataSource statsOnly = newDataSource();
        statsOnly.getPoolProperties().setName(otherPoolName);
        // Plain SlowQueryReport records statistics but registers no MBean. The only way this pool
        // can show up in PoolNames is through its recorded statistics.
        statsOnly.setJdbcInterceptors(SlowQueryReport.class.getName() + "(threshold=-1)");

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname = objectNameFor(poolName);

        try (Connection con = reporting.getConnection();
                Connection other = statsOnly.getConnection();
                Statement st = other.createStatement()) {
            // The statement runs on the stats-only pool, so that pool holds recorded statistics
            // while the other MBean is read.
            st.execute("SELECT 1");

            Assertions.assertEquals(poolName, server.getAttribute(oname, "PoolName"),
                    "the PoolName attribute must report the pool the MBean was registered for");

            Object poolNames = server.getAttribute(oname, "PoolNames");
            Assertions.assertInstanceOf(String[].class, poolNames,
                    "PoolNames must be readable as a String array");
            Set<String> names = new HashSet<>(Arrays.asList((String[]) poolNames));
            Assertions.assertTrue(names.contains(poolName),
                    "PoolNames must contain this MBean's pool, found: " + names);
            Assertions.assertTrue(names.contains(otherPoolName),
                    "PoolNames must contain every pool that holds recorded statistics, found: " + names);
        }
    }

    /**
     * @see SlowQueryReportJmxMBean
     *
     * Proves the {@code resetStats} operation clears the recorded statistics and that recording resumes after it.
     */
    @Test
    void resetStatsIsInvocableAndClearsTheRecordedStatistics() throws Exception {
        String poolName = "JmxResetStats-" + System.nanoTime();
        DataSource ds = reportingPoolNamed(poolName);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname = objectNameFor(poolName);

        try (Connection con = ds.getConnection()) {
            try (Statement st = con.createStatement()) {
                st.execute("SELECT 1");
            }
            Assertions.assertEquals(1, ((CompositeData[]) server.getAttribute(oname, "SlowQueriesCD")).length,
                    "the query must have been recorded before the reset");

            // Null parameters and a null signature invoke the no-argument overload. A void
            // operation answers null through the server.
            Assertions.assertNull(server.invoke(oname, "resetStats", null, null),
                    "resetStats() is declared with a void return type");

            Assertions.assertEquals(0, ((CompositeData[]) server.getAttribute(oname, "SlowQueriesCD")).length,
                    "invoking resetStats() must empty the statistics exposed through the MBean");
            // Checks the underlying map as well as the MBean view, so a getter that merely hides
            // entries cannot pass.
            Assertions.assertTrue(SlowQueryReport.getPoolStats(poolName).isEmpty(),
                    "invoking resetStats() must clear the pool's statistics map, still holding: " +
                            SlowQueryReport.getPoolStats(poolName).keySet());

            // The same connection keeps recording after the reset, so the reset empties the
            // statistics without stopping their collection.
            try (Statement st = con.createStatement()) {
                st.execute("SELECT 2");
            }
            Assertions.assertEquals(1, ((CompositeData[]) server.getAttribute(oname, "SlowQueriesCD")).length,
                    "statistics must accumulate again after the reset");
        }
    }

    /**
     * @see SlowQueryReportJmxMBean
     *
     * The statistics map is keyed by pool name, so the {@code resetStats()} of the name's MBean clears the
     * shared map for all live pools of that name.
     */
    @Test
    void resetStatsClearsTheStatisticsEveryPoolOfTheNameShares() throws Exception {
        String poolName = "JmxResetShared-" + System.nanoTime();
        DataSource owner = reportingPoolNamed(poolName);
        // Both pools carry the same name and so book into one statistics map behind one
        // ObjectName.
        DataSource sharer = reportingPoolNamed(poolName);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname = objectNameFor(poolName);

        // Resources open in order: the owner borrows first and takes the registration. The query
        // then runs only on the sharer.
        try (Connection ownerCon = owner.getConnection();
                Connection sharerCon = sharer.getConnection();
                Statement st = sharerCon.createStatement()) {
            st.execute("SELECT 1");
            Assertions.assertEquals(1, ((CompositeData[]) server.getAttribute(oname, "SlowQueriesCD")).length,
                    "the query of the same-named pool must show up in the one registered MBean");

            server.invoke(oname, "resetStats", null, null);

            Assertions.assertTrue(SlowQueryReport.getPoolStats(poolName).isEmpty(),
                    "statistics are keyed by pool name, so resetStats() through that name's MBean clears " +
                            "the map all live pools of the name share, still holding: " +
                            SlowQueryReport.getPoolStats(poolName).keySet());
            // The owner's MBean reads the same per-name map, so its view is empty too.
            Assertions.assertEquals(0, ((CompositeData[]) server.getAttribute(oname, "SlowQueriesCD")).length,
                    "the exposed statistics must be empty for the owning pool as well");
        }
    }

    /**
     * @see SlowQueryReportJmxMBean
     *
     * Pins the attribute getter's tolerance towards a missing statistics map: no JMX client may get null in
     * its hands for the advertised {@code [Ljavax.management.openmbean.CompositeData;} attribute.
     *
     * Scenario: the statistics of the last live pool of a name are released by
     * {@code SlowQueryReport.releaseStatistics} while the MBean of that name is still registered, because
     * {@code releaseJmxRegistration} has not run yet.
     */
    @Test
    void slowQueriesCDIsAnEmptyArrayWhileTheReleasedStatisticsOutliveTheRegistration() throws Exception {
        String poolName = "JmxReleasedStats-" + System.nanoTime();
        DataSource ds = reportingPoolNamed(poolName);
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname = objectNameFor(poolName);
        // Stays null if the borrow fails. The finally block then still runs the release with a
        // null pool.
        ConnectionPool pool = null;

        try {
            try (Connection con = ds.getConnection();
                    Statement st = con.createStatement()) {
                st.execute("SELECT 1");
            }
            // Captured after the connection is returned. Both releaseStatistics and the manual
            // teardown need the pool itself.
            pool = ds.getPool();
            Assertions.assertEquals(1, ((CompositeData[]) server.getAttribute(oname, "SlowQueriesCD")).length,
                    "the premise: the query must have been recorded while the pool was live");

            // A one-pool name, so the release removes the statistics right away.
            Assertions.assertTrue(SlowQueryReport.releaseStatistics(pool),
                    "the premise: the pool must have been the last live pool of the name");
            // The test needs a window where the statistics are gone but the registration remains.
            // This assertion and the next prove the window exists.
            Assertions.assertTrue(server.isRegistered(oname),
                    "the premise: the MBean of the name must still be registered");
            Assertions.assertNull(SlowQueryReport.getPoolStats(poolName),
                    "the premise: the statistics map of the name must be gone");

            // Read through the server, so the value a JMX client would see is checked, not just
            // the Java getter.
            Object value = server.getAttribute(oname, "SlowQueriesCD");
            Assertions.assertNotNull(value,
                    "a client that reads the attribute - advertised as [Ljavax.management.openmbean.CompositeData; - "
                            + "through the still-registered MBean must never get null in its hands");
            Assertions.assertEquals(0, ((CompositeData[]) value).length,
                    "with the statistics gone the attribute must degrade to the empty array, the way "
                            + "getPoolNames() degrades to an empty String array");
        } finally {
            // The pool is closed before the manual release, so no live pool of the name remains
            // when the registration is dropped.
            ds.close();

            // Complete the release by hand so the name is unregistered for the rest of the test JVM.
            SlowQueryReportJmx lateRelease = new SlowQueryReportJmx();
            // This interceptor was never attached to a pool. The field is set so the release acts
            // on this test's name.
            lateRelease.poolName = poolName;
            lateRelease.releaseJmxRegistration(pool);
            // A registration left behind would outlive this test in the shared platform MBean
            // server.
            Assertions.assertFalse(server.isRegistered(oname),
                    "teardown premise: completing the release must leave the name unregistered");
        }
    }

    /**
     * @see #slowQueriesCDIsAnEmptyArrayWhileTheReleasedStatisticsOutliveTheRegistration()
     *
     * The tolerance does not depend on a closing pool: the read also degrades for a name that never held
     * statistics.
     */
    @Test
    void slowQueriesCDIsEmptyArrayForANameThatHoldsNoStatistics() throws Exception {
        // The getter is called directly on a detached interceptor. No pool and no MBean server are
        // involved.
        SlowQueryReportJmx interceptor = new SlowQueryReportJmx();
        interceptor.poolName = "JmxNoStats-" + System.nanoTime();
        // Guards against the test passing because some other test left a map under the name.
        Assertions.assertNull(SlowQueryReport.getPoolStats(interceptor.poolName),
                "the premise: no statistics map may be registered under the name");

        Assertions.assertEquals(0, interceptor.getSlowQueriesCD().length,
                "with no statistics map the read must degrade to the empty array, not to a null a JMX "
                        + "client has to trip over");
    }
}
