package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Checks that a borrower can take the next idle connection while the pool cleaner is still
 * validating the connection at the head of the idle queue.
 */
class TestIdleValidationHeadOfLine extends JdbcPoolBaseTest {

    /**
     * A validator that parks the first idle validation until the test releases it; every other
     * validation passes at once.
     */
    static class ParkingValidator implements org.apache.tomcat.jdbc.pool.Validator {
        /**
         * Only the first idle validation parks. Later cleaner rounds pass at once, so the cleaner
         * is never held a second time.
         */
        final AtomicBoolean firstIdleValidation = new AtomicBoolean();

        /** count-down: the cleaner is parked inside the first idle validation. */
        final CountDownLatch insideValidation = new CountDownLatch(1);

        /** count-down: the test allows the parked validation to complete. */
        final CountDownLatch releaseValidation = new CountDownLatch(1);

        /** count-down: the parked validation has completed for good. */
        final CountDownLatch validationFinished = new CountDownLatch(1);

        @Override
        public boolean validate(Connection connection, int validateAction) {
            // 3 is the idle validation run by the pool cleaner
            if (validateAction == 3
                    && firstIdleValidation.compareAndSet(false, true)) {
                insideValidation.countDown();
                try {
                    // The wait is bounded so the cleaner thread is released after 60000 ms even if
                    // the test never counts down.
                    releaseValidation.await(60000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException x) {
                    // Restores the interrupt flag the caught exception cleared.
                    Thread.currentThread().interrupt();
                }
                // This is reached on release, on timeout and on interrupt, so the finally block's
                // wait on this latch always ends.
                validationFinished.countDown();
            }
            // Every validation passes, so the head goes back to the idle queue instead of being
            // discarded.
            return true;
        }
    }

    @Test
    void aBorrowerTakesTheNextIdleConnectionWhileTheCleanerValidatesTheHead() throws Exception {
        ParkingValidator validator = new ParkingValidator();

        DataSource ds = newDataSource();
        ds.getPoolProperties().setInitialSize(0);
        // With two connections at most and none created up front, the two borrows below create
        // exactly the two sessions in play.
        ds.getPoolProperties().setMaxActive(2);
        // a cleaner round picks up the head once its validation interval has elapsed ...
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(200);
        ds.getPoolProperties().setTestWhileIdle(true);
        // Both connections are stamped as validated now. The head is then backdated by 120000 ms,
        // past this 60000 ms interval, so only the head is due.
        ds.getPoolProperties().setValidationInterval(60000L);
        ds.getPoolProperties().setValidator(validator);
        // ... and the borrower must be able to outwait that round
        ds.getPoolProperties().setMaxWait(15000);
        ds.createPool();

        Connection head = ds.getConnection();
        Connection second = ds.getConnection();
        // The markers 11 and 22 identify the physical sessions, so the assertion below can tell
        // which one was handed out.
        setSessionMarker(head, 11);
        setSessionMarker(second, 22);
        PooledConnection headPc = head.unwrap(PooledConnection.class);
        PooledConnection secondPc = second.unwrap(PooledConnection.class);
        long now = System.currentTimeMillis();
        headPc.setLastValidated(now);
        secondPc.setLastValidated(now);

        // Only the head's last validation is backdated, so it is the one the cleaner validates.
        second.close();
        head.close();
        headPc.setLastValidated(now - 120000L);

        AtomicReference<Connection> handed = new AtomicReference<>();
        AtomicReference<Throwable> borrowFailure = new AtomicReference<>();
        // The borrow runs on its own thread so the test can bound it with a join and see whether
        // it stayed blocked.
        Thread borrower = new Thread(() -> {
            try {
                handed.set(ds.getConnection());
            } catch (Throwable t) {
                borrowFailure.set(t);
            }
        }, "borrower");

        try {
            // the cleaner has the head in hand and is parked in its validation
            Assertions.assertTrue(validator.insideValidation.await(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS),
                    "the pool cleaner never reached the idle validation of the head connection");
            // the connection under validation is visibly taken out of the idle queue
            Assertions.assertEquals(1, ds.getPool().getIdle(),
                    "the connection under validation must be claimed out of the idle queue while it is tested");

            // Started only after the cleaner is parked, so the borrow happens while the head is
            // under validation.
            borrower.start();
            // The join waits as long as the borrower's maxWait, so a borrower still alive
            // afterwards was blocked.
            borrower.join(AWAIT_TIMEOUT_MS);
            Assertions.assertFalse(borrower.isAlive(), "the borrower stayed blocked on the head connection's idle validation");
            Assertions.assertNull(borrowFailure.get(), "the borrow failed");
            Connection borrowed = handed.get();
            Assertions.assertNotNull(borrowed);
            // It was handed the idle connection BEHIND the head — reused, not re-created.
            Assertions.assertEquals(22, sessionMarker(borrowed).intValue(),
                    "the borrower must have been handed the second idle connection, not the head's session");
            Assertions.assertEquals(0, ds.getPool().getIdle(),
                    "the second connection is borrowed and the head is still parked in validation");

            // release the parked validation: it passes and the head goes back to the idle queue
            validator.releaseValidation.countDown();
            Assertions.assertTrue(validator.validationFinished.await(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS),
                    "the parked validation never finished after being released");

            // return the borrowed connection; the pool ends with both connections idle again
            borrowed.close();
            // The head comes back only once the released validation returns, so the idle count is
            // polled.
            awaitUntil(() -> ds.getPool().getIdle() == 2);
            Assertions.assertEquals(2, ds.getPool().getSize());
            awaitSessions(2);
        } finally {
            // whatever happened above, unpark the validator and give the borrower its connection
            // back so that nothing is left behind to disturb the pool
            validator.releaseValidation.countDown();
            borrower.join(AWAIT_TIMEOUT_MS);
            validator.validationFinished.await(AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            Connection borrowed = handed.get();
            if (borrowed != null) {
                try {
                    borrowed.close();
                } catch (Exception ignore) {
                    // best-effort cleanup
                }
            }
        }

        ds.close();
        awaitSessions(0);
    }
}
