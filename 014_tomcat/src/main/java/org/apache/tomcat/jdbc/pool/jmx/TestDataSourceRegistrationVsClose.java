/*
 * Races the data source's JMX lifecycle paths against close(). SeamDataSource wraps the
 * publication (registerJmx) and the release (unregisterJmx) to record whether the calling thread
 * holds the data source monitor and to count releases. It can also park the first call at a latch
 * gate. Each test arms one gate and starts a lifecycle path on a worker thread, waiting until it
 * parks. It then starts a competing close(true) and checks that the close stays blocked until the
 * gate opens. The finally blocks open every gate, join the workers, unregister the container and
 * sweep leftover MBeans by uid.
 */
package org.apache.tomcat.jdbc.pool.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Test;

/**
 * Races between the data source's JMX lifecycle paths: the pool publication triggered by the
 * container's registration, the release triggered by its deregistration, and {@code close()}.
 */
class TestDataSourceRegistrationVsClose extends JdbcPoolBaseTest {

    /**
     * The platform server is shared by the whole JVM, so the test names carry a uid to keep them
     * apart from anything else registered there.
     */
    private static MBeanServer server() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /**
     * The role keeps names within one test distinct, and the nanoTime uid keeps repeated runs from
     * colliding on a server that may still hold an earlier run's MBeans.
     */
    private static ObjectName uniqueName(String role) throws Exception {
        return new ObjectName("tomcat:type=RegistrationVsCloseTest,role=" + role
                + ",uid=" + System.nanoTime());
    }

    /**
     * A data source whose pool publication and release can each be parked at a gate once. It
     * records whether they ran under the data source monitor and how often the release ran.
     */
    private static final class SeamDataSource extends DataSource {

        /**
         * Incremented on every entry to unregisterJmx, before any gate, so a parked call is
         * already counted and a count of 1 means no second call entered at all.
         */
        private final AtomicInteger releases = new AtomicInteger();

        private volatile CountDownLatch publicationEntered;
        /**
         * A latch with count zero lets await return at once, so the gate only holds a thread after
         * a test replaces it with a latch of count 1. These fields are volatile because the test
         * thread sets them and worker threads read them.
         */
        private volatile CountDownLatch publicationGate = new CountDownLatch(0);
        private volatile boolean publicationUnderMonitor;

        private volatile CountDownLatch releaseEntered;
        private volatile CountDownLatch releaseGate = new CountDownLatch(0);
        private volatile boolean releaseUnderMonitor;

        /**
         * Exposes the inherited oname so tests can check that a path cleared the handle.
         */
        ObjectName heldHandle() {
            return oname;
        }

        @Override
        protected void registerJmx() {
            // Sampled on entry, before parking, so it reflects the locks held by whichever
            // lifecycle path called in.
            publicationUnderMonitor = Thread.holdsLock(this);
            CountDownLatch entered = publicationEntered;
            if (entered != null) {
                // Reading the latch into a local and nulling the field makes only the first
                // publication park; a later call, such as one from close(), goes straight through.
                publicationEntered = null;
                entered.countDown();
                // Parking here, before super.registerJmx, keeps any monitor the caller holds
                // locked while the test starts a competing close.
                awaitGate(publicationGate);
            }
            super.registerJmx();
        }

        @Override
        protected void unregisterJmx(ObjectName name) {
            releases.incrementAndGet();
            // Recorded per call, so after both paths run it holds the value from whichever release
            // ran last.
            releaseUnderMonitor = Thread.holdsLock(this);
            CountDownLatch entered = releaseEntered;
            if (entered != null) {
                releaseEntered = null;
                entered.countDown();
                awaitGate(releaseGate);
            }
            super.unregisterJmx(name);
        }

        /**
         * InterruptedException is checked, so it is rethrown unchecked after restoring the
         * interrupt flag; a parked worker thus fails rather than silently skipping its gate.
         */
        private static void awaitGate(CountDownLatch gate) {
            try {
                gate.await();
            } catch (InterruptedException x) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(x);
            }
        }
    }

    private SeamDataSource newSeamDataSource() {
        SeamDataSource ds = new SeamDataSource();
        ds.setUrl(getUrl());
        ds.setDriverClassName("org.h2.Driver");
        ds.setUsername("sa");
        ds.setPassword("");
        ds.getPoolProperties().setJmxEnabled(true);
        // With initial size and min idle at zero, createPool opens no connections up front.
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMinIdle(0);
        return manage(ds);
    }

    /**
     * Unregisters every {@code tomcat.jdbc} MBean carrying the uid of the given name, so a failed
     * assertion leaves nothing of this test on the server.
     */
    private static void sweep(MBeanServer server, ObjectName dsName) throws Exception {
        // Only names in the tomcat.jdbc domain whose uid key equals this test's are removed,
        // leaving other tests' MBeans on the shared server alone.
        String uid = dsName.getKeyProperty("uid");
        for (ObjectName name : server.queryNames(new ObjectName("tomcat.jdbc:*"), null)) {
            if (uid.equals(name.getKeyProperty("uid"))) {
                server.unregisterMBean(name);
            }
        }
    }

    /**
     * The pool is published by the container's registration while a {@code close()} runs
     * concurrently. The close must wait for the publication and then release what it published,
     * exactly once, leaving no registration and no handle behind.
     */
    @Test
    void aCloseCannotOvertakeAnInFlightPoolPublicationAndLeavesNothingRegistered()
            throws Exception {
        MBeanServer server = server();
        SeamDataSource ds = newSeamDataSource();
        ds.createPool();
        ObjectName dsName = uniqueName("register-vs-close");
        // The pool's expected name is derived before anything is published, so the test can later
        // check that the publication's MBean is gone.
        ObjectName poolOname = ds.createObjectName(dsName);

        CountDownLatch publicationEntered = new CountDownLatch(1);
        // Armed before the registrar starts, so the registration's own publication is the call
        // that parks.
        ds.publicationEntered = publicationEntered;
        ds.publicationGate = new CountDownLatch(1);

        AtomicReference<Throwable> registrationFailure = new AtomicReference<>();
        Thread registrar = new Thread(() -> {
            try {
                server.registerMBean(new TestJmxRegistration.Container(ds), dsName);
            } catch (Throwable x) {
                registrationFailure.set(x);
            }
        }, "registration racing close");
        // Daemon threads keep a worker stuck at a gate from holding the JVM open.
        registrar.setDaemon(true);

        Thread closer = null;
        try {
            registrar.start();

            // Once this latch fires, the registrar is parked inside registerJmx with whatever
            // locks it took on the way in.
            assertTrue(publicationEntered.await(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS),
                    "the container's registration must have reached the pool publication");
            assertTrue(ds.publicationUnderMonitor,
                    "the pool publication must run under the data source monitor that close() "
                            + "takes: unsynchronized, a close could run completely between the publication's read of "
                            + "the handle and the publish, unregistering a name the pool never took and closing the "
                            + "pool under it");

            // The publication is parked, possibly holding the data source monitor. Another
            // registration on the same server must still go through.
            AtomicReference<Throwable> probeFailure = new AtomicReference<>();
            AtomicBoolean probeDone = new AtomicBoolean();
            ObjectName probeName = uniqueName("probe");
            // The probe registers an unrelated MBean while the publication is parked; it finishing
            // shows the server lets other callers in during the callback.
            Thread probe = new Thread(() -> {
                try {
                    server.registerMBean(new TestJmxRegistration.Probe("probe"), probeName);
                    server.unregisterMBean(probeName);
                } catch (Throwable x) {
                    probeFailure.set(x);
                } finally {
                    probeDone.set(true);
                }
            }, "server callback probe");
            probe.setDaemon(true);
            probe.start();
            // probeDone is checked instead of isAlive because join only waits up to the timeout.
            probe.join(AWAIT_TIMEOUT_MS);
            assertTrue(probeDone.get(),
                    "the MBean server must not hold a lock across the registration callback it is executing: "
                            + "a lifecycle path of this data source may hold its own monitor across a server call, and"
                            + " if the server then kept other callers out, the two would deadlock");
            assertNull(probeFailure.get(), "the probe registration must have worked");

            AtomicReference<Throwable> closeFailure = new AtomicReference<>();
            closer = new Thread(() -> {
                try {
                    ds.close(true);
                } catch (Throwable x) {
                    closeFailure.set(x);
                }
            }, "close racing publication");
            closer.setDaemon(true);
            closer.start();
            // Half a second is ample for an unblocked close to finish, so a closer still alive
            // here is waiting on the parked publication.
            closer.join(500);
            assertTrue(closer.isAlive(),
                    "a close concurrent with the pool publication must serialize against it instead of "
                            + "completing around it");

            // Opening the gate lets the publication finish and drop the monitor; the close then
            // runs and releases the name that was just published.
            ds.publicationGate.countDown();
            registrar.join(AWAIT_TIMEOUT_MS);
            closer.join(AWAIT_TIMEOUT_MS);
            assertFalse(registrar.isAlive(), "the registration must complete");
            assertFalse(closer.isAlive(), "the close must complete once released");
            assertNull(registrationFailure.get(), "the registration must not fail");
            assertNull(closeFailure.get(), "the close must not fail");
            assertTrue(ds.releaseUnderMonitor,
                    "the release close() takes must run under the data source monitor too");
            // The publication never enters unregisterJmx, so the single release is the close's
            // own.
            assertEquals(1, ds.releases.get(),
                    "the handle is checked, cleared and released as one step under the monitor");
            assertFalse(server.isRegistered(poolOname),
                    "the pool MBean the in-flight publication published must not outlive the close: with the "
                            + "handle already cleared, no later close() or postDeregister() would ever release a stale"
                            + " registration, and it would pin the closed pool, its credentials and its driver class "
                            + "loader in the MBean server");
            assertNull(ds.heldHandle(), "the close must leave no handle behind");

            // Deregistering the container after the close finds the handle already cleared, so the
            // count stays at 1.
            server.unregisterMBean(dsName);
            assertEquals(1, ds.releases.get(),
                    "the deregistration after the close must not release again");
        } finally {
            // countDown on a latch already at zero has no effect, so reopening both gates here is
            // harmless even on the passing path.
            ds.publicationGate.countDown();
            ds.releaseGate.countDown();
            registrar.join(AWAIT_TIMEOUT_MS);
            if (closer != null) {
                closer.join(AWAIT_TIMEOUT_MS);
            }
            if (server.isRegistered(dsName)) {
                server.unregisterMBean(dsName);
            }
            // Closes the data source even if an assertion failed before the racing close ran.
            ds.close();
            sweep(server, dsName);
        }
    }

    /**
     * The container's deregistration and the application's {@code close()} both release the pool
     * MBean. Run concurrently, exactly one of them may perform the release; the other must wait
     * and then find the handle already gone.
     */
    @Test
    void aDeregistrationAndACloseReleaseThePoolMBeanExactlyOnce() throws Exception {
        MBeanServer server = server();
        SeamDataSource ds = newSeamDataSource();
        ds.createPool();
        ObjectName dsName = uniqueName("dereg-vs-close");
        ObjectName poolOname = ds.createObjectName(dsName);
        // The container registration publishes the pool before the gate is armed, so this
        // publication runs straight through and sets the handle.
        server.registerMBean(new TestJmxRegistration.Container(ds), dsName);
        assertTrue(server.isRegistered(poolOname));
        assertEquals(poolOname, ds.heldHandle());

        CountDownLatch releaseEntered = new CountDownLatch(1);
        // Armed only now, so the first release, the one the deregistration triggers, is the call
        // that parks.
        ds.releaseEntered = releaseEntered;
        ds.releaseGate = new CountDownLatch(1);

        AtomicReference<Throwable> deregistrationFailure = new AtomicReference<>();
        Thread deregistrar = new Thread(() -> {
            try {
                server.unregisterMBean(dsName);
            } catch (Throwable x) {
                deregistrationFailure.set(x);
            }
        }, "deregistration racing close");
        deregistrar.setDaemon(true);

        Thread closer = null;
        try {
            deregistrar.start();
            // The deregistrar is now parked inside unregisterJmx, counted once, with the handle
            // not yet cleared.
            assertTrue(releaseEntered.await(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS),
                    "the container's deregistration must have reached the pool MBean release");
            assertTrue(ds.releaseUnderMonitor,
                    "the release the container's postDeregister() performs must run under the data source "
                            + "monitor close() takes: unsynchronized, the two can pass the handle's null check side by"
                            + " side and unregister the same name twice - in a narrow window taking back a name a "
                            + "third component published in between");

            AtomicReference<Throwable> closeFailure = new AtomicReference<>();
            closer = new Thread(() -> {
                try {
                    ds.close(true);
                } catch (Throwable x) {
                    closeFailure.set(x);
                }
            }, "close racing deregistration");
            closer.setDaemon(true);
            closer.start();
            // A closer still alive after half a second is waiting behind the parked release
            // instead of running its own check and clear.
            closer.join(500);
            assertTrue(closer.isAlive(),
                    "a close concurrent with the container's deregistration must wait behind the in-flight "
                            + "release instead of racing its check and clear");

            ds.releaseGate.countDown();
            deregistrar.join(AWAIT_TIMEOUT_MS);
            closer.join(AWAIT_TIMEOUT_MS);
            assertFalse(deregistrar.isAlive(), "the deregistration must complete");
            assertFalse(closer.isAlive(), "the close must complete once released");
            assertNull(deregistrationFailure.get(), "the deregistration must not fail");
            assertNull(closeFailure.get(), "the close must not fail");
            // Because the count is taken on entry to unregisterJmx, a value of 1 means the close
            // never entered it; it found the handle already cleared by the deregistration.
            assertEquals(1, ds.releases.get(),
                    "of the deregistration and the close, exactly one takes the release and the other finds"
                            + " the handle already gone");
            assertFalse(server.isRegistered(poolOname),
                    "the pool MBean must be off the server after both lifecycle paths ran");
            assertNull(ds.heldHandle(), "neither path may leave a stale handle behind");
        } finally {
            ds.releaseGate.countDown();
            deregistrar.join(AWAIT_TIMEOUT_MS);
            if (closer != null) {
                closer.join(AWAIT_TIMEOUT_MS);
            }
            // Normally already unregistered by the deregistrar; this only matters when the test
            // failed before that thread ran.
            if (server.isRegistered(dsName)) {
                server.unregisterMBean(dsName);
            }
            ds.close();
            sweep(server, dsName);
        }
    }
}
