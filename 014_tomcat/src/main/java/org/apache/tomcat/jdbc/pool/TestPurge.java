/*
 * Contrasts purge() and purgeOnReturn() on pools of H2 connections. purge() closes every idle
 * connection at once and discards borrowed ones when they come back. purgeOnReturn() closes
 * nothing immediately; instead it discards every connection that existed at the call when that
 * connection is next returned. Pool counters from getSize and getIdle are cross-checked with
 * awaitSessions, which observes the physical sessions that are really open.
 */
package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class TestPurge extends JdbcPoolBaseTest {

    /**
     * {@code purge()} closes exactly the idle connections and leaves the borrowed ones alone -
     * they are only discarded at return.
     */
    @Test
    void purgeClosesIdleSessionsAndDiscardsTheNextReturn() throws Exception {
        final DataSource ds = newDataSource();
        ds.getPoolProperties().setInitialSize(3);
        ds.getPoolProperties().setMaxActive(3);
        ds.createPool();
        // Waits until all three initial sessions are open, so the counts below start from a full
        // pool.
        awaitSessions(3);

        final Connection inUse = ds.getConnection();
        // Each borrow and return leaves its connection idle again; with inUse out, the pool ends
        // at size 3 with 2 idle.
        for (int i = 0; i < 2; i++) {
            ds.getConnection().close();
        }
        Assertions.assertEquals(3, ds.getSize());
        Assertions.assertEquals(2, ds.getIdle());

        ds.purge();
        // The idle sessions are closed at once; only the borrowed one is still counted.
        Assertions.assertEquals(0, ds.getIdle(), "purge must drop every idle connection");
        Assertions.assertEquals(1, ds.getSize(), "only the borrowed connection may survive a purge");
        awaitSessions(1);

        // The borrowed connection was not closed by purge and still runs statements.
        inUse.createStatement().execute("SELECT 1");
        inUse.close();
        // Returning it discards it, leaving size 0, since the two idle ones were already gone.
        Assertions.assertEquals(0, ds.getIdle(), "a session older than the purge must not be repooled");
        Assertions.assertEquals(0, ds.getSize());
        awaitSessions(0);
    }

    /**
     * {@code purgeOnReturn()} leaves the idle connections alone: every connection established
     * before it is discarded when it is returned.
     */
    @Test
    void purgeOnReturnDiscardsTheSessionsEstablishedBeforeIt() throws Exception {
        final DataSource ds = newDataSource();
        ds.getPoolProperties().setInitialSize(2);
        ds.getPoolProperties().setMaxActive(2);
        ds.createPool();
        awaitSessions(2);
        final Connection held = ds.getConnection();
        Assertions.assertEquals(1, ds.getIdle());

        // With one of two connections borrowed, both predate this call and are marked for discard
        // on their next return.
        ds.purgeOnReturn();
        // Nothing has been synchronously closed here - the idle session survives for now.
        Assertions.assertEquals(1, ds.getIdle(), "purgeOnReturn must not touch idle connections, unlike purge()");
        Assertions.assertEquals(2, ds.getSize());
        Assertions.assertEquals(2, poolSessions());

        // Returns the connection borrowed before the purge, so the pool closes it instead of
        // keeping it idle.
        held.close();
        // The borrowed connection is discarded at return; the idle one stays.
        Assertions.assertEquals(1, ds.getIdle(), "the untouched idle session stays available");
        Assertions.assertEquals(1, ds.getSize());
        awaitSessions(1);

        // The idle session also predates the purge, so its next return discards it as well.
        final Connection stale = ds.getConnection();
        // This return brings the last pre-purge session back, so it is closed too.
        stale.close();
        Assertions.assertEquals(0, ds.getSize(), "every session established before the purge must end up closed");
        awaitSessions(0);

        // A session established after the purge is pooled as usual.
        try (Connection fresh = ds.getConnection()) {
            // The pool had size 0, so this borrow opens a new session, which is kept on return.
            Assertions.assertTrue(fresh.createStatement().execute("SELECT 1"));
        }
        Assertions.assertEquals(1, ds.getSize(), "a session established after the purge must be pooled");
        Assertions.assertEquals(1, ds.getIdle());
        awaitSessions(1);
    }
}
