package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * A borrower whose thread is interrupted while parked waiting for a connection, in the window
 * between its queue latch being removed and the pool's wait count being decremented, can be handed
 * the slot that is released at that moment. Its borrow must fail, and the slot must not be left
 * behind in the idle queue where it would be counted but never be borrowable again.
 *
 * <p>The window is tiny, so it's opened deterministically here: the pool properties signal the
 * point between queue-latch removal and the wait-count decrement, the parked thread is interrupted
 * and reaches that point, and only then is the held connection released.
 */
class TestUnconnectedPlaceholder extends JdbcPoolBaseTest {

    /**
     * A PoolProperties subclass used as a hook; per the class comment, the pool calls
     * getPropagateInterruptState inside the race window.
     */
    private static final class InterruptWindowProbe extends PoolProperties {

        private static final long serialVersionUID = 1L;

        private final CountDownLatch inWindow = new CountDownLatch(1);
        /**
         * compareAndSet disarms on the first hit, so later calls from other threads are never
         * delayed.
         */
        private final AtomicBoolean armed = new AtomicBoolean();

        @Override
        public boolean getPropagateInterruptState() {
            // The race window: the waiter's queue latch is removed, the pool's wait count is
            // not yet decremented. The one thread to reach this after arm() is the waiter the
            // test has just interrupted.
            if (armed.compareAndSet(true, false)) {
                inWindow.countDown();
                // Holds the waiter in the window long enough for the test thread to release the
                // slot.
                sleep(300);
            }
            return super.getPropagateInterruptState();
        }

        void arm() {
            armed.set(true);
        }

        boolean awaitInWindow() throws InterruptedException {
            return inWindow.await(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void idleSweepRemovesAPlaceholderThatNoBorrowerTook() throws Exception {
        final InterruptWindowProbe props = new InterruptWindowProbe();
        props.setUrl(getUrl());
        props.setDriverClassName("org.h2.Driver");
        props.setUsername("sa");
        props.setPassword("");
        props.setJmxEnabled(false);
        props.setInitialSize(0);
        props.setMinIdle(0);
        // Idle age alone must not remove the slot, so any removal has to come from how the pool
        // handles the unclaimed slot.
        props.setMinEvictableIdleTimeMillis(-1);
        props.setMaxActive(1);
        props.setMaxIdle(1);
        // The waiter parks until released or interrupted instead of timing out.
        props.setMaxWait(-1);
        props.setTestWhileIdle(true);
        props.setTimeBetweenEvictionRunsMillis(200);

        final DataSource ds = manage(new DataSource());
        ds.setPoolProperties(props);
        ds.createPool();

        // Take the only slot, then exhaust the pool: the waiter below parks with an empty idle
        // queue until the slot is released.
        final Connection holder = ds.getConnection();
        final PooledConnection pc = interceptorOf(holder, ProxyConnection.class).getConnection();
        final ConnectionPool pool = ds.getPool();

        // An array because the lambda needs an effectively final holder; join() before the read
        // makes the write visible.
        final Throwable[] waiterFailure = new Throwable[1];
        final Thread waiter = new Thread(() -> {
            try {
                ds.getConnection();
            } catch (final Throwable x) {
                waiterFailure[0] = x;
            }
        }, "interrupted-waiter");
        waiter.start();
        // Armed only after the waiter is parked, so no earlier call can trip the probe.
        awaitUntil(() -> ds.getWaitCount() == 1);

        props.arm();
        waiter.interrupt();
        // The test must actually open the window rather than hope to land in it.
        Assertions.assertTrue(props.awaitInWindow(),
                "waiter should have reached the window between removing its queue latch and decrementing the pool wait count");

        // Released only after the waiter is in the window, so the slot goes to a thread whose
        // borrow is failing.
        pool.release(pc);

        waiter.join(AWAIT_TIMEOUT_MS);
        // Asserted first so a failure points at the borrow itself rather than at the pool counts.
        Assertions.assertNotNull(waiterFailure[0], "the interrupted waiter must have failed its borrow");

        // The released slot must not stay behind in the idle queue.
        awaitUntil(() -> ds.getIdle() == 0 && ds.getSize() == 0);
        // The discarded slot's database session must have been closed.
        awaitSessions(0);
    }
}
