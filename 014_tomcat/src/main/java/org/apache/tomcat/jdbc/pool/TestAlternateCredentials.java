package org.apache.tomcat.jdbc.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Tests of borrowing with getConnection(username, password). Each identity is read back from the
 * database with CURRENT_USER, so a pool that only records the wrong user cannot pass.
 */
class TestAlternateCredentials extends JdbcPoolBaseTest {

    private static final String ALT_USER = "POOL_ALT_USER";

    private static final String ALT_PASSWORD = "alt-password";

    /**
     * Upper case because CURRENT_USER reports the unquoted "sa" used at login in its folded form.
     */
    private static final String DEFAULT_USER = "SA";

    @BeforeAll
    static void createAlternateUser() throws SQLException {
        // Opens a connection straight from DriverManager, outside any pool, so creating the user
        // does not depend on the pool under test.
        try (Connection admin = DriverManager.getConnection(getUrl(), "sa", "");
                Statement st = admin.createStatement()) {
            // IF NOT EXISTS lets this run again against a database that already has the user.
            st.execute("CREATE USER IF NOT EXISTS " + ALT_USER + " PASSWORD '" + ALT_PASSWORD + "'");
        }
    }

    /**
     * Every test that uses this builder starts with maxActive 4, unless it raises that before
     * createPool().
     */
    private DataSource alternatePool(boolean allowed) {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setAlternateUsernameAllowed(allowed);
        ds.getPoolProperties().setMaxActive(4);
        return ds;
    }

    private static String sessionUser(Connection c) throws SQLException {
        try (Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT CURRENT_USER")) {
            // The result of next() is ignored because SELECT CURRENT_USER always returns exactly
            // one row.
            rs.next();
            return rs.getString(1);
        }
    }

    /*
     * The contract of the alternateUsernameAllowed flag, from the pool's point of
     * view. With the flag on, the connection handed to the borrower is the one
     * authenticated with the credentials it asked for; with it off, the pool's
     * configured credentials are used. Observed against the database, not against
     * a log line.
     */
    @ParameterizedTest(name = "alternateUsernameAllowed={0}")
    @CsvSource({ "true", "false" })
    void theSessionServesTheIdentityTheBorrowerAskedFor(boolean allowed) throws Exception {
        DataSource ds = alternatePool(allowed);
        ds.createPool();

        try (Connection c = ds.getConnection()) {
            assertEquals(DEFAULT_USER, sessionUser(c), "a plain borrow uses the pool's own credentials");
        }

        try (Connection c = ds.getConnection(ALT_USER, ALT_PASSWORD)) {
            // When alternates are disallowed, the supplied credentials are ignored rather than
            // refused, so the borrow still succeeds as the default user.
            String expected = allowed ? ALT_USER : DEFAULT_USER;
            assertEquals(expected, sessionUser(c),
                    allowed
                            ? "a borrow with alternate credentials must be authenticated as that user"
                            : "with alternates disallowed the configured user must be kept");
        }

        // The alternate connection has been returned to the pool. A default borrow
        // must not be handed that session.
        try (Connection c = ds.getConnection()) {
            assertEquals(DEFAULT_USER, sessionUser(c),
                    "a default borrow must never be served by the alternate user's session");
        }
    }

    /*
     * A session created for one user is reused only by borrowers of the same
     * identity.
     */
    @Test
    void aSessionIsNeverServedToABorrowerOfAnotherIdentity() throws Exception {
        DataSource ds = alternatePool(true);
        ds.createPool();

        Connection first = ds.getConnection(ALT_USER, ALT_PASSWORD);
        // 12 is an arbitrary value. Reading it back from a later borrow shows that the same
        // physical session was handed out.
        setSessionMarker(first, 12);
        first.close();

        // The same identity must get the very session that was just returned.
        Connection again = ds.getConnection(ALT_USER, ALT_PASSWORD);
        try {
            assertEquals(Integer.valueOf(12), sessionMarker(again),
                    "the alternate user's session must be pooled and reused for the same user");
            // A matching marker alone could come from a session re-authenticated as another user,
            // so the identity is checked as well.
            assertEquals(ALT_USER, sessionUser(again));
        } finally {
            again.close();
        }

        // A different identity must not be handed the alternate user's session.
        try (Connection other = ds.getConnection()) {
            assertEquals(DEFAULT_USER, sessionUser(other),
                    "the alternate user's session must not be handed to the default user");
        }

        // Sessions move between users, they are not duplicated.
        assertEquals(1, ds.getSize(), "switching identity replaces the session in place, it does not add one");
        // Checks the count seen by the database, not just the pool's own size, so a leaked or
        // duplicate session would show up here.
        awaitSessions(1);
    }

    /*
     * getConnection(username, password) with a wrong password must be refused by
     * the database and must not harm the pool.
     */
    @Test
    void aWrongAlternatePasswordIsRefusedAndThePoolSurvives() throws Exception {
        DataSource ds = alternatePool(true);
        // maxWait bounds how long a borrow may wait, so the refused borrow fails within 5 seconds
        // instead of stalling the test.
        ds.getPoolProperties().setMaxWait(5_000);
        ds.createPool();

        assertThrows(SQLException.class,
                () -> ds.getConnection(ALT_USER, "wrong-password"),
                "the database must refuse a borrow with a wrong password");

        // The pool is still perfectly usable.
        try (Connection c = ds.getConnection()) {
            assertEquals(DEFAULT_USER, sessionUser(c), "a refused borrow must leave the pool serving its default user");
        }
        // A failed authentication must not leave a connection counted as checked out.
        assertEquals(0, ds.getActive(), "a refused borrow must not leak a checked out connection");
    }

    @Test
    void anUnknownUserIsRefusedByTheDatabase() throws Exception {
        DataSource ds = alternatePool(true);
        ds.getPoolProperties().setMaxWait(5_000);
        ds.createPool();

        assertThrows(SQLException.class,
                () -> ds.getConnection("NO_SUCH_POOL_USER", "x"),
                "the database must refuse a borrow for a user that does not exist");
        // Same rule as for a wrong password: a refused borrow leaves nothing active.
        assertEquals(0, ds.getActive());
    }

    /*
     * Under concurrency, a pool that swaps identities on returned connections is
     * exactly the place a routing bug would leak one user's session to another.
     * Each iteration checks the database, not the pool's bookkeeping.
     */
    @Test
    void mixedIdentitiesUnderConcurrencyAlwaysGetTheirOwnUser() throws Exception {
        DataSource ds = alternatePool(true);
        // Raised from the builder's 4 so that all 8 workers can hold a connection at once.
        ds.getPoolProperties().setMaxActive(8);
        ds.createPool();

        final int threads = 8;
        final int iterations = 15;
        CountDownLatch start = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(threads);
        Queue<String> problems = new ConcurrentLinkedQueue<>();
        AtomicInteger served = new AtomicInteger();

        for (int i = 0; i < threads; i++) {
            // Even-numbered workers use the alternate user, so with 8 threads there are 4 of each
            // identity.
            final boolean useAlternate = (i % 2 == 0);
            final int index = i;
            Thread worker = new Thread(() -> {
                try {
                    // All workers wait here until start.countDown() below, so their borrows
                    // overlap as much as possible.
                    start.await(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    for (int n = 0; n < iterations; n++) {
                        try (Connection c = useAlternate
                                ? ds.getConnection(ALT_USER, ALT_PASSWORD)
                                : ds.getConnection()) {
                            String user = sessionUser(c);
                            String expected = useAlternate ? ALT_USER : DEFAULT_USER;
                            // Mismatches are collected rather than asserted. A failed assertion in
                            // a worker thread would not fail the test.
                            if (!expected.equals(user)) {
                                problems.add("expected " + expected + " but got " + user);
                            }
                            served.incrementAndGet();
                        }
                    }
                } catch (Exception e) {
                    // Any exception in a worker, including a timeout or a refused borrow, is
                    // reported the same way as a wrong identity.
                    problems.add(e.toString());
                } finally {
                    done.countDown();
                }
            }, "credential-churn-" + index);
            // A daemon thread, so a worker stuck in a borrow cannot keep the JVM alive after the
            // test.
            worker.setDaemon(true);
            worker.start();
        }

        start.countDown();
        // The problems found so far are included in the message, so a hang still shows any
        // identity mismatches.
        assertTrue(done.await(30, TimeUnit.SECONDS), "the churn threads must finish, problems: " + problems);

        assertTrue(problems.isEmpty(), "every borrower must get its own identity: " + problems);
        // 8 threads × 15 iterations = 120 successful borrows. A worker that stopped early leaves
        // this short.
        assertEquals(threads * iterations, served.get());
        assertEquals(0, ds.getActive(), "every borrowed connection must be back");
        // Limit of 8 comes from the maxActive set above.
        assertTrue(ds.getSize() <= 8, "the pool must not exceed maxActive, size was " + ds.getSize());
        assertTrue(poolSessions() <= 8,
                "the database must never see more sessions than maxActive, was " + poolSessions());
    }
}
