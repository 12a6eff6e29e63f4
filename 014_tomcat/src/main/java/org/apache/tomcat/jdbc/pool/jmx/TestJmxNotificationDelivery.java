/*
 * Checks that notify() on the pool's JMX facade never makes the reporting thread wait or fail.
 * Delivery must not block on listeners or filters, and every notification must be either accepted
 * and delivered in full or refused outright. Each test builds a fresh DataSource, wraps its pool
 * in a ConnectionPool facade or takes the pool's own one, attaches latch-driven listeners,
 * reports, then times the call and asserts while a listener is still held. The latch is released
 * in a finally block. Listener state crosses threads only through CountDownLatch and
 * CopyOnWriteArrayList, because handlers run on the notifier thread while assertions run on the
 * test thread.
 */
package org.apache.tomcat.jdbc.pool.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolExhaustedException;
import org.junit.jupiter.api.Test;

/**
 * Locks the contract {@link ConnectionPool#notify} has with everybody who reports through it.
 * <p>
 * Reporting a condition must never cost the thread that reports it: delivery runs on the pool's own
 * notifier thread, a listener or filter that is stuck or throws must not stall the caller or suppress
 * the other listeners, notifications arrive in the order they were reported, and a queue that is not
 * drained refuses further notifications instead of blocking.
 */
class TestJmxNotificationDelivery extends JdbcPoolBaseTest {

    /**
     * How long a caller is allowed to spend in {@code notify()} when a listener is slow. It is well
     * below the time a stuck listener holds on, so a delivery on the caller's thread shows up.
     */
    private static final long CALLER_MUST_RETURN_WITHIN_MS = 5000;

    /** How long a deliberately stuck listener is held on at most. */
    private static final long STUCK_LISTENER_TIMEOUT_S = 10;

    /** Notifications to press the reporting thread with before it finds the queue full. */
    private static final int FLOOD_SIZE = 4000;

    /** Notifications reported while the notifier thread is held, enough to make the queue refuse some. */
    private static final int SPLIT_FLOOD_SIZE = 2500;

    /** The thread every notification travels on. */
    private static final String NOTIFIER_THREAD = "JDBC-Pool-JMX-Notifier";

    /** Every notification type the pool reports. */
    private static final String[] ALL_TYPES =
            { "INIT FAILED", "CONNECTION FAILED", "CONNECTION ABANDONED", "SLOW QUERY", "FAILED QUERY",
              "SUSPECT CONNECTION ABANDONED", "POOL EMPTY", "SUSPECT CONNECTION RETURNED" };

    /**
     * A listener that records the notification it is handed and then holds on for as long as
     * the test needs it to.
     */
    private static final class StuckListener implements NotificationListener {

        /**
         * entered opens once the notifier thread is inside the handler, release is opened by the
         * test, and completed opens only after the wait ends. So completed.getCount() of 1 proves
         * the handler is still parked at the moment it is read.
         */
        private final CountDownLatch entered     = new CountDownLatch(1);
        private final CountDownLatch release     = new CountDownLatch(1);
        private final CountDownLatch completed   = new CountDownLatch(1);
        /**
         * Written by the notifier thread and read by the test thread, hence a thread-safe list
         * rather than an ArrayList.
         */
        private final List<Notification> received = new CopyOnWriteArrayList<>();

        @Override
        public void handleNotification(final Notification msg, final Object handback) {
            // Recorded before entered is counted down, so once entered.await returns true the
            // notification is already in received.
            received.add(msg);
            entered.countDown();
            try {
                // The wait is bounded, so a test that never reaches its release still frees the
                // delivery thread after 10 s. A timeout and a release both fall through to
                // completed, and the boolean result is deliberately not checked.
                release.await(STUCK_LISTENER_TIMEOUT_S, TimeUnit.SECONDS);
            } catch (final InterruptedException e) {
                // Restores the interrupt flag that await cleared, so the thread running the
                // handler can still see it.
                Thread.currentThread().interrupt();
            }
            completed.countDown();
        }
    }

    /**
     * A filter that parks the thread that evaluates it and records that thread's name.
     * It enables every notification once released.
     */
    private static final class StuckFilter implements NotificationFilter {

        /**
         * Same three-latch handshake as StuckListener, but it parks the filter evaluation that
         * happens before any listener is called.
         */
        private final CountDownLatch entered   = new CountDownLatch(1);
        private final CountDownLatch release   = new CountDownLatch(1);
        private final CountDownLatch completed = new CountDownLatch(1);
        private final AtomicReference<String> thread = new AtomicReference<>();

        @Override
        public boolean isNotificationEnabled(final Notification n) {
            // Set before entered opens, so after completed is awaited the name is the thread that
            // evaluated the filter. The filter test compares it with NOTIFIER_THREAD.
            thread.set(Thread.currentThread().getName());
            entered.countDown();
            try {
                release.await(STUCK_LISTENER_TIMEOUT_S, TimeUnit.SECONDS);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            completed.countDown();
            // Always enables the notification once the wait ends, so the listener behind the
            // filter still receives it and the test can await that.
            return true;
        }
    }

    /**
     * A listener that holds the first notification it is handed on a gate the test releases by hand,
     * for at most {@code STUCK_LISTENER_TIMEOUT_S}, and takes every one after that without waiting.
     */
    private static final class GateListener implements NotificationListener {

        /**
         * Owned by the test, not the listener, so the test can open it from a finally block after
         * flooding the queue.
         */
        private final CountDownLatch gate;
        private final CountDownLatch entered = new CountDownLatch(1);
        private final List<Notification> received = new CopyOnWriteArrayList<>();

        /** Only touched by the notifier thread. */
        private boolean firstHolds = true;

        GateListener(final CountDownLatch gate) {
            this.gate = gate;
        }

        @Override
        public void handleNotification(final Notification msg, final Object handback) {
            // Every notification is recorded, held or not, so the split test can check each
            // accepted index against this list.
            received.add(msg);
            // Only the first call parks. For example, the gate notification waits on the gate,
            // while split-0, split-1 and later ones are recorded and returned at once, so the
            // backlog drains quickly after release.
            if (firstHolds) {
                firstHolds = false;
                entered.countDown();
                try {
                    // Bounded like the other waits: even if the gate is never opened, the notifier
                    // thread is freed after 10 s.
                    gate.await(STUCK_LISTENER_TIMEOUT_S, TimeUnit.SECONDS);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** A listener that records and then breaks on everything it is handed. */
    private static final class ThrowingListener implements NotificationListener {

        private final List<Notification> received = new CopyOnWriteArrayList<>();

        @Override
        public void handleNotification(final Notification msg, final Object handback) {
            // Recorded before throwing, so the test can prove the thrower was actually called once
            // per notification.
            received.add(msg);
            throw new RuntimeException("this listener is broken");
        }
    }

    /** A well-behaved local listener that keeps what it was handed. */
    private static final class RecordingListener implements NotificationListener {

        private final List<Notification> received = new CopyOnWriteArrayList<>();

        @Override
        public void handleNotification(final Notification msg, final Object handback) {
            received.add(msg);
        }
    }

    /**
     * Attaches a listener that parks the notifier thread and times notify(). If delivery ran on
     * the caller, the call would last until the 10 s wait timed out, about 10000 ms, failing the
     * 5000 ms limit.
     */
    @Test
    void aStuckLocalListenerDoesNotStallTheThreadThatReports() throws Exception {
        final DataSource ds = newDataSource();
        // The nanoTime suffix keeps this pool's name distinct from the pools the other tests
        // create.
        ds.getPoolProperties().setName("JmxDeliveryStuck-" + System.nanoTime());
        ds.createPool();
        // A second, unregistered facade onto the real pool, so the listeners attached here stay
        // with this test.
        final ConnectionPool jmxPool = new ConnectionPool(ds.getPool());
        final StuckListener stuck = new StuckListener();
        jmxPool.addListener(stuck);
        try {
            // Only the notify() call is timed, not the wait for delivery that follows.
            final long start = System.currentTimeMillis();
            // true means the notification was queued for delivery, not that any listener has
            // handled it yet.
            final boolean reported = jmxPool.notify("CONNECTION ABANDONED", "a connection was abandoned");
            final long elapsedMs = System.currentTimeMillis() - start;

            assertTrue(reported, "the notification must be reported as handed off for delivery");
            assertTrue(stuck.entered.await(5, TimeUnit.SECONDS), "the notification must still reach the listener");
            // The caller must be back long before the listener lets go.
            assertTrue(elapsedMs < CALLER_MUST_RETURN_WITHIN_MS,
                    "reporting a condition must not wait for the listener: notify() took " + elapsedMs
                            + " ms, of the " + STUCK_LISTENER_TIMEOUT_S
                            + " s the listener holds on, so the delivery ran on the thread that reported the condition");
            // Read after entered opened and before release. A synchronous delivery could only
            // return after completing the handler, which would leave this count at 0.
            assertEquals(1L, stuck.completed.getCount(), "the listener must still be stuck at the point the caller was released");
        } finally {
            // Released in finally so a failed assertion does not leave the notifier thread parked
            // for the full 10 s, delaying other deliveries.
            stuck.release.countDown();
        }

        assertTrue(stuck.completed.await(5, TimeUnit.SECONDS), "the released listener must have finished handling the notification");

        // Detached so later notifications through this pool do not reach the listener.
        jmxPool.removeListener(stuck);
    }

    /**
     * Registers a listener that throws ahead of two recording listeners, then checks that both get
     * the first notification and that the next one is still delivered.
     */
    @Test
    void aThrowingLocalListenerDoesNotSuppressTheListenersBehindIt() throws Exception {
        final DataSource ds = newDataSource();
        ds.getPoolProperties().setName("JmxDeliveryThrower-" + System.nanoTime());
        ds.createPool();
        final ConnectionPool jmxPool = new ConnectionPool(ds.getPool());
        final ThrowingListener throwing = new ThrowingListener();
        final RecordingListener second = new RecordingListener();
        final RecordingListener third = new RecordingListener();
        // Added first, so the recording listeners registered after it are the ones a failure could
        // cut off.
        jmxPool.addListener(throwing);
        jmxPool.addListener(second);
        jmxPool.addListener(third);
        try {
            assertTrue(jmxPool.notify("CONNECTION ABANDONED", "first"),
                    "the notification must be reported as handed off for delivery");
            // Wait until both listeners behind the thrower have the first notification.
            awaitUntil(() -> !second.received.isEmpty() && !third.received.isEmpty());

            // Exactly 1, not at least 1: a retried or duplicated delivery after the exception
            // would show up as a second entry here.
            assertEquals(1, second.received.size(),
                    "the notification that broke the first listener must have reached the listener behind it once");
            assertEquals(1, third.received.size(),
                    "the notification that broke the first listener must have reached the third listener once too");
            // A listener that saw a different notification than the one that broke its neighbour
            // would be what a suppressed delivery looks like.
            assertSame(second.received.get(0), third.received.get(0),
                    "both listeners behind the thrower must have received that very notification, not a later one");
            assertEquals("CONNECTION ABANDONED", second.received.get(0).getType(),
                    "what reached the listeners behind the thrower must be the notification the thrower broke on");
            // The thrower was actually reached, so this is not a vacuous pass.
            assertEquals(1, throwing.received.size(), "the throwing listener must have been reached too - its own failure is what the containment is about");

            // A listener breaking on one notification must not take the delivery of the next with it.
            assertTrue(jmxPool.notify("CONNECTION ABANDONED", "second"),
                    "a notification reported after a listener threw must still be handed off");
            // getMessage() of a notification from notify(type, text) is expected to read "[type]
            // text", so this is the second report's message.
            final String secondMessage = "[CONNECTION ABANDONED] second";
            awaitUntil(() -> containsMessage(second.received, secondMessage) && containsMessage(third.received, secondMessage));

            // Both notifications, nothing lost or duplicated, in the order they were reported.
            assertEquals(2, second.received.size(),
                    "each listener behind the thrower must have received exactly the two notifications, with nothing lost and nothing duplicated");
            assertEquals(2, third.received.size(),
                    "each listener behind the thrower must have received exactly the two notifications, with nothing lost and nothing duplicated");
            // Sequence numbers are compared because both notifications have the same type and
            // could carry the same timestamp.
            assertTrue(second.received.get(1).getSequenceNumber() > second.received.get(0).getSequenceNumber(),
                    "a listener behind the thrower must observe the notifications in the order the pool reported them");
        } finally {
            // Removal runs in finally so a failing assertion does not leave the thrower attached.
            jmxPool.removeListener(throwing);
            jmxPool.removeListener(second);
            jmxPool.removeListener(third);
        }
    }

    /**
     * The same non-blocking check as the stuck-listener test, but the delay sits in a
     * NotificationFilter. It also checks by thread name where the filter runs.
     */
    @Test
    void aStuckFilterOnADirectlyAttachedListenerDoesNotStallTheThreadThatReports() throws Exception {
        final DataSource ds = newDataSource();
        ds.getPoolProperties().setName("JmxDeliveryFilter-" + System.nanoTime());
        ds.createPool();
        final ConnectionPool jmxPool = new ConnectionPool(ds.getPool());
        final StuckFilter filter = new StuckFilter();
        // Unlike addListener in the other tests, addNotificationListener takes a filter, so the
        // filter is consulted before this listener is called.
        final RecordingListener listener = new RecordingListener();
        // Attached directly with a filter, so the filter itself is evaluated on delivery.
        jmxPool.addNotificationListener(listener, filter, null /*handback*/);
        // Nothing in the try block touches the listener until the filter is released, since the
        // filter decides whether the listener is called at all.
        try {
            final long start = System.currentTimeMillis();
            final boolean reported = jmxPool.notify("CONNECTION ABANDONED", "a connection was abandoned");
            final long elapsedMs = System.currentTimeMillis() - start;

            assertTrue(reported, "the notification must be reported as handed off for delivery");
            assertTrue(filter.entered.await(5, TimeUnit.SECONDS), "the notification must still reach the filter");
            assertTrue(elapsedMs < CALLER_MUST_RETURN_WITHIN_MS,
                    "reporting a condition must not wait for the filter: notify() took " + elapsedMs
                            + " ms, of the " + STUCK_LISTENER_TIMEOUT_S
                            + " s the filter holds on, so the filter ran on the thread that reported the condition");
            // If the filter had run on the caller, notify() could not have returned while
            // completed was still 1.
            assertEquals(1L, filter.completed.getCount(), "the filter must still be stuck at the point the caller was released");
        } finally {
            filter.release.countDown();
        }

        // Waits for completion first, because only then is filter.thread guaranteed to be set.
        assertTrue(filter.completed.await(5, TimeUnit.SECONDS), "the released filter must have finished evaluating");
        // Not just not-the-caller: the filter runs on the pool's own notifier thread.
        assertEquals(NOTIFIER_THREAD, filter.thread.get(),
                "the filter must be evaluated on the pool's notification thread, not on the thread that reported the condition,"
                        + " which was " + Thread.currentThread().getName());
        // The notification went on to be enabled by the filter and delivered, once evaluated.
        awaitUntil(() -> !listener.received.isEmpty());
        // Received only after the filter returned true, which shows the held evaluation led to an
        // actual delivery.
        assertEquals("CONNECTION ABANDONED", listener.received.get(0).getType(),
                "a notification the filter enabled must reach its listener");

        // Detached by listener alone, which removes it along with its filter.
        jmxPool.removeNotificationListener(listener);
    }

    /**
     * Checks that the pool's own reporting path, a borrow that times out, also hands off POOL
     * EMPTY without waiting for a stuck listener.
     */
    @Test
    void aFailedBorrowOnAnExhaustedPoolReportsWithoutStallingTheBorrowThread() throws Exception {
        final DataSource ds = newDataSource();
        // With JMX enabled createPool builds the pool's own facade, which getJmxPool() returns
        // below. A separately constructed facade would not receive the pool's internal reports.
        ds.getPoolProperties().setJmxEnabled(true);
        ds.getPoolProperties().setName("JmxDeliveryEmpty-" + System.nanoTime());
        // One active connection, created up front, so holding a single connection leaves nothing
        // for the second borrow.
        ds.getPoolProperties().setMaxActive(1);
        // With maxWait at 250 ms the failed borrow takes roughly 250 ms plus reporting, well under
        // the 5000 ms limit. A synchronous delivery would add up to 10000 ms.
        ds.getPoolProperties().setInitialSize(1);
        // A real wait: the POOL EMPTY notification is only reported once the pool has given up on
        // handing out a connection, which requires a timeout to lapse.
        ds.getPoolProperties().setMaxWait(250);
        // With JMX enabled the pool creates its own MBean; the listener goes on that one, since it is
        // the one the pool reports through.
        ds.createPool();

        // The facade the pool itself reports through, so the listener attached to it sees the POOL
        // EMPTY raised inside the borrow.
        final ConnectionPool jmxPool = ds.getPool().getJmxPool();
        assertNotNull(jmxPool, "the fixture must have created the pool MBean");
        final StuckListener stuck = new StuckListener();
        jmxPool.addListener(stuck);

        // Holds the only connection for the whole block and returns it when the block ends, after
        // the assertions.
        try (Connection held = ds.getConnection()) {
            PoolExhaustedException exhausted = null;
            final long start = System.currentTimeMillis();
            try {
                // Borrowed on the thread under test: the failed borrow reports on this thread.
                ds.getConnection();
            } catch (final PoolExhaustedException expected) {
                // Kept rather than rethrown, so the timing and listener assertions still run after
                // the failed borrow.
                exhausted = expected;
            }
            final long elapsedMs = System.currentTimeMillis() - start;

            // A null here means the second borrow got a connection, so the pool was not exhausted
            // and no report was due.
            assertNotNull(exhausted, "a borrow that times out on an exhausted pool must fail");
            assertTrue(stuck.entered.await(5, TimeUnit.SECONDS), "the failed borrow must still report POOL EMPTY");
            assertTrue(elapsedMs < CALLER_MUST_RETURN_WITHIN_MS,
                    "the failed borrow must not wait for the listener: it took " + elapsedMs
                            + " ms, of the " + STUCK_LISTENER_TIMEOUT_S
                            + " s the listener holds on, so the notification ran on the borrow thread");
            // Proves the borrow thread returned while the listener was still parked.
            assertEquals(1L, stuck.completed.getCount(), "the listener must still be stuck at the point the borrow returned");
        } finally {
            stuck.release.countDown();
        }

        awaitUntil(() -> !stuck.received.isEmpty());
        // Checked only after release and delivery, since received is filled on the notifier
        // thread.
        assertEquals("POOL EMPTY", stuck.received.get(0).getType(),
                "what the failed borrow reported must be the pool-empty notification");

        jmxPool.removeListener(stuck);
    }

    /**
     * Reports every type once from one thread and checks that the listener sees them in the same
     * order with increasing sequence numbers.
     */
    @Test
    void everyTypeOfABurstArrivesInReportingOrder() throws Exception {
        final DataSource ds = newDataSource();
        ds.getPoolProperties().setName("JmxDeliveryBurst-" + System.nanoTime());
        ds.createPool();
        final ConnectionPool jmxPool = new ConnectionPool(ds.getPool());

        final List<Notification> received = new CopyOnWriteArrayList<>();
        // A plain lambda listener that appends on the notifier thread into the thread-safe list
        // above.
        final NotificationListener listener = (msg, handback) -> received.add(msg);
        jmxPool.addListener(listener);
        try {
            // All of them from the one thread, in the order the pool reports them.
            for (final String type : ALL_TYPES) {
                // Eight notifications in a row. Each must be accepted, so this burst must never
                // reach the refusal that the overflow tests provoke.
                assertTrue(jmxPool.notify(type, "burst " + type),
                        "the notification of type [" + type + "] must be reported as sent");
            }
            // Waits for at least all eight, so an extra delivery still ends the wait and then
            // fails the exact size check below.
            awaitUntil(() -> received.size() >= ALL_TYPES.length);

            assertEquals(ALL_TYPES.length, received.size(), "every type of the burst must have reached the listener");
            // Starting at -1 lets the first comparison pass for any sequence number of 0 or more.
            // Each later one must exceed its predecessor.
            long previousSequence = -1;
            for (int i = 0; i < ALL_TYPES.length; i++) {
                // Position i in arrival order is compared with position i in ALL_TYPES, which is
                // the reporting order.
                final Notification notification = received.get(i);
                assertEquals(ALL_TYPES[i], notification.getType(),
                        "position " + i + " of the burst must be the type reported at position " + i
                                + ", delivery must not reorder");
                // Sequence numbers tell the reporting order apart even where timestamps are equal.
                assertTrue(notification.getSequenceNumber() > previousSequence,
                        "sequence numbers must keep increasing across the burst, got "
                                + notification.getSequenceNumber() + " after " + previousSequence);
                previousSequence = notification.getSequenceNumber();
            }
        } finally {
            jmxPool.removeListener(listener);
        }
    }

    /**
     * Parks the notifier thread and floods the queue, checking that each call returns fast and
     * without throwing, and that refusals appear once the queue is full.
     */
    @Test
    void aDeliveryQueueNobodyDrainsDropsInsteadOfStallingOrFailingThePool() throws Exception {
        final DataSource ds = newDataSource();
        ds.getPoolProperties().setName("JmxDeliveryOverflow-" + System.nanoTime());
        ds.createPool();
        final ConnectionPool jmxPool = new ConnectionPool(ds.getPool());

        // Stuck on the first notification it sees: the delivery thread is busy and the queue is not
        // being drained, which is the only way to saturate it deterministically.
        final StuckListener stuck = new StuckListener();
        // The first notification parks the notifier thread for up to 10 s, so nothing is taken off
        // the queue while the loop below runs.
        jmxPool.addListener(stuck);
        // Tally of notify() results. Together they always add up to FLOOD_SIZE.
        int handedOff = 0;
        int dropped = 0;
        try {
            // Refusals can only appear if the queue holds fewer than the 4000 notifications
            // reported, minus the one the notifier thread already took.
            for (int i = 0; i < FLOOD_SIZE; i++) {
                final long start = System.currentTimeMillis();
                final boolean reported;
                try {
                    // Any runtime exception from notify() is turned into a test failure that says
                    // which rule was broken.
                    reported = jmxPool.notify("POOL EMPTY", "overflow " + i);
                } catch (final RuntimeException x) {
                    throw new AssertionError("notify() must not throw into the thread that reports the condition", x);
                }
                final long elapsedMs = System.currentTimeMillis() - start;
                // Each call is timed on its own, so a single blocking call is caught even if all
                // the others are fast.
                assertTrue(elapsedMs < CALLER_MUST_RETURN_WITHIN_MS,
                        "reporting a condition onto an undrainable queue must not block: notify() call " + i
                                + " took " + elapsedMs + " ms");
                if (reported) {
                    handedOff++;
                } else {
                    dropped++;
                }
            }
            // Confirms the notifier thread is parked, so the flood counts are not skewed by
            // concurrent draining.
            assertTrue(stuck.entered.await(5, TimeUnit.SECONDS), "the first notification must have reached the listener");
            assertTrue(dropped > 0,
                    "a queue that nothing drains must start dropping once full: all " + FLOOD_SIZE
                            + " notifications were accepted, so the queue is unbounded");
            // The queue must still have done its job in between: the notifications that fit were
            // accepted, not turned away wholesale.
            assertTrue(handedOff > 0, "before the queue is full, the notifications must be handed off");
        } finally {
            // Released in finally so the backlog drains and the notifier thread is freed even when
            // an assertion above failed.
            stuck.release.countDown();
        }

        awaitUntil(() -> !stuck.received.isEmpty());
        // The stuck listener's first entry is the first POOL EMPTY accepted.
        assertEquals("POOL EMPTY", stuck.received.get(0).getType(),
                "the first notification must have been delivered, not dropped");

        jmxPool.removeListener(stuck);
    }

    /**
     * Holds the notifier thread behind a gate, floods the queue, and checks for every index that a
     * notification reported as accepted reaches all four listeners and one reported as refused
     * reaches none.
     */
    @Test
    void aSaturatedQueueRefusesOrAcceptsTheWholeNotificationNotPartOfIt() throws Exception {
        final DataSource ds = newDataSource();
        ds.getPoolProperties().setName("JmxDeliverySplit-" + System.nanoTime());
        ds.createPool();
        // The facade whose listeners are checked. probePool is a second facade onto the same pool,
        // used only to send probes those listeners never see.
        final ConnectionPool jmxPool = new ConnectionPool(ds.getPool());
        try {
            // The test relies on both facades feeding the same notifier thread: the drained probe
            // below is taken as proof that all earlier jmxPool notifications were delivered.
            final ConnectionPool probePool = new ConnectionPool(ds.getPool());

            // Wait until the notifier thread is up and delivering.
            final RecordingListener probe = new RecordingListener();
            probePool.addListener(probe);
            // Reports again on every poll until one probe arrives, so the probe may get several
            // copies. Only non-emptiness is checked.
            awaitUntil(() -> {
                probePool.notify("POOL EMPTY", "drain-probe");
                return !probe.received.isEmpty();
            });
            // Detached before the flood so the probe listener takes no part in the counts.
            probePool.removeListener(probe);

            // Three JMX listeners, the first of which holds the notifier thread on a gate, and one
            // local listener.
            final CountDownLatch gate = new CountDownLatch(1);
            // Registered before the others and holds the first delivery, so the notifier thread is
            // parked on the gate notification while the split notifications queue up.
            final GateListener jmxOne = new GateListener(gate);
            final RecordingListener jmxTwo = new RecordingListener();
            final RecordingListener jmxThree = new RecordingListener();
            final RecordingListener local   = new RecordingListener();
            // Three listeners attached through addNotificationListener and one through
            // addListener, so both registration paths are checked against the same accepted flags.
            jmxPool.addNotificationListener(jmxOne, null /*filter*/, null /*handback*/);
            jmxPool.addNotificationListener(jmxTwo, null /*filter*/, null /*handback*/);
            jmxPool.addNotificationListener(jmxThree, null /*filter*/, null /*handback*/);
            jmxPool.addListener(local);

            // Index i holds notify()'s result for the message split-i, which ties each result to
            // the message checked later.
            final List<Boolean> accepted = new ArrayList<>();
            try {
                assertTrue(jmxPool.notify("POOL EMPTY", "gate"),
                        "the notification that gates this test must be accepted");
                // Once entered opens, the notifier thread is parked, so every split notification
                // below stays queued or is refused.
                assertTrue(jmxOne.entered.await(5, TimeUnit.SECONDS),
                        "the notifier thread must be stuck on the gate notification");
                // With the notifier thread held, the queue fills and starts refusing.
                for (int i = 0; i < SPLIT_FLOOD_SIZE; i++) {
                    // 2500 reports against a queue that is not drained, enough that some must be
                    // refused.
                    accepted.add(jmxPool.notify("POOL EMPTY", "split-" + i));
                }
            } finally {
                // Opened in finally so the backlog drains even if an assertion in the try block
                // failed.
                gate.countDown();
            }

            // Counts the accepted and refused split notifications from the recorded results. The
            // gate notification is not among them.
            int handedOff = 0;
            int dropped = 0;
            for (final boolean reported : accepted) {
                if (reported) {
                    handedOff++;
                } else {
                    dropped++;
                }
            }
            assertTrue(dropped > 0,
                    "a queue that nothing drains must start dropping: all " + SPLIT_FLOOD_SIZE
                            + " notifications were accepted, so the queue is unbounded");
            assertTrue(handedOff > 0, "before the queue is full, the notifications must be handed off");

            // The gate notification plus every accepted one must reach the local listener.
            final int expected = 1 + handedOff;
            // For example, 1000 accepted gives an expected 1001: the gate plus each accepted
            // split. The exact equality below also catches a refused one arriving.
            awaitUntil(() -> local.received.size() >= expected);
            assertEquals(expected, local.received.size(),
                    "every accepted notification must have reached the local listener, and no refused one may reach it");

            // A probe reported after the flood shows the notifier thread has worked through
            // everything queued before it.
            final RecordingListener drained = new RecordingListener();
            // A fresh listener on the probe facade. Its first probe arriving means the notifier
            // thread got past everything queued before it.
            probePool.addListener(drained);
            awaitUntil(() -> {
                probePool.notify("POOL EMPTY", "drained-probe");
                return !drained.received.isEmpty();
            });
            probePool.removeListener(drained);

            // Every accepted notification reached every listener, and no refused one reached any.
            final Set<String> byJmxOne = new HashSet<>(messages(jmxOne.received));
            // Sets of messages allow one lookup per index. Each split message is unique, so
            // turning the lists into sets loses nothing.
            final Set<String> byJmxTwo = new HashSet<>(messages(jmxTwo.received));
            final Set<String> byJmxThree = new HashSet<>(messages(jmxThree.received));
            final Set<String> byLocal = new HashSet<>(messages(local.received));
            // Checks each index against all four listeners, so a notification delivered to only
            // some of them fails here.
            for (int i = 0; i < accepted.size(); i++) {
                // The message a split-i report carries in the "[type] text" form the other checks
                // expect.
                final String message = "[POOL EMPTY] split-" + i;
                if (accepted.get(i)) {
                    assertTrue(byJmxOne.contains(message),
                            "the notification reported as sent must reach every JMX listener: split-" + i
                                    + " was accepted but the first JMX listener did not receive it");
                    assertTrue(byJmxTwo.contains(message),
                            "the notification reported as sent must reach every JMX listener: split-" + i
                                    + " was accepted but the second JMX listener did not receive it");
                    assertTrue(byJmxThree.contains(message),
                            "the notification reported as sent must reach every JMX listener: split-" + i
                                    + " was accepted but the third JMX listener did not receive it");
                    assertTrue(byLocal.contains(message),
                            "the notification reported as sent must reach the local listener: split-" + i
                                    + " was accepted but the local listener did not receive it");
                } else {
                    assertFalse(byJmxOne.contains(message),
                            "the notification reported as dropped must reach no listener: the first JMX listener received split-" + i
                                    + " although notify() reported it dropped");
                    assertFalse(byJmxTwo.contains(message),
                            "the notification reported as dropped must reach no listener: the second JMX listener received split-" + i
                                    + " although notify() reported it dropped");
                    assertFalse(byJmxThree.contains(message),
                            "the notification reported as dropped must reach no listener: the third JMX listener received split-" + i
                                    + " although notify() reported it dropped");
                    assertFalse(byLocal.contains(message),
                            "the notification reported as dropped must reach no listener: the local listener received split-" + i
                                    + " although notify() reported it dropped");
                }
            }

            // Once drained, the queue accepts and delivers again.
            assertTrue(jmxPool.notify("POOL EMPTY", "final"),
                    "a notification reported after the queue drained must be accepted");
            // Waited for on all four listeners, showing the queue accepts and delivers again after
            // the refusals.
            final String finalMessage = "[POOL EMPTY] final";
            awaitUntil(() -> containsMessage(jmxOne.received, finalMessage) && containsMessage(jmxTwo.received, finalMessage)
                    && containsMessage(jmxThree.received, finalMessage) && containsMessage(local.received, finalMessage));

            // The directly attached listeners are removed one by one, and the local one through
            // removeListener.
            jmxPool.removeNotificationListener(jmxOne);
            jmxPool.removeNotificationListener(jmxTwo);
            jmxPool.removeNotificationListener(jmxThree);
            jmxPool.removeListener(local);
        } finally {
            // Closing the DataSource in finally releases this test's pool even when an assertion
            // above failed.
            ds.close();
        }
    }

    /**
     * Copies the messages into a new list in arrival order, so the caller can build sets without
     * touching the listener's list.
     */
    private static List<String> messages(final List<Notification> received) {
        final List<String> messages = new ArrayList<>(received.size());
        for (final Notification n : received) {
            messages.add(n.getMessage());
        }
        return messages;
    }

    /**
     * Linear scan with message.equals(...), so a notification with a null message is skipped
     * rather than throwing. An empty list returns false.
     */
    private static boolean containsMessage(final List<Notification> received, final String message) {
        for (final Notification n : received) {
            if (message.equals(n.getMessage())) {
                return true;
            }
        }
        return false;
    }
}
