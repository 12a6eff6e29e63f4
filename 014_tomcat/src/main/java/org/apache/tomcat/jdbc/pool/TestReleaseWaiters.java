/*
 * Exercises the handoff between a connection leaving the pool and threads waiting for a slot in a
 * full pool. The first test uses a PoolProperties subclass whose getMaxWait() stalls the first
 * caller after arm(). That holds a borrower in place while the only connection is destroyed on
 * return, and the borrower must still get a connection. The second test releases one
 * PooledConnection twice while two threads wait, and checks that only the real release wakes a
 * waiter. Results cross threads through arrays and are read after awaitUntil or join.
 */
package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class TestReleaseWaiters extends JdbcPoolBaseTest {

    /**
     * Once armed, holds the first thread that reads {@code maxWait} for a moment and signals
     * that it has reached that point.
     */
    private static final class SlotReleaseProbe extends PoolProperties {

        /**
         * PoolProperties is serializable, so the subclass keeps its own version id.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Counted down once, by the stalled borrower, to tell the test the window is open.
         */
        private final CountDownLatch inWindow = new CountDownLatch(1);
        /**
         * One-shot switch: compareAndSet lets exactly one getMaxWait call after arm() take the
         * stall path.
         */
        private final AtomicBoolean armed = new AtomicBoolean();

        @Override
        public int getMaxWait() {
            if (armed.compareAndSet(true, false)) {
                inWindow.countDown();
                // Holds the borrower between the maxActive check and its waiter registration.
                TestReleaseWaiters.sleep(300);
            }
            // After the optional stall, the configured value is returned unchanged, -1 in this
            // test.
            return super.getMaxWait();
        }

        void arm() {
            armed.set(true);
        }

        /**
         * Bounded to five seconds; false means no thread read maxWait after arm().
         */
        boolean awaitInWindow() throws InterruptedException {
            return inWindow.await(5, TimeUnit.SECONDS);
        }
    }

    /**
     * The only connection of the pool is destroyed while a borrower is between the maxActive
     * check and its waiter registration; the borrower must still be served.
     */
    @Test
    void destroyingTheLastConnectionJustBeforeAWaiterRegistersStillLeavesTheSlotUsable() throws Exception {
        final SlotReleaseProbe props = new SlotReleaseProbe();
        props.setUrl(getUrl());
        props.setDriverClassName("org.h2.Driver");
        props.setUsername("sa");
        props.setPassword("");
        props.setJmxEnabled(false);
        // A single slot; borrowers wait without a timeout.
        props.setInitialSize(0);
        props.setMinIdle(0);
        props.setMaxActive(1);
        // Waiting without a timeout means a lost wakeup hangs the borrower; join(15_000) below
        // turns that into a failure.
        props.setMaxWait(-1);
        final DataSource ds = manage(new DataSource());
        ds.setPoolProperties(props);
        ds.createPool();

        // Occupies the only slot.
        final Connection holder = ds.getConnection();

        // One-element arrays let the lambda hand back its result or error; they are read after
        // join.
        final Connection[] served = new Connection[1];
        final Throwable[] failure = new Throwable[1];
        final Thread borrower = new Thread(() -> {
            try {
                served[0] = ds.getConnection();
            } catch (Throwable x) {
                failure[0] = x;
            }
        }, "probe-borrower");

        // Armed only after holder has borrowed, so the holder's own borrow is never stalled.
        props.arm();
        borrower.start();
        Assertions.assertTrue(props.awaitInWindow(), "borrower should have reached the window "
                + "between the maxActive check and the waiter registration");
        // Marks the held connection for discard, so holder.close() destroys it and frees the slot
        // by destruction rather than by a return to the idle queue.
        ds.getPool().purgeOnReturn();
        holder.close();

        borrower.join(AWAIT_TIMEOUT_MS);
        if (borrower.isAlive()) {
            borrower.interrupt();
            Assertions.fail("a borrower whose notification was lost waits forever even though a slot is free");
        }
        Assertions.assertNull(failure[0], "the borrower should have been served");
        try (ResultSet rs = served[0].createStatement().executeQuery("SELECT 1")) {
            Assertions.assertTrue(rs.next());
        }
        // One open session means the borrower got a newly created connection in the freed slot.
        awaitSessions(1);
        served[0].close();
        // That newer connection predates no purge, so its return keeps it idle.
        Assertions.assertEquals(1, ds.getIdle());
    }

    /**
     * Releasing the same pooled connection twice must hand its slot to one waiter only.
     */
    @Test
    void duplicateReleaseOfTheSameConnectionDoesNotCreateAnExtraPlaceholder() throws Exception {
        final DataSource ds = newDataSource();
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setMaxIdle(1);
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMinIdle(0);
        // Waiters give up after four seconds; a timed-out waiter leaves its served entry null.
        ds.getPoolProperties().setMaxWait(4000);
        ds.createPool();

        final Connection holder = ds.getConnection();
        // The raw PooledConnection lets the test call pool.release directly, bypassing the
        // facade's own close handling.
        final PooledConnection pc = interceptorOf(holder, ProxyConnection.class).getConnection();
        final ConnectionPool pool = ds.getPool();

        final Thread[] waiters = new Thread[2];
        final Connection[] served = new Connection[2];
        for (int i = 0; i < waiters.length; i++) {
            final int slot = i;
            waiters[i] = new Thread(() -> {
                try {
                    served[slot] = ds.getConnection();
                } catch (Throwable e) {
                    // a missing connection shows up as failing assertions, not as an uncaught error
                }
            }, "waiter-" + i);
            waiters[i].start();
        }
        // Both waiters are registered before any release, so each release can wake at most one of
        // them.
        awaitUntil(() -> ds.getWaitCount() == 2);

        // The genuine release frees the one slot and should wake exactly one waiter, dropping the
        // count to 1.
        pool.release(pc);
        awaitUntil(() -> ds.getWaitCount() == 1);
        pool.release(pc);
        // Gives a wrong wakeup half a second to show in the wait count.
        sleep(500);
        Assertions.assertEquals(1, ds.getWaitCount(), "the duplicate release must not wake the remaining waiter");

        awaitUntil(() -> served[0] != null || served[1] != null);
        Assertions.assertTrue(served[0] == null || served[1] == null,
                "the duplicate release must not serve a second borrower, both waiters hold a connection");

        // Closing whichever waiter was served frees the slot for the other one.
        final Connection servedFirst = served[0] != null ? served[0] : served[1];
        servedFirst.close();
        awaitUntil(() -> served[0] != null && served[1] != null);

        for (Thread waiter : waiters) {
            waiter.join(AWAIT_TIMEOUT_MS);
            if (waiter.isAlive()) {
                waiter.interrupt();
                Assertions.fail("waiter is stuck");
            }
        }
        // Two borrows over one session: a double creation shows up in the number of sessions.
        awaitSessions(1);
        // A waiter that timed out leaves null here, so only the served connections are closed.
        for (Connection c : served) {
            if (c != null) {
                c.close();
            }
        }
    }
}
