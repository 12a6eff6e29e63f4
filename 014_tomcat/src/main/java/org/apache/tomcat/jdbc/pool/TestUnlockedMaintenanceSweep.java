package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * With {@code useLock=false} the idle sweep ({@code checkIdle()}) runs concurrently with
 * borrowers. Connections it releases must never be ones a borrower already holds, and no connection
 * may end up outside both the idle and the busy queue.
 *
 * <p>The race needs {@code useLock=false}, an idle-age policy and constant borrow traffic.
 * Test-while-idle is deliberately off so that a broken handle is not masked by idle validation;
 * the pool's misbehaviour must be read off the borrowers' failures and the pool's own counters.
 */
public class TestUnlockedMaintenanceSweep extends JdbcPoolBaseTest {

    private static final long RUN_MILLIS = 6000;
    /** Stop early once enough borrows have been made. */
    private static final long ITERATIONS = 250000;
    private static final int BORROWERS = 4;

    @Test
    public void unlockedIdleSweepMustNotReleaseConnectionsAlreadyBorrowed() throws Exception {
        final DataSource ds = newDataSource();
        PoolConfiguration p = ds.getPoolProperties();
        // No eviction timer, so checkIdle runs only from the sweeper thread below.
        p.setTimeBetweenEvictionRunsMillis(0);
        p.setUseLock(false);
        p.setMaxActive(8);
        // Eight connections start idle; with minIdle 0 the sweep may drain all of them.
        p.setInitialSize(8);
        p.setMinIdle(0);
        // At 1 ms nearly every idle connection is old enough to release, so the sweep contends
        // with borrowers all the time.
        p.setMinEvictableIdleTimeMillis(1);
        p.setTestWhileIdle(false);
        p.setRemoveAbandoned(false);
        p.setSuspectTimeout(-1);
        // No age-based discard, so releases are counted only from the sweep.
        p.setMaxAge(0);
        p.setValidationQuery("SELECT 1");
        // Validating on borrow touches each handle, so one released while borrowed shows up as a
        // borrower error.
        p.setTestOnBorrow(true);
        ds.createPool();
        sleep(200); // let the initial registrations land

        final AtomicBoolean stop = new AtomicBoolean();
        final AtomicLong uses = new AtomicLong();
        final AtomicLong errors = new AtomicLong();
        final AtomicReference<Exception> firstError = new AtomicReference<>();

        final Thread sweeper = new Thread(() -> {
            while (!stop.get()) {
                // No pause between sweeps, to widen the overlap with borrows.
                ds.checkIdle();
            }
        }, "sweep-under-test");

        final Runnable borrowerBody = () -> {
            while (!stop.get()) {
                try (Connection c = ds.getConnection();
                     Statement st = c.createStatement()) {
                    st.execute("SELECT 1");
                    uses.incrementAndGet();
                } catch (Exception x) {
                    firstError.compareAndSet(null, x);
                    errors.incrementAndGet();
                }
            }
        };
        final Thread[] borrowers = new Thread[BORROWERS];
        for (int i = 0; i < BORROWERS; i++) {
            borrowers[i] = new Thread(borrowerBody, "borrower-" + i);
        }

        try {
            sweeper.start();
            for (Thread b : borrowers) {
                b.start();
            }
            final long deadline = System.currentTimeMillis() + RUN_MILLIS;
            // Stops at the time limit, the iteration cap or the first error, whichever comes
            // first, so a failure is reported promptly.
            while (System.currentTimeMillis() < deadline && uses.get() + errors.get() < ITERATIONS
                    && firstError.get() == null) {
                sleep(25);
            }
            stop.set(true);
            sweeper.join();
            for (Thread b : borrowers) {
                b.join();
            }

            // Every borrower has stopped, so no connection may still be active.
            awaitUntil(() -> ds.getActive() == 0);
            // Sanity: the sweep really did release connections. Without this the test could pass
            // vacuously against a pool that's simply never swept.
            Assertions.assertTrue(ds.getReleasedIdleCount() > 0,
                    "the sweep must actually have released aged connections, otherwise this test exercises nothing");

            // A connection released by the sweep while borrowed breaks real callers.
            Assertions.assertEquals(0, errors.get(),
                    () -> "the unlocked idle sweep broke " + errors.get() + " of " + uses.get()
                    + " successful borrows, first failure: " + firstError.get());
            // A connection stranded outside both queues would be counted in size but not in idle.
            Assertions.assertEquals(ds.getSize(), ds.getIdle(),
                    "the idle sweep must not strand connections outside both queues");
        } finally {
            stop.set(true);
            // Forced close, so connections still marked active after an early assertion failure
            // are closed as well.
            ds.close(true);
        }
    }
}
