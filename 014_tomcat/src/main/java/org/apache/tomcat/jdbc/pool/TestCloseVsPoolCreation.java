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
 * A close that races the creation of the pool itself: the close must not block
 * behind the creation, must not leak the pool or its connections, and a closed
 * data source must not create a new pool afterwards.
 */
class TestCloseVsPoolCreation extends JdbcPoolBaseTest {

    /**
     * A driver whose {@code connect()} parks on a count-down latch until
     * somebody releases it.
     */
    public static class ParkingConnectDriver implements Driver {

        /**
         * Static for the same reason as in TestCloseDuringBorrow: the pool creates the driver from
         * its class name. Both latches are one-shot.
         */
        static final CountDownLatch CONNECT_STARTED = new CountDownLatch(1);
        static final CountDownLatch CONNECT_RELEASE = new CountDownLatch(1);

        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            CONNECT_STARTED.countDown();
            try {
                CONNECT_RELEASE.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new SQLException(e);
            }
            // The real connection comes from the H2 driver.
            return new org.h2.Driver().connect(url, info);
        }

        @Override
        public boolean acceptsURL(String url) {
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
     * The first borrow creates the pool and parks inside the driver's
     * {@code connect()} while another thread closes the data source. The close
     * must finish without waiting for the creation, the creator either gets a
     * connection it then closes or a rejection saying the data source is closed,
     * and afterwards no session remains and no new pool is created.
     */
    @Test
    void closeRacingPoolCreationClosesThePoolInsteadOfLeakingIt() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setDriverClassName(ParkingConnectDriver.class.getName());
        // initialSize 1 makes pool creation itself call connect(). No createPool() is called, so
        // the first getConnection() parks while creating the pool, not merely a connection.
        ds.getPoolProperties().setInitialSize(1);

        AtomicReference<Connection> borrowed = new AtomicReference<>();
        AtomicReference<SQLException> borrowFailure = new AtomicReference<>();
        // The creator runs off the test thread because it parks in connect().
        Thread creator = new Thread(() -> {
            try {
                borrowed.set(ds.getConnection());
            } catch (SQLException e) {
                borrowFailure.set(e);
            }
        }, "creator racing close");
        creator.setDaemon(true);
        creator.start();

        try {
            Assertions.assertTrue(ParkingConnectDriver.CONNECT_STARTED.await(15, TimeUnit.SECONDS),
                    "pool creation must be parked inside the driver's connect()");

            // Close from another thread while the pool creation is parked in connect().
            AtomicReference<Throwable> closeFailure = new AtomicReference<>();
            // close() also runs on its own thread, so a close that blocks shows up as a join
            // timeout instead of hanging the test.
            Thread closer = new Thread(() -> {
                try {
                    ds.close(true);
                } catch (Throwable e) {
                    closeFailure.set(e);
                }
            }, "close racing creation");
            closer.setDaemon(true);
            closer.start();
            // Bounded join. The assertion below uses isAlive() to tell a finished close from a
            // blocked one.
            closer.join(AWAIT_TIMEOUT_MS);
            Assertions.assertFalse(closer.isAlive(),
                    "close() must not block behind the in-flight pool creation: parking it on "
                    + "the driver's connect() against a hung database would park the shutdown forever");
            Assertions.assertNull(closeFailure.get(), "close() must not fail");

            // Let the creation finish: the creator either received a connection, which
            // it gives back, or was rejected because the data source is closed.
            ParkingConnectDriver.CONNECT_RELEASE.countDown();
            creator.join(AWAIT_TIMEOUT_MS);
            Assertions.assertFalse(creator.isAlive(), "the creating thread must not outlive the test");
            // Either outcome is accepted. A connection that was handed out is closed here so that
            // no session outlives the test.
            if (borrowed.get() != null) {
                borrowed.get().close();
            } else {
                Assertions.assertNotNull(borrowFailure.get(), "the losing creation must have been rejected");
                Assertions.assertTrue(borrowFailure.get().getMessage() != null
                        && borrowFailure.get().getMessage().contains("closed"),
                        "the rejection must say the data source is closed, was: " + borrowFailure.get().getMessage());
            }

            // Waits only after both threads are done, so a session opened by the late connect() is
            // also counted.
            awaitSessions(0);

            // The closed data source must remain closed.
            SQLException x = Assertions.assertThrows(SQLException.class, ds::getConnection,
                    "a closed data source must reject borrows instead of recreating the pool");
            Assertions.assertTrue(x.getMessage() != null && x.getMessage().contains("closed"),
                    "the rejection must say the data source is closed, was: " + x.getMessage());
            // Checked after the rejected borrow: neither getConnection() nor getPool() may revive
            // the pool.
            Assertions.assertNull(ds.getPool(), "getPool() must not create a pool on a closed data source");
            Assertions.assertEquals(0, poolSessions(), "no database session may exist after the close");
        } finally {
            // Never leave the creating thread parked inside the driver.
            ParkingConnectDriver.CONNECT_RELEASE.countDown();
            creator.join(AWAIT_TIMEOUT_MS);
        }
    }

    /**
     * A closed data source rejects borrows and pool creation instead of
     * recreating its pool.
     */
    @Test
    void closedDataSourceDoesNotResurrectItsPool() throws Exception {
        DataSource ds = newDataSource();
        // Borrow and return: the pool now exists with one idle connection and one session.
        ds.getConnection().close();
        Assertions.assertEquals(1, poolSessions(), "the pool must own its connection before the close");

        ds.close();
        awaitSessions(0);

        SQLException x = Assertions.assertThrows(SQLException.class, ds::getConnection,
                "a closed data source must reject borrows instead of recreating the pool");
        Assertions.assertTrue(x.getMessage() != null && x.getMessage().contains("closed"),
                "the rejection must say the data source is closed, was: " + x.getMessage());
        Assertions.assertEquals(0, poolSessions(), "no new pool may be created after close()");
        Assertions.assertNull(ds.getPool());
        // createPool() is rejected too, not only borrows.
        Assertions.assertNotNull(Assertions.assertThrows(SQLException.class, ds::createPool));
    }
}
