/*
 * Checks that changing the suspect timeout over JMX on a running pool schedules or cancels the
 * pool cleaner, counted through the JVM-wide list that ConnectionPool.getPoolCleaners returns.
 * Each test takes a baseline before it creates its pool and compares counts against it, since
 * other pools can hold cleaners of their own. poolWithSweeperOff builds a pool with an eviction
 * interval but every sweeper trigger off, and the third test keeps abandoned removal on so that
 * the cleaner still has another reason to run.
 */
package org.apache.tomcat.jdbc.pool.jmx;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The suspect check only runs from the pool cleaner, so changing the suspect timeout over JMX must start
 * or stop that cleaner as the remaining sweeper triggers require.
 */
class TestSuspectTimeoutPoolCleaner extends JdbcPoolBaseTest {

    /** The number of pool cleaners currently scheduled. */
    private static int scheduledCleaners() {
        // Fully qualified because the unqualified ConnectionPool in this package is the JMX class.
        return org.apache.tomcat.jdbc.pool.ConnectionPool.getPoolCleaners().size();
    }

    /** A JMX-enabled pool with an eviction timer but every sweeper trigger turned off. */
    private DataSource poolWithSweeperOff() throws Exception {
        DataSource ds = newDataSource();
        PoolConfiguration properties = ds.getPoolProperties();
        properties.setJmxEnabled(true);
        // A nonzero eviction interval, which the assertions show a trigger needs before it enables
        // the sweeper.
        properties.setTimeBetweenEvictionRunsMillis(1000);
        // Every trigger the sweeper could use is turned off, so the suspect timeout set later is
        // its only cause.
        properties.setRemoveAbandoned(false);
        properties.setSuspectTimeout(0);
        properties.setTestWhileIdle(false);
        properties.setMinEvictableIdleTimeMillis(0);
        properties.setMaxAge(0);
        ds.createPool();
        return ds;
    }

    /**
     * Returns the JMX-side wrapper whose setters are under test, and fails early if JMX was not
     * enabled.
     */
    private static ConnectionPool jmxBeanOf(DataSource ds) {
        ConnectionPool jmxPool = ds.getPool().getJmxPool();
        Assertions.assertNotNull(jmxPool, "a pool created with JMX enabled must expose its MBean object");
        return jmxPool;
    }

    @Test
    void enablingSuspectTimeoutOverJmxStartsThePoolCleaner() throws Exception {
        // The cleaner list is shared by every pool in the JVM, so each test takes its own baseline.
        int baseline = scheduledCleaners();
        DataSource ds = poolWithSweeperOff();
        org.apache.tomcat.jdbc.pool.ConnectionPool pool = ds.getPool();

        Assertions.assertFalse(pool.getPoolProperties().isPoolSweeperEnabled(),
                "the fixture must start with the sweeper disabled");
        Assertions.assertEquals(baseline, scheduledCleaners(),
                "a pool with the sweeper disabled must not have scheduled a cleaner");

        // A nonzero timeout set through the JMX bean rather than the properties, so any cleaner
        // change must come from that setter.
        jmxBeanOf(ds).setSuspectTimeout(60);

        Assertions.assertEquals(60, pool.getPoolProperties().getSuspectTimeout(), "the attribute must be set on the"
                + " running pool");
        Assertions.assertTrue(pool.getPoolProperties().isPoolSweeperEnabled(),
                "a suspect timeout over the eviction timer enables the sweeper");
        Assertions.assertEquals(baseline + 1, scheduledCleaners(), "setting the suspect timeout on a running pool"
                + " over JMX must schedule the pool cleaner that runs the suspect check, since that check only"
                + " ever runs from the cleaner task");
    }

    @Test
    void droppingSuspectTimeoutOverJmxStopsThePoolCleanerItStarted() throws Exception {
        int baseline = scheduledCleaners();
        DataSource ds = poolWithSweeperOff();
        org.apache.tomcat.jdbc.pool.ConnectionPool pool = ds.getPool();

        // Turns the sweeper on first, so there is a cleaner for the next step to stop.
        jmxBeanOf(ds).setSuspectTimeout(120);
        Assertions.assertEquals(baseline + 1, scheduledCleaners(),
                "precondition: enabling suspect detection must have scheduled the cleaner");

        // Zero turns suspect detection off; with no other trigger left, the cleaner count should
        // fall back to the baseline.
        jmxBeanOf(ds).setSuspectTimeout(0);

        Assertions.assertFalse(pool.getPoolProperties().isPoolSweeperEnabled(),
                "with every other trigger off, dropping the timeout must disable the sweeper");
        Assertions.assertEquals(baseline, scheduledCleaners(), "disabling the sweeper's only trigger over JMX must"
                + " terminate the cleaner it started for it, instead of leaving it running without work");
    }

    @Test
    void togglingSuspectTimeoutOverJmxKeepsACleanerStartedForAnotherTrigger() throws Exception {
        int baseline = scheduledCleaners();
        DataSource ds = newDataSource();
        PoolConfiguration properties = ds.getPoolProperties();
        properties.setJmxEnabled(true);
        properties.setTimeBetweenEvictionRunsMillis(1000);
        // Abandoned removal is the other trigger, keeping the sweeper enabled however the suspect
        // timeout changes.
        properties.setRemoveAbandoned(true);
        ds.createPool();
        org.apache.tomcat.jdbc.pool.ConnectionPool pool = ds.getPool();

        Assertions.assertTrue(pool.getPoolProperties().isPoolSweeperEnabled(),
                "removing abandoned connections over the eviction timer enables the sweeper");
        Assertions.assertEquals(baseline + 1, scheduledCleaners(),
                "a pool with the sweeper enabled must have scheduled its cleaner at init");

        ConnectionPool jmxPool = jmxBeanOf(ds);
        // The cleaner count must stay at baseline + 1: no second cleaner is added and the existing
        // one is not stopped.
        jmxPool.setSuspectTimeout(45);
        Assertions.assertEquals(baseline + 1, scheduledCleaners(), "enabling suspect detection while abandoned"
                + " removal already enables the sweeper must leave a cleaner running, not stop the existing one");

        // Dropping the timeout must not stop the cleaner, because abandoned removal still needs
        // it.
        jmxPool.setSuspectTimeout(0);
        Assertions.assertEquals(baseline + 1, scheduledCleaners(), "dropping the timeout again must likewise leave"
                + " the cleaner that the remaining trigger needs in place");
    }
}
