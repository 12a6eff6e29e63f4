package org.apache.tomcat.jdbc.pool.interceptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * {@link StatementDecoratorInterceptor.StatementProxy} closed from a thread other than the one that
 * uses it.
 */
class TestStatementDecoratorCrossThreadClose {

    /** Bound on each join, so a hung thread fails the test instead of blocking it. */
    private static final long JOIN_TIMEOUT_MS = 30_000;

    /**
     * Resolved once from the Statement interface, the same Method objects a JDK proxy passes to
     * its handler.
     */
    private static final Method EXECUTE;
    private static final Method CLOSE;
    private static final Method IS_CLOSED;

    static {
        try {
            EXECUTE = Statement.class.getMethod("execute", String.class);
            CLOSE = Statement.class.getMethod("close");
            IS_CLOSED = Statement.class.getMethod("isClosed");
        } catch (final NoSuchMethodException e) {
            // These methods always exist on Statement, but getMethod declares the checked
            // exception.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * A statement that refuses to execute once it is closed, like a driver does, and whose
     * {@code close()} may be called from any thread.
     */
    private static final class FakeStatement implements InvocationHandler {

        /**
         * Volatile so a close on the closer thread is seen by execute on the other thread without
         * further locking.
         */
        private volatile boolean closed;

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            final String name = method.getName();
            if ("execute".equals(name)) {
                if (closed) {
                    throw new SQLException("statement closed by the closer thread");
                }
                return Boolean.TRUE;
            }
            if ("close".equals(name)) {
                closed = true;
                return null;
            }
            if ("isClosed".equals(name)) {
                return closed;
            }
            if ("toString".equals(name)) {
                return "FakeStatement";
            }
            // Any other call fails loudly, so a proxy that starts calling something unexpected is
            // caught.
            throw new UnsupportedOperationException(name);
        }
    }

    private static Statement openStatement(final FakeStatement oracle) {
        return (Statement) Proxy.newProxyInstance(
                TestStatementDecoratorCrossThreadClose.class.getClassLoader(), new Class<?>[] { Statement.class },
                oracle);
    }

    private static void awaitGo(final CountDownLatch go) {
        try {
            go.await();
        } catch (final InterruptedException e) {
            // Restores the interrupt flag; the thread then goes on without waiting for the signal.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A close completed on another thread is seen afterwards: {@code isClosed()} reports it, further
     * calls are refused with an {@link SQLException} and a second {@code close()} is a no-op.
     */
    @Test
    void aCloseCompletedByAnotherThreadIsAnsweredAsClosedAfterwards() throws Throwable {
        final StatementDecoratorInterceptor interceptor = new StatementDecoratorInterceptor();
        final FakeStatement oracle = new FakeStatement();
        // StatementProxy is an inner class and needs an enclosing interceptor instance.
        final StatementDecoratorInterceptor.StatementProxy<Statement> proxy =
                interceptor.new StatementProxy<>(openStatement(oracle), "SELECT 1");

        // A one-element array carries the failure out of the lambda. The join below makes the
        // write visible to this thread.
        final Throwable[] closerFailure = new Throwable[1];
        final Thread closer = new Thread(() -> {
            try {
                proxy.invoke(null, CLOSE, null);
            } catch (final Throwable t) {
                closerFailure[0] = t;
            }
        });
        closer.start();
        // join with a timeout returns even if the thread still runs, hence the isAlive check.
        closer.join(JOIN_TIMEOUT_MS);
        Assertions.assertFalse(closer.isAlive(), "the closing thread must finish");
        Assertions.assertNull(closerFailure[0], "closing the proxy must not fail: " + closerFailure[0]);

        Assertions.assertEquals(Boolean.TRUE, proxy.invoke(null, IS_CLOSED, null),
                "isClosed() must report the close that completed on the other thread");

        final SQLException refused = Assertions.assertThrows(SQLException.class,
                () -> proxy.invoke(null, EXECUTE, new Object[] { "SELECT 1" }),
                "a call after the close must be refused, not served and not a NullPointerException");
        // Both the interceptor's refusal and the fake statement's own message contain "closed", so
        // either one passes.
        Assertions.assertTrue(refused.getMessage().contains("closed"),
                "the refusal must carry the closed contract, was: " + refused.getMessage());

        // And a second close remains a no-op
        Assertions.assertNull(proxy.invoke(null, CLOSE, null), "a second close remains a no-op");
        // Read directly; the field is volatile.
        Assertions.assertTrue(oracle.closed, "the close must still have reached the statement");
    }

    /**
     * Races executions against a close on another thread. Each execution must either be served or
     * refused with an {@link SQLException}, and the proxy must end up closed.
     */
    @Test
    void aBorrowerRacingACloseFromAnotherThreadNeverFindsANullDelegate() throws Throwable {
        final StatementDecoratorInterceptor interceptor = new StatementDecoratorInterceptor();
        // 150 rounds of 250 calls widen the chance of interleaving, but no particular interleaving
        // is forced.
        final int rounds = 150;
        final int executions = 250;

        for (int round = 0; round < rounds; round++) {
            final FakeStatement oracle = new FakeStatement();
            final StatementDecoratorInterceptor.StatementProxy<Statement> proxy =
                    interceptor.new StatementProxy<>(openStatement(oracle), "SELECT 1");

            // The main thread releases go only after both threads are running, so they start as
            // close together as possible.
            final CountDownLatch ready = new CountDownLatch(2);
            final CountDownLatch go = new CountDownLatch(1);
            final Throwable[] borrower = new Throwable[1];
            final Throwable[] closer = new Throwable[1];

            final Thread executing = new Thread(() -> {
                ready.countDown();
                awaitGo(go);
                try {
                    for (int i = 0; i < executions; i++) {
                        // Every served call must return the fake statement's own answer
                        final Object served = proxy.invoke(null, EXECUTE, new Object[] { "SELECT 1" });
                        // Any answer other than the fake's TRUE, such as null, fails the round.
                        if (!Boolean.TRUE.equals(served)) {
                            borrower[0] = new IllegalStateException("execute() answered " + served);
                            return;
                        }
                    }
                } catch (final Throwable t) {
                    borrower[0] = t;
                }
            });

            final Thread closing = new Thread(() -> {
                ready.countDown();
                awaitGo(go);
                try {
                    // Close only while the statement still reports itself open
                    if (Boolean.FALSE.equals(proxy.invoke(null, IS_CLOSED, null))) {
                        proxy.invoke(null, CLOSE, null);
                    }
                } catch (final Throwable t) {
                    closer[0] = t;
                }
            });

            executing.start();
            closing.start();
            ready.await();
            go.countDown();
            // Reading borrower and closer after the joins sees the threads' writes.
            executing.join(JOIN_TIMEOUT_MS);
            closing.join(JOIN_TIMEOUT_MS);
            Assertions.assertFalse(executing.isAlive() || closing.isAlive(),
                    "round " + round + ": both threads must finish");

            // The execution either goes through while the statement is open or is refused as
            // closed; any other throwable, such as a NullPointerException, fails the round.
            Assertions.assertTrue(borrower[0] == null || borrower[0] instanceof SQLException,
                    "round " + round + ": the borrower may be served or refused with a SQLException, but saw: "
                            + borrower[0]);
            Assertions.assertTrue(closer[0] == null || closer[0] instanceof SQLException,
                    "round " + round + ": the closer may close or find the statement closed, but saw: "
                            + closer[0]);

            // Once both threads are done the proxy must report itself closed
            Assertions.assertEquals(Boolean.TRUE, proxy.invoke(null, IS_CLOSED, null),
                    "round " + round + ": the joined close must have closed the proxy for everyone");
        }
    }
}
