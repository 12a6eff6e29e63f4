package org.apache.tomcat.jdbc.pool;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * <p>
 * Once a connection is on its way back into the pool, no call may get through to the chain of a
 * disposed facade. The guarantee has to hold even while the return is still in flight.
 * </p>
 * <p>
 * The return has to be sealed once: a {@code close()} issued concurrently with another
 * {@code close()} has to be absorbed by the facade, not drive the return again.
 * </p>
 */
class TestDisposableConnectionFacade {

    /**
     * Every wait is bounded so that a faulty facade fails the test instead of hanging it.
     */
    private static final long AWAIT_MS = 15_000L;

    /**
     * A chain that plays the role of a connection: its close marks the connection as returned and
     * then parks until released.
     */
    private static final class StubChain extends JdbcInterceptor {

        /**
         * closeEntered tells the test the close is inside the chain; closeRelease keeps the
         * closing thread parked there.
         */
        final CountDownLatch closeEntered = new CountDownLatch(1);
        final CountDownLatch closeRelease = new CountDownLatch(1);
        final AtomicInteger closeCount = new AtomicInteger();
        /**
         * Calls that reached the chain after the close had been entered - anything ending up here is
         * the leakage the facade is meant to prevent.
         */
        final CopyOnWriteArrayList<String> callsAfterReturn = new CopyOnWriteArrayList<>();
        /**
         * Set once the close has been entered.
         */
        volatile boolean returnedToPool;

        @Override
        public void reset(ConnectionPool parent, PooledConnection con) {
            // NOP
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if ("close".equals(name)) {
                closeCount.incrementAndGet();
                // Mark the connection as returned, then block until released
                returnedToPool = true;
                closeEntered.countDown();
                // The closing thread parks here; that is the window in which post-return calls are
                // probed.
                closeRelease.await();
                return null;
            }
            if (returnedToPool) {
                callsAfterReturn.add(name);
            }
            // NOPs for the rest of the Connection surface
            Class<?> returnType = method.getReturnType();
            // A proxy must not return null for a primitive return type, because unboxing it would
            // throw NullPointerException.
            if (returnType == boolean.class) {
                return Boolean.FALSE;
            }
            if (returnType == int.class) {
                return Integer.valueOf(0);
            }
            if (returnType == long.class) {
                return Long.valueOf(0L);
            }
            return null;
        }
    }

    /**
     * Each call wraps the chain in a fresh facade, so every round starts with one that has not
     * been disposed.
     */
    private static Connection proxyFor(StubChain chain) {
        DisposableConnectionFacade facade = new DisposableConnectionFacade(chain);
        return (Connection) Proxy.newProxyInstance(TestDisposableConnectionFacade.class.getClassLoader(),
                new Class[] { Connection.class }, facade);
    }

    @Test
    void noCallPassesTheFacadeOnceTheConnectionIsReturned() throws Exception {
        StubChain chain = new StubChain();
        Connection proxy = proxyFor(chain);

        AtomicReference<Throwable> closeFailure = new AtomicReference<>();
        Thread closer = new Thread(() -> {
            try {
                proxy.close();
            } catch (Throwable t) {
                closeFailure.set(t);
            }
        }, "close-in-progress");
        // Daemon, so a closer stuck in the chain cannot keep the JVM alive.
        closer.setDaemon(true);
        closer.start();

        try {
            // The close is in: the connection is back in the pool's hands, the chain close still runs
            Assertions.assertTrue(chain.closeEntered.await(AWAIT_MS, TimeUnit.MILLISECONDS),
                    "the chain close must be entered");
            Assertions.assertTrue(chain.returnedToPool, "precondition: the connection has already been handed back");

            // Observable while the close is still running, so the state has to be set before the
            // delegate is invoked
            Assertions.assertEquals(Boolean.TRUE, Boolean.valueOf(proxy.isClosed()),
                    "the facade must report closed while the close is still in flight");
            Assertions.assertEquals(Boolean.FALSE, Boolean.valueOf(proxy.isValid(0)),
                    "the facade must report invalid while the close is still in flight");

            // Any other call must be rejected by the facade itself
            Assertions.assertThrows(SQLException.class, () -> proxy.getAutoCommit(),
                    "post-return calls must be rejected instead of reaching the chain");
            Assertions.assertEquals(0, chain.callsAfterReturn.size(),
                    "no call may reach the chain after the connection was returned, saw "
                            + chain.callsAfterReturn);
        } finally {
            // Released in finally so the closer leaves the chain even when an assertion above
            // fails.
            chain.closeRelease.countDown();
            closer.join(AWAIT_MS);
            Assertions.assertFalse(closer.isAlive(), "the closing thread must have finished");
        }
        Assertions.assertNull(closeFailure.get(), () -> "close() must not fail: " + closeFailure.get());
        Assertions.assertEquals(1, chain.closeCount.get(), "the chain must see exactly one close");

        // And once the close has completed, the facade is spent for good
        proxy.close();
        Assertions.assertEquals(1, chain.closeCount.get());
    }

    @Test
    void concurrentCloseIsSealedOnceIntoTheChain() throws Exception {
        StubChain chain = new StubChain();
        Connection proxy = proxyFor(chain);

        AtomicReference<Throwable> firstFailure = new AtomicReference<>();
        Thread first = new Thread(() -> {
            try {
                proxy.close();
            } catch (Throwable t) {
                firstFailure.set(t);
            }
        }, "first close");
        first.setDaemon(true);
        first.start();

        Assertions.assertTrue(chain.closeEntered.await(AWAIT_MS, TimeUnit.MILLISECONDS),
                "the first close must be inside the chain");

        // A second close arriving while the first one is still inside the chain
        AtomicReference<Throwable> second = new AtomicReference<>();
        Thread secondClose = new Thread(() -> {
            try {
                proxy.close();
            } catch (Throwable t) {
                second.set(t);
            }
        }, "second close");
        secondClose.setDaemon(true);
        secondClose.start();

        try {
            // The second close has to return while the first one is still parked in the chain. A
            // facade that held a lock across the delegate call would time out here.
            secondClose.join(AWAIT_MS);
            Assertions.assertFalse(secondClose.isAlive(),
                    "the second closing thread must not park in the chain");
            Assertions.assertNull(second.get(),
                    () -> "the concurrent close must not fail: " + second.get());
            Assertions.assertEquals(1, chain.closeCount.get(),
                    "the concurrent close must observe the disposed facade instead of driving the return a second time");
        } finally {
            chain.closeRelease.countDown();
        }
        first.join(AWAIT_MS);
        Assertions.assertFalse(first.isAlive(), "the first closing thread must have finished");
        Assertions.assertNull(firstFailure.get(), () -> "the first close must not fail: " + firstFailure.get());
        Assertions.assertEquals(1, chain.closeCount.get());
    }

    /**
     * Two threads close the same facade at the same moment. The capture and the seal of the return
     * have to be one atomic step: otherwise both closes can read the return before either has sealed
     * it and drive the delegate twice. Repeating the pair from two threads makes that window
     * reachable; a correct facade drives the delegate once in every single round.
     */
    @Test
    void simultaneousDoubleCloseNeverDelegatesTwice() throws Exception {
        // The race window is narrow, so many rounds are needed to hit it; each round costs two
        // barrier trips.
        int rounds = 200_000;
        // Three parties: the two closers and the main thread that prepares each round.
        CyclicBarrier intoClose = new CyclicBarrier(3);
        CyclicBarrier roundDone = new CyclicBarrier(3);
        AtomicReference<Connection> proxyRef = new AtomicReference<>();
        AtomicReference<Throwable> closerFailure = new AtomicReference<>();

        Runnable closer = () -> {
            try {
                for (int i = 0; i < rounds; i++) {
                    intoClose.await(AWAIT_MS, TimeUnit.MILLISECONDS);
                    // Return throwaway connections: the interesting part is whether the delegate is
                    // invoked twice, not what either invocation reports
                    proxyRef.get().close();
                    roundDone.await(AWAIT_MS, TimeUnit.MILLISECONDS);
                }
            } catch (Throwable t) {
                // Only the first failure is kept. A closer that fails stops meeting the barriers,
                // so the main thread then times out on them.
                closerFailure.compareAndSet(null, t);
            }
        };
        ExecutorService closers = Executors.newFixedThreadPool(2);
        boolean completed = false;
        try {
            Future<?> first = closers.submit(closer);
            Future<?> second = closers.submit(closer);
            for (int round = 0; round < rounds; round++) {
                StubChain chain = new StubChain();
                // Let the close run straight through, so that both closers can be inside it
                chain.closeRelease.countDown();
                proxyRef.set(proxyFor(chain));

                intoClose.await(AWAIT_MS, TimeUnit.MILLISECONDS);
                // Once roundDone trips, both closes have returned, so closeCount is final for this
                // round.
                roundDone.await(AWAIT_MS, TimeUnit.MILLISECONDS);

                final int r = round;
                Assertions.assertNull(closerFailure.get(), () -> "round " + r + ": a closer failed: " + closerFailure.get());
                Assertions.assertEquals(1, chain.closeCount.get(), () -> "round " + r
                        + ": both concurrent closes reached the chain; capture and seal must be atomic");
            }

            first.get(AWAIT_MS, TimeUnit.MILLISECONDS);
            second.get(AWAIT_MS, TimeUnit.MILLISECONDS);
            completed = true;
        } finally {
            // shutdownNow interrupts closers still waiting at a barrier.
            closers.shutdownNow();
            // When the loop did not complete, the closer's failure is rethrown as the likely
            // cause. It replaces the main thread's own exception.
            if (!completed) {
                Throwable t = closerFailure.get();
                if (t != null) {
                    throw new AssertionError("a closer thread failed: " + t, t);
                }
            }
        }
    }
}
