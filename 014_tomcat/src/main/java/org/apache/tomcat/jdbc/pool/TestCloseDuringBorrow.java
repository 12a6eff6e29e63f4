package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * A borrow whose connection is still being created when the data source is
 * closed must be rejected instead of being handed the new connection.
 */
class TestCloseDuringBorrow extends JdbcPoolBaseTest {

    /**
     * A driver whose {@code connect()} blocks until released -- a database that
     * accepts connections slowly.
     */
    public static class SlowConnectDriver implements Driver {

        /**
         * Static because the pool instantiates the driver from its class name, so the test cannot
         * hand it instance state. Each latch opens only once, so this test works once per loaded
         * class.
         */
        static final CountDownLatch CONNECT_STARTED = new CountDownLatch(1);
        static final CountDownLatch CONNECT_RELEASE = new CountDownLatch(1);

        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            // Signals before blocking, so the test knows the borrower is inside connect().
            CONNECT_STARTED.countDown();
            try {
                CONNECT_RELEASE.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and fails the connect, so an interrupted borrower
                // surfaces as a SQLException.
                Thread.currentThread().interrupt();
                throw new SQLException(e);
            }
            // The real connection comes from the H2 driver.
            return new org.h2.Driver().connect(url, info);
        }

        @Override
        public boolean acceptsURL(String url) {
            // Claims only H2 URLs, the ones it can delegate to the H2 driver.
            return url != null && url.startsWith("jdbc:h2:");
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
            return new DriverPropertyInfo[0];
        }

        @Override
        public int getMajorVersion() {
            return 0;
        }

        @Override
        public int getMinorVersion() {
            return 0;
        }

        @Override
        public boolean jdbcCompliant() {
            return false;
        }

        @Override
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            throw new SQLFeatureNotSupportedException();
        }
    }

    /**
     * The creation is kept in flight inside the driver while the data source is
     * closed; once released, the borrower must be rejected with a
     * {@link SQLException} and no session may remain.
     */
    @Test
    void closeDuringInFlightCreateDoesNotHandOutTheNewConnection() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setDriverClassName(SlowConnectDriver.class.getName());
        // With initialSize 0, createPool() opens no connection, so the test thread never parks in
        // connect(); only the borrower does.
        ds.getPoolProperties().setInitialSize(0);

        ds.createPool();

        AtomicReference<Throwable> failure = new AtomicReference<>();
        AtomicReference<Connection> borrowed = new AtomicReference<>();
        Thread borrower = new Thread(() -> {
            try {
                borrowed.set(ds.getConnection());
            } catch (Exception e) {
                failure.set(e);
            }
        }, "borrower-in-flight-during-close");
        // Daemon, so a borrower stuck in connect() cannot keep the JVM alive.
        borrower.setDaemon(true);
        borrower.start();

        try {
            // The close must land while the creation is in flight, so wait until connect() has
            // begun.
            Assertions.assertTrue(SlowConnectDriver.CONNECT_STARTED.await(15, TimeUnit.SECONDS),
                    "the borrower must be inside the driver's connect()");

            // Close while the creation is in flight.
            ds.close(true);

            // Released only after the close, so the creation finishes against a closed pool.
            SlowConnectDriver.CONNECT_RELEASE.countDown();
            borrower.join(AWAIT_TIMEOUT_MS);
            Assertions.assertFalse(borrower.isAlive(), "the borrower must not outlive the close");

            Assertions.assertNotNull(failure.get(),
                    "the borrower must not be handed a connection from the closed pool");
            Assertions.assertTrue(failure.get() instanceof SQLException,
                    "the borrower must be rejected with a SQLException, not " + failure.get());
            Assertions.assertNull(borrowed.get());

            awaitSessions(0);
        } finally {
            // Never leave the borrower parked inside the driver.
            SlowConnectDriver.CONNECT_RELEASE.countDown();
            // Bounded, so a stuck borrower cannot hang the test. The countDown() above is a no-op
            // if the latch is already open.
            borrower.join(AWAIT_TIMEOUT_MS);
        }
    }
}
