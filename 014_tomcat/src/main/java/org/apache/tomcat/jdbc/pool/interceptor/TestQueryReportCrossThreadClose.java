package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/*
 * A StatementProxy may be closed from another thread than its borrower. After such a close, later calls
 * must be answered with the SQLException the contract documents, never with a NullPointerException.
 */
class TestQueryReportCrossThreadClose {

    /**
     * Every join is bounded, so a deadlock fails the test instead of hanging it.
     */
    private static final long JOIN_TIMEOUT_MS = 30_000;

    /** The statement methods the tests invoke through the proxy. */
    private static final Method EXECUTE;
    private static final Method CLOSE;
    private static final Method IS_CLOSED;

    static {
        try {
            EXECUTE = Statement.class.getMethod("execute", String.class);
            CLOSE = Statement.class.getMethod("close");
            IS_CLOSED = Statement.class.getMethod("isClosed");
        } catch (NoSuchMethodException e) {
            // Turning the lookup failure into an initializer error stops the class from loading,
            // rather than leaving the Method fields null.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A report contributing no hooks. */
    private static class SilentQueryReport extends AbstractQueryReport {
        @Override
        protected void prepareStatement(String sql, long time) {
        }

        @Override
        protected void prepareCall(String query, long time) {
        }

        @Override
        public void closeInvoked() {
        }
    }

    /**
     * The statement itself: executes while open and fails with a SQLException once a close has reached
     * it.
     */
    private static final class FakeStatement implements InvocationHandler {

        /**
         * Volatile because the closer thread writes this flag and the executing thread reads it.
         */
        private volatile boolean closed;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if ("execute".equals(name)) {
                if (closed) {
                    // The message contains "closed", so the assertion on the refusal message holds
                    // whether the refusal comes from the proxy or from this statement.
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
            // Any call the proxy forwards unexpectedly fails here with a non-SQLException, which
            // the stress assertions reject.
            throw new UnsupportedOperationException(name);
        }
    }

    private static Statement openStatement(FakeStatement oracle) {
        return (Statement) Proxy.newProxyInstance(TestQueryReportCrossThreadClose.class.getClassLoader(),
                new Class<?>[] { Statement.class }, oracle);
    }

    private static void awaitGo(CountDownLatch go) {
        try {
            go.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The thread then proceeds without waiting.
            Thread.currentThread().interrupt();
        }
    }

    /** A joining close must leave later calls with the documented SQLException, never a NullPointerException. */
    @Test
    void aCloseCompletedByAnotherThreadIsAnsweredAsClosedAfterwards() throws Throwable {
        SilentQueryReport report = new SilentQueryReport();
        FakeStatement oracle = new FakeStatement();
        // StatementProxy is an inner class, so it needs an enclosing report instance.
        AbstractQueryReport.StatementProxy proxy = report.new StatementProxy(openStatement(oracle), "SELECT 1");

        // A one-element array carries the failure out of the lambda. Reading it after the thread
        // has finished and been joined sees the thread's write.
        Throwable[] closerFailure = new Throwable[1];
        Thread closer = new Thread(() -> {
            try {
                proxy.invoke(null, CLOSE, null);
            } catch (Throwable t) {
                closerFailure[0] = t;
            }
        });
        closer.start();
        closer.join(JOIN_TIMEOUT_MS);
        assertFalse(closer.isAlive(), "the closing thread must finish");
        assertNull(closerFailure[0], "closing the proxy must not fail: " + closerFailure[0]);

        // Once the close has completed, the proxy must answer consistently that it is closed.
        assertEquals(Boolean.TRUE, proxy.invoke(null, IS_CLOSED, null),
                "isClosed() must report the close that completed on the other thread");

        // A call now must be refused with the documented SQLException - not served, and not a
        // NullPointerException.
        SQLException refused = assertThrows(SQLException.class,
                () -> proxy.invoke(null, EXECUTE, new Object[] { "SELECT 1" }),
                "a call after the close must be refused, not served and not a NullPointerException");
        assertTrue(refused.getMessage().contains("closed"),
                "the refusal must carry the closed contract, was: " + refused.getMessage());

        // The close itself stays a no-op once it has been honoured.
        assertNull(proxy.invoke(null, CLOSE, null), "a second close remains a no-op");
        // Confirms the close was forwarded to the underlying statement, not just recorded by the
        // proxy.
        assertTrue(oracle.closed, "the close must still have reached the statement");
    }

    /**
     * Stress version: a borrower executing while another thread closes the proxy. The borrower may be
     * served or refused and the closer may close or find the statement already closed - but only ever
     * with a SQLException, and the proxy must end up closed.
     */
    @Test
    void aBorrowerRacingACloseFromAnotherThreadNeverFindsANullDelegate() throws Throwable {
        SilentQueryReport report = new SilentQueryReport();
        int rounds = 150;
        int executions = 250;
        for (int round = 0; round < rounds; round++) {
            FakeStatement oracle = new FakeStatement();
            AbstractQueryReport.StatementProxy proxy = report.new StatementProxy(openStatement(oracle), "SELECT 1");
            // Both threads count down and then wait on go, so neither starts before the other is
            // ready, which maximises their overlap.
            CountDownLatch ready = new CountDownLatch(2);
            CountDownLatch go = new CountDownLatch(1);
            Throwable[] borrower = new Throwable[1];
            Throwable[] closer = new Throwable[1];

            Thread executing = new Thread(() -> {
                ready.countDown();
                awaitGo(go);
                int i = 0;
                try {
                    for (; i < executions; i++) {
                        Object served = proxy.invoke(null, EXECUTE, new Object[] { "SELECT 1" });
                        // Anything other than TRUE, including null, is recorded as an
                        // IllegalStateException and so fails the SQLException check below.
                        if (!Boolean.TRUE.equals(served)) {
                            borrower[0] = new IllegalStateException("execute() answered " + served);
                            return;
                        }
                    }
                } catch (Throwable t) {
                    borrower[0] = t;
                }
            });
            Thread closing = new Thread(() -> {
                ready.countDown();
                awaitGo(go);
                try {
                    // Closes only if the proxy still reports open. Nothing else in the round
                    // closes the proxy, so the close always runs unless isClosed throws.
                    if (Boolean.FALSE.equals(proxy.invoke(null, IS_CLOSED, null))) {
                        proxy.invoke(null, CLOSE, null);
                    }
                } catch (Throwable t) {
                    closer[0] = t;
                }
            });
            executing.start();
            closing.start();
            ready.await();
            go.countDown();
            executing.join(JOIN_TIMEOUT_MS);
            closing.join(JOIN_TIMEOUT_MS);
            assertFalse(executing.isAlive() || closing.isAlive(), "round " + round + ": both threads must finish");

            assertTrue(borrower[0] == null || borrower[0] instanceof SQLException,
                    "round " + round + ": the borrower may be served or refused with a SQLException, but saw: "
                            + borrower[0]);
            assertTrue(closer[0] == null || closer[0] instanceof SQLException,
                    "round " + round + ": the closer may close or find the statement closed, but saw: "
                            + closer[0]);
            // Whatever the interleaving was, once both threads are joined every caller must see
            // the proxy as closed.
            assertEquals(Boolean.TRUE, proxy.invoke(null, IS_CLOSED, null),
                    "round " + round + ": the joined close must have closed the proxy for everyone");
        }
    }

}
