package org.apache.tomcat.jdbc.pool;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Closing a pool must unregister every cleaner it started, including one that was replaced by a
 * second {@code initializePoolCleaner} pass.
 */
class TestDuplicatePoolCleaner extends JdbcPoolBaseTest {

    @Test
    void closingThePoolUnregistersEveryCleanerItStarted() throws Exception {
        // The cleaner registry is static and shared with other pools, so only the change against
        // this baseline is checked.
        int baseline = ConnectionPool.getPoolCleaners().size();

        DataSource ds = newDataSource();
        ds.createPool();
        ConnectionPool pool = ds.getPool();

        // Initialize the cleaner a second time for the same pool
        pool.initializePoolCleaner(ds.getPoolProperties());

        ds.close();

        Assertions.assertEquals(baseline, ConnectionPool.getPoolCleaners().size(),
                "closing the pool must unregister every cleaner it started; a replaced cleaner must not stay scheduled");
    }
}
