/*
 * Checks that the pool survives a Validator that throws or returns false at each validation point:
 * borrow, return, idle test and connect. Each test builds its pool through throwingPool, then
 * switches on one test flag and drives the pool by hand. The outcomes it asserts are: a failed
 * borrow surfaces as an SQLException, a failed return does not throw, and the idle, active and
 * size counts all fall to zero so the single slot is freed.
 */
package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * A {@link Validator} that throws a runtime exception is an end-user policy hook we don't control.
 * The pool must keep working when one is buggy rather than leak the slot of the connection it was
 * validating.
 */
class TestThrowingValidator extends JdbcPoolBaseTest {

    /**
     * Throws an unchecked exception on every call, whatever the action, so every validation point
     * that consults it fails abnormally.
     */
    public static class ThrowingValidator implements Validator {
        @Override
        public boolean validate(final Connection con, final int action) {
            throw new IllegalStateException("validator boom");
        }
    }

    /**
     * Fails validation the normal way, by returning false, as a baseline beside the throwing
     * validator.
     */
    public static class RejectingValidator implements Validator {
        @Override
        public boolean validate(final Connection con, final int action) {
            return false;
        }
    }

    /**
     * Builds a pool with room for one connection and no connections made up front. A stranded slot
     * would therefore block every later borrow. An interval of 0 keeps validation from being
     * skipped after a recent check. No timed eviction is set, so only the tests trigger idle
     * checks.
     */
    private DataSource throwingPool() {
        final DataSource ds = newDataSource();
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setValidationInterval(0L);
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(0);
        ds.getPoolProperties().setValidator(new ThrowingValidator());
        return ds;
    }

    @Test
    void throwingValidatorOnBorrowDoesNotLeakTheSlot() throws Exception {
        final DataSource ds = throwingPool();
        // The first borrow below is expected to succeed; the validator's effect is asserted on the
        // second borrow, which takes the now-idle connection.
        ds.getPoolProperties().setTestOnBorrow(true);

        final Connection first = ds.getConnection();
        awaitSessions(1);
        first.close();
        // The connection is now idle, so the next borrow has to validate it.
        Assertions.assertEquals(1, ds.getPool().getIdle());

        // The slot must be reclaimed immediately even though we can never know connection health.
        final SQLException sqlX = Assertions.assertThrows(SQLException.class, ds::getConnection);
        // The validator's IllegalStateException must reach the caller as an SQLException carrying
        // this message, not escape unchecked.
        Assertions.assertTrue(sqlX.getMessage().contains("Failed to validate"),
                "expected a validation failure, got: " + sqlX.getMessage());
        awaitSessions(0);

        // All three counters at zero means the connection was discarded rather than put back in
        // the idle queue or left counted as busy.
        Assertions.assertEquals(0, ds.getPool().getIdle());
        Assertions.assertEquals(0, ds.getPool().getActive());
        Assertions.assertEquals(0, ds.getPool().getSize());
    }

    @Test
    void throwingValidatorOnReturnDoesNotLeakTheSlot() throws Exception {
        final DataSource ds = throwingPool();
        ds.getPoolProperties().setTestOnReturn(true);

        final Connection first = ds.getConnection();
        awaitSessions(1);
        // Returning a connection we can't test must not throw - and must not strand the slot.
        Assertions.assertDoesNotThrow(first::close);
        awaitSessions(0);

        // The return validation threw, so the connection must be dropped rather than pooled.
        Assertions.assertEquals(0, ds.getPool().getIdle());
        Assertions.assertEquals(0, ds.getPool().getActive());
        Assertions.assertEquals(0, ds.getPool().getSize());

        // The single slot must still be usable.
        ds.getPoolProperties().setValidator(null);
        // Size is still 0, so the borrow below must open a new connection; it only succeeds if
        // maxActive 1 still has a free slot.
        Assertions.assertEquals(0, ds.getPool().getSize());
        try (Connection c = ds.getConnection()) {
            Assertions.assertNotNull(c);
        }
        Assertions.assertEquals(0, ds.getPool().getActive());
        ds.close();
        awaitSessions(0);
    }

    @Test
    void throwingValidatorOnIdleValidationDoesNotBlockEviction() throws Exception {
        final DataSource ds = throwingPool();
        ds.getPoolProperties().setTestWhileIdle(true);

        final Connection first = ds.getConnection();
        first.close();
        awaitSessions(1);
        Assertions.assertEquals(1, ds.getPool().getIdle());

        // Runs idle validation directly, since no timer does it here; the throw must end with the
        // idle connection removed, not propagated.
        Assertions.assertDoesNotThrow(ds::testIdle);
        awaitSessions(0);
        Assertions.assertEquals(0, ds.getPool().getIdle());
    }

    @Test
    void throwingValidatorOnConnectFailsAsCheckedException() throws Exception {
        final DataSource ds = throwingPool();
        // Validation now runs when the connection is created, so even the first borrow fails.
        ds.getPoolProperties().setTestOnConnect(true);

        Assertions.assertThrows(SQLException.class, ds::getConnection);
        awaitSessions(0);
        // Size 0 means the connection that failed its connect-time validation was not kept in the
        // pool.
        Assertions.assertEquals(0, ds.getPool().getSize());
    }

    @Test
    void rejectingValidatorOnBorrowFailsAndReleasesTheSlot() throws Exception {
        final DataSource ds = throwingPool();
        ds.getPoolProperties().setTestOnBorrow(true);
        // Same pool settings, but validation returns false instead of throwing, so the two failure
        // modes can be compared.
        ds.getPoolProperties().setValidator(new RejectingValidator());

        final Connection first = ds.getConnection();
        awaitSessions(1);
        first.close();

        Assertions.assertThrows(SQLException.class, ds::getConnection);
        awaitSessions(0);
        Assertions.assertEquals(0, ds.getPool().getSize());
    }
}
