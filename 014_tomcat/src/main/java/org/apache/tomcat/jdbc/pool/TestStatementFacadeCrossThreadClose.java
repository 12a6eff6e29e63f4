/*
 * Exercises StatementFacade's statement and result set proxies when a close happens on a different
 * thread from later calls. The unit tests wrap dynamic-proxy fakes, each with a volatile closed
 * flag, build the facade over an interceptor chain that rejects every call, and call the proxies'
 * invoke directly with the reflected Method constants. In each statement and result set pair, one
 * test closes on a helper thread and then checks isClosed, a refused call and a harmless second
 * close; the other races a caller against a closer over many rounds. A final test repeats the
 * foreign close through a real pooled connection and checks the facade's exact refusal messages.
 */
package org.apache.tomcat.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CountDownLatch;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class TestStatementFacadeCrossThreadClose extends JdbcPoolBaseTest {

    /**
     * Upper bound for every join, so a hung thread makes the following isAlive assertion fail
     * instead of blocking the test run.
     */
    private static final long JOIN_TIMEOUT_MS = 30_000;

    /**
     * Reflected JDBC methods passed to the proxies' invoke the way a JDK dynamic proxy would pass
     * them; they are resolved once in the static initializer below.
     */
    private static final Method EXECUTE;
    private static final Method CLOSE;
    private static final Method IS_CLOSED;
    private static final Method NEXT;
    private static final Method RESULT_SET_CLOSE;
    private static final Method RESULT_SET_IS_CLOSED;

    static {
        try {
            EXECUTE = Statement.class.getMethod("execute", String.class);
            CLOSE = Statement.class.getMethod("close");
            IS_CLOSED = Statement.class.getMethod("isClosed");
            NEXT = ResultSet.class.getMethod("next");
            RESULT_SET_CLOSE = ResultSet.class.getMethod("close");
            RESULT_SET_IS_CLOSED = ResultSet.class.getMethod("isClosed");
        } catch (NoSuchMethodException e) {
            // Rethrowing is also what lets the compiler treat the final fields as definitely
            // assigned, since the catch path cannot complete normally.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Interceptor handed to the facade; any call that reaches it fails with
     * UnsupportedOperationException naming the method, which none of the assertions here accept.
     */
    private static final class EmptyChain extends JdbcInterceptor {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            throw new UnsupportedOperationException(method.getName());
        }

        /**
         * Nothing to reset, as the chain holds no state.
         */
        @Override
        public void reset(ConnectionPool parent, PooledConnection con) {
        }
    }

    /**
     * Handler behind the fake Statement: execute answers TRUE until close sets the flag and then
     * throws SQLException, isClosed reports the flag, and every method not handled here throws
     * UnsupportedOperationException so an unexpected call shows up as a test failure.
     */
    private static final class FakeStatement implements InvocationHandler {
        /**
         * volatile so a close on the closing thread is seen by execute on the executing thread
         * while both run; tests also read it directly to check that the close reached the fake.
         */
        private volatile boolean closed;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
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
                return Boolean.valueOf(closed);
            }
            // toString gets a fixed text so printing the proxy does not fall into the
            // UnsupportedOperationException branch.
            if ("toString".equals(name)) {
                return "FakeStatement";
            }
            throw new UnsupportedOperationException(name);
        }
    }

    /**
     * Result set counterpart of FakeStatement, with next playing the part of execute.
     */
    private static final class FakeResultSet implements InvocationHandler {
        private volatile boolean closed;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if ("next".equals(name)) {
                if (closed) {
                    throw new SQLException("result set closed by the closer thread");
                }
                return Boolean.TRUE;
            }
            if ("close".equals(name)) {
                closed = true;
                return null;
            }
            if ("isClosed".equals(name)) {
                return Boolean.valueOf(closed);
            }
            if ("toString".equals(name)) {
                return "FakeResultSet";
            }
            throw new UnsupportedOperationException(name);
        }
    }

    /**
     * A new facade is built for each proxy, including in every race round.
     */
    private static StatementFacade facade() {
        return new StatementFacade(new EmptyChain());
    }

    /**
     * Wraps the handler in a JDK dynamic proxy implementing only Statement; the caller keeps the
     * handler to read its closed flag.
     */
    private static Statement openStatement(FakeStatement oracle) {
        return (Statement) Proxy.newProxyInstance(
                TestStatementFacadeCrossThreadClose.class.getClassLoader(),
                new Class<?>[] {Statement.class}, oracle);
    }

    private static ResultSet openResultSet(FakeResultSet oracle) {
        return (ResultSet) Proxy.newProxyInstance(
                TestStatementFacadeCrossThreadClose.class.getClassLoader(),
                new Class<?>[] {ResultSet.class}, oracle);
    }

    /**
     * Blocks until the start signal; on interrupt it restores the flag and returns at once, so the
     * thread still runs its part of the race.
     */
    private static void awaitGo(CountDownLatch go) {
        try {
            go.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Closes through the proxy on a helper thread, then, on the test thread after the join,
     * expects isClosed to be TRUE, execute to be refused, a second close to return null and the
     * fake's own flag to be set.
     */
    @Test
    void aCloseCompletedByAnotherThreadIsAnsweredAsClosedAfterwards() throws Throwable {
        StatementFacade facade = facade();
        FakeStatement oracle = new FakeStatement();
        // StatementProxy is an inner class of the facade, so it is created through the facade
        // instance.
        StatementFacade.StatementProxy proxy =
                facade.new StatementProxy(openStatement(oracle), "SELECT 1", new Object());

        // A one-element array lets the lambda record a failure, because captured locals must be
        // effectively final; the join makes that write visible to the test thread.
        Throwable[] closerFailure = new Throwable[1];
        Thread closer = new Thread(() -> {
            try {
                proxy.invoke(null, CLOSE, null);
            } catch (Throwable t) {
                closerFailure[0] = t;
            }
        });
        closer.start();
        // Joining before the checks ensures the close has finished and its effects happen-before
        // the isClosed and execute calls below.
        closer.join(JOIN_TIMEOUT_MS);
        Assertions.assertFalse(closer.isAlive(), "the closing thread must finish");
        Assertions.assertNull(closerFailure[0], "closing the proxy must not fail: " + closerFailure[0]);

        Assertions.assertEquals(Boolean.TRUE, proxy.invoke(null, IS_CLOSED, null),
                "isClosed() must report the close that completed on the other thread");

        SQLException refused = Assertions.assertThrows(SQLException.class,
                () -> proxy.invoke(null, EXECUTE, new Object[] {"SELECT 1"}),
                "a call after the close must be refused, not served and not a NullPointerException");
        // Both a refusal from the proxy and the fake's own message contain closed, so this check
        // is on the wording only.
        Assertions.assertTrue(refused.getMessage().contains("closed"),
                "the refusal must carry the closed contract, was: " + refused.getMessage());

        // The fake's close also returns null, so this line expects the repeated close to return
        // normally rather than throw.
        Assertions.assertNull(proxy.invoke(null, CLOSE, null), "a second close remains a no-op");
        Assertions.assertTrue(oracle.closed, "the close must still have reached the statement");
    }

    /*
     * Races a thread executing on the proxy against a close issued by another thread through the same
     * proxy.
     */
    @Test
    void aBorrowerRacingACloseFromAnotherThreadNeverFindsANullDelegate() throws Throwable {
        // 150 rounds of up to 250 executes each, at most 37,500 execute calls, give the close many
        // points at which to land inside the loop.
        final int rounds = 150;
        final int executions = 250;

        for (int round = 0; round < rounds; round++) {
            FakeStatement oracle = new FakeStatement();
            StatementFacade facade = facade();
            StatementFacade.StatementProxy proxy =
                    facade.new StatementProxy(openStatement(oracle), "SELECT 1", new Object());

            // ready counts both workers reaching the gate; go then releases them together so
            // execute and close start as near in time as possible.
            CountDownLatch ready = new CountDownLatch(2);
            CountDownLatch go = new CountDownLatch(1);
            Throwable[] borrower = new Throwable[1];
            Throwable[] closer = new Throwable[1];

            Thread executing = new Thread(() -> {
                ready.countDown();
                awaitGo(go);
                try {
                    for (int i = 0; i < executions; i++) {
                        Object served = proxy.invoke(null, EXECUTE, new Object[] {"SELECT 1"});
                        // Any answer other than TRUE, null for example, is recorded as an
                        // IllegalStateException and ends the loop.
                        if (!Boolean.TRUE.equals(served)) {
                            borrower[0] = new IllegalStateException("execute() answered " + served);
                            return;
                        }
                    }
                } catch (Throwable t) {
                    // An SQLException here means execute was refused after the close, which the
                    // assertions accept; anything else, such as a NullPointerException, fails the
                    // round.
                    borrower[0] = t;
                }
            });

            Thread closing = new Thread(() -> {
                ready.countDown();
                awaitGo(go);
                try {
                    // only close a handle that still looks open
                    if (Boolean.FALSE.equals(proxy.invoke(null, IS_CLOSED, null))) {
                        proxy.invoke(null, CLOSE, null);
                    }
                } catch (Throwable t) {
                    closer[0] = t;
                }
            });

            executing.start();
            closing.start();
            // The main thread waits until both workers have counted down before opening the gate.
            ready.await();
            go.countDown();
            executing.join(JOIN_TIMEOUT_MS);
            closing.join(JOIN_TIMEOUT_MS);

            // Checked first, so a hung thread is reported as such and not as a missing or partial
            // result.
            Assertions.assertFalse(executing.isAlive() || closing.isAlive(),
                    "round " + round + ": both threads must finish");
            Assertions.assertTrue(borrower[0] == null || borrower[0] instanceof SQLException,
                    "round " + round + ": the borrower may be served or refused with a SQLException, but saw: "
                            + borrower[0]);
            Assertions.assertTrue(closer[0] == null || closer[0] instanceof SQLException,
                    "round " + round + ": the closer may close or find the statement closed, but saw: "
                            + closer[0]);
            // and once the close has been joined it must be visible to every thread
            Assertions.assertEquals(Boolean.TRUE, proxy.invoke(null, IS_CLOSED, null),
                    "round " + round + ": the joined close must have closed the proxy for everyone");
        }
    }

    /**
     * Result set counterpart of the first test: close on another thread, then isClosed TRUE, next
     * refused with a message containing closed, a second close returning null and the fake's flag
     * set.
     */
    @Test
    void aResultSetCloseCompletedByAnotherThreadIsAnsweredAsClosedAfterwards() throws Throwable {
        StatementFacade facade = facade();
        FakeResultSet oracle = new FakeResultSet();
        StatementFacade.ResultSetProxy proxy =
                facade.new ResultSetProxy(openResultSet(oracle), new Object());

        Throwable[] closerFailure = new Throwable[1];
        Thread closer = new Thread(() -> {
            try {
                proxy.invoke(null, RESULT_SET_CLOSE, null);
            } catch (Throwable t) {
                closerFailure[0] = t;
            }
        });
        closer.start();
        closer.join(JOIN_TIMEOUT_MS);
        Assertions.assertFalse(closer.isAlive(), "the closing thread must finish");
        Assertions.assertNull(closerFailure[0], "closing the proxy must not fail: " + closerFailure[0]);

        Assertions.assertEquals(Boolean.TRUE, proxy.invoke(null, RESULT_SET_IS_CLOSED, null),
                "isClosed() must report the close that completed on the other thread");

        SQLException refused = Assertions.assertThrows(SQLException.class,
                () -> proxy.invoke(null, NEXT, null),
                "a read after the close must be refused, not served and not a NullPointerException");
        Assertions.assertTrue(refused.getMessage().contains("closed"),
                "the refusal must carry the closed contract, was: " + refused.getMessage());

        Assertions.assertNull(proxy.invoke(null, RESULT_SET_CLOSE, null), "a second close remains a no-op");
        Assertions.assertTrue(oracle.closed, "the close must still have reached the result set");
    }

    /*
     * The result set variant of the statement race: a reader on the proxy against a close from another
     * thread.
     */
    @Test
    void aResultSetReaderRacingACloseFromAnotherThreadNeverFindsANullDelegate() throws Throwable {
        // As in the statement race: 150 rounds of up to 250 reads, at most 37,500 next calls.
        final int rounds = 150;
        final int reads = 250;

        for (int round = 0; round < rounds; round++) {
            FakeResultSet oracle = new FakeResultSet();
            StatementFacade facade = facade();
            StatementFacade.ResultSetProxy proxy =
                    facade.new ResultSetProxy(openResultSet(oracle), new Object());

            CountDownLatch ready = new CountDownLatch(2);
            CountDownLatch go = new CountDownLatch(1);
            Throwable[] reader = new Throwable[1];
            Throwable[] closer = new Throwable[1];

            Thread reading = new Thread(() -> {
                ready.countDown();
                awaitGo(go);
                try {
                    for (int i = 0; i < reads; i++) {
                        Object served = proxy.invoke(null, NEXT, null);
                        // Any answer other than TRUE is recorded as an IllegalStateException and
                        // stops the reader.
                        if (!Boolean.TRUE.equals(served)) {
                            reader[0] = new IllegalStateException("next() answered " + served);
                            return;
                        }
                    }
                } catch (Throwable t) {
                    reader[0] = t;
                }
            });

            Thread closing = new Thread(() -> {
                ready.countDown();
                awaitGo(go);
                try {
                    // only close a result set that still looks open
                    if (Boolean.FALSE.equals(proxy.invoke(null, RESULT_SET_IS_CLOSED, null))) {
                        proxy.invoke(null, RESULT_SET_CLOSE, null);
                    }
                } catch (Throwable t) {
                    closer[0] = t;
                }
            });

            reading.start();
            closing.start();
            ready.await();
            go.countDown();
            reading.join(JOIN_TIMEOUT_MS);
            closing.join(JOIN_TIMEOUT_MS);

            Assertions.assertFalse(reading.isAlive() || closing.isAlive(),
                    "round " + round + ": both threads must finish");
            Assertions.assertTrue(reader[0] == null || reader[0] instanceof SQLException,
                    "round " + round + ": the reader may be served or refused with a SQLException, but saw: "
                            + reader[0]);
            Assertions.assertTrue(closer[0] == null || closer[0] instanceof SQLException,
                    "round " + round + ": the closer may close or find the result set closed, but saw: "
                            + closer[0]);
            // Only the closing thread closes, so its isClosed check sees FALSE and the close runs;
            // after both joins the test thread must then see TRUE.
            Assertions.assertEquals(Boolean.TRUE, proxy.invoke(null, RESULT_SET_IS_CLOSED, null),
                    "round " + round + ": the joined close must have closed the handle for everyone");
        }
    }

    /*
     * A handle closed by another thread while the borrow is running, over the real pool.
     */
    @Test
    void handlesClosedByAnotherThreadDuringABorrowAreAnsweredFromTheClosedContract() throws Exception {
        // Repeats the foreign close over a real pooled connection: a helper thread closes the
        // query's result set and statement, and the borrowing thread then expects both to report
        // closed, exact facade refusal messages, and a fresh statement on the same borrow that
        // still executes.
        DataSource ds = newDataSource();
        try (Connection pooled = ds.getConnection()) {
            try (Statement st = pooled.createStatement()) {
                // Kept outside try-with-resources so it can be closed from the other thread and
                // again at the end.
                ResultSet rs = st.executeQuery("SELECT 1");

                Thread closer = new Thread(() -> {
                    try {
                        // An SQLException from either close is swallowed; the isClosed assertions
                        // below then show whether the closes took effect.
                        rs.close();
                        st.close();
                    } catch (SQLException e1) {
                        // nothing to do with it here
                    }
                });
                closer.start();
                try {
                    closer.join(JOIN_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before turning the interruption into a test
                    // failure.
                    Thread.currentThread().interrupt();
                    throw new AssertionError("the closing thread must finish", e);
                }
                Assertions.assertFalse(closer.isAlive(), "the closing thread must finish");

                Assertions.assertTrue(st.isClosed(), "the statement must report the foreign close");
                Assertions.assertTrue(rs.isClosed(), "the result set must report the foreign close");

                SQLException refused = Assertions.assertThrows(SQLException.class,
                        () -> st.execute("SELECT 1"),
                        "a call after the foreign close must be refused, not served and not a NullPointerException");
                // Unlike the unit tests, this is an exact match, so the message must be the
                // facade's own text and not the driver's.
                Assertions.assertEquals("Statement closed.", refused.getMessage(),
                        "the refusal must be the facade's closed contract, not the driver's wording");

                SQLException refusedRead = Assertions.assertThrows(SQLException.class,
                        rs::next,
                        "a read after the foreign close must be refused, not served and not a NullPointerException");
                Assertions.assertEquals("ResultSet closed.", refusedRead.getMessage(),
                        "the refusal must be the facade's closed contract, not the driver's wording");

                // the borrow itself stays usable
                try (Statement probe = pooled.createStatement()) {
                    Assertions.assertTrue(probe.execute("SELECT 1"),
                            "the borrow itself must keep serving its own handles");
                }
                // Closing already closed handles must not throw; the statement's
                // try-with-resources then closes it once more.
                rs.close();
                st.close();
            }
        }
    }

}
