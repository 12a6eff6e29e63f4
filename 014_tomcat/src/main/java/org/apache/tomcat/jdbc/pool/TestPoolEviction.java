package org.apache.tomcat.jdbc.pool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Pool size regulation: idle eviction with min-idle and max-idle bounds.
 * Observations are physical sessions rather than pool accounting.
 */
class TestPoolEviction extends JdbcPoolBaseTest {

    /**
     * Connections returned beyond maxIdle are closed rather than pooled,
     * shrinking the physical pool back to maxIdle.
     * The min-idle floor is exercised by {@link #minIdleFloorSurvivesAggressiveEviction()}.
     */
    @Test
    void excessIdleConnectionsAreClosedOnReturnDownToMaxIdle() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setMaxActive(5);
        ds.getPoolProperties().setMaxIdle(2);
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(0); // no background thread noise
        List<Connection> opened = new ArrayList<>();
        // All five stay borrowed at once, reaching maxActive, so five physical sessions exist
        // before any is returned.
        for (int i = 0; i < 5; i++) {
            opened.add(ds.getConnection());
        }
        Assertions.assertEquals(5, poolSessions());
        for (Connection c : opened) {
            c.close();
        }
        // With maxIdle 2, three of the five returns are closed instead of pooled: 5 - 2 = 3.
        awaitSessions(2);
        // The borrow after shrinking shows that a kept idle connection still works.
        try (Connection c = ds.getConnection();
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT 1")) {
            Assertions.assertTrue(rs.next());
        }
    }

    /**
     * minIdle connections are the floor of the idle pool and must survive
     * eviction runs no matter how aggressive the eviction settings are.
     */
    @Test
    void minIdleFloorSurvivesAggressiveEviction() throws Exception {
        DataSource ds = newDataSource();
        // initialSize equals minIdle, so the pool starts exactly at the floor. After 100 ms every
        // connection is old enough to evict, and only the floor keeps it.
        ds.getPoolProperties().setInitialSize(3);
        ds.getPoolProperties().setMinIdle(3);
        ds.getPoolProperties().setMaxIdle(5);
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(200);
        ds.getPoolProperties().setMinEvictableIdleTimeMillis(100);
        ds.createPool();
        Assertions.assertEquals(3, poolSessions());
        sleep(1500); // many eviction runs, connections become evictable after 100 ms
        // 1500 ms at a 200 ms interval allows about seven eviction runs, each seeing all three
        // connections as evictable.
        Assertions.assertEquals(3, poolSessions(), "connections at the min-idle floor must not be evicted");
        // and they are genuinely usable
        try (Connection c = ds.getConnection()) {
            Assertions.assertTrue(c.isValid(2));
        }
    }

    /**
     * maxAge closes a connection once it exceeds the age limit - a long-lived
     * connection returned to the pool is closed, and the next borrower receives
     * a connection backed by a new physical session.
     */
    @Test
    void maxAgeRetiresAnOldConnectionBetweenBorrowers() throws Exception {
        DataSource ds = newDataSource();
        // maxActive 1 puts every borrow on the same single connection, so the session marker shows
        // whether the physical session changed.
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setMaxAge(1500);
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(200);
        Connection first = ds.getConnection();
        setSessionMarker(first, 99);
        first.close();
        try (Connection same = ds.getConnection()) {
            Integer marker = sessionMarker(same);
            Assertions.assertNotNull(marker, "young connection must be reused");
            Assertions.assertEquals(99, marker.intValue());
            same.close();
        }
        // outlive maxAge
        sleep(1800);
        awaitSessions(1);
        try (Connection replacement = ds.getConnection()) {
            // the old session carried the marker - a pre-age handle would still be that session
            Assertions.assertNull(sessionMarker(replacement), "after maxAge the pool must not hand out the old session");
            try (Statement st = replacement.createStatement();
                 ResultSet rs = st.executeQuery("SELECT 1")) {
                Assertions.assertTrue(rs.next());
            }
        }
        // Exactly one session: the aged one was closed, not kept next to its replacement.
        Assertions.assertEquals(1, poolSessions());
    }

    /**
     * With testWhileIdle, background eviction validates idle connections and
     * keeps the live ones pooled, so borrowers still get valid connections.
     */
    @Test
    void testWhileIdleKeepsConnectionsAliveAndUsable() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setInitialSize(2);
        ds.getPoolProperties().setMinIdle(2);
        ds.getPoolProperties().setTestWhileIdle(true);
        ds.getPoolProperties().setValidationQuery("SELECT 1");
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(200);
        ds.getPoolProperties().setMinEvictableIdleTimeMillis(100);
        ds.createPool();
        sleep(1500);
        Assertions.assertEquals(2, poolSessions(), "validated idle connections must be kept, not replaced");
        try (Connection a = ds.getConnection(); Connection b = ds.getConnection()) {
            try (Statement st = a.createStatement(); ResultSet rs = st.executeQuery("SELECT 1")) {
                Assertions.assertTrue(rs.next());
            }
            try (Statement st = b.createStatement(); ResultSet rs = st.executeQuery("SELECT 1")) {
                Assertions.assertTrue(rs.next());
            }
        }
    }

    /**
     * Eviction never touches busy connections: with an above-floor idle pool
     * the aged idle connection is evicted while the busy one is untouched.
     */
    @Test
    void agedIdleConnectionIsEvictedWhileBusyKeepsSizeAboveMinIdle() throws Exception {
        DataSource ds = newDataSource();
        // Two sessions with one borrowed. Only the idle one is eligible, and evicting it takes the
        // count from 2 to 1; minIdle 1 is still met by the busy connection.
        ds.getPoolProperties().setMinIdle(1);
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(200);
        ds.getPoolProperties().setMinEvictableIdleTimeMillis(100);
        ds.createPool();
        Connection hold = ds.getConnection();
        try {
            Connection extra = ds.getConnection(); // second connection; returns to idle
            Assertions.assertEquals(2, poolSessions());
            extra.close();
            // the idle 'extra' is evicted, the busy connection stays
            awaitSessions(1);
        } finally {
            hold.close();
        }
    }

    /**
     * After eviction the pool replenishes lazily on demand: a borrow following
     * a full eviction cycle yields a fresh, usable connection.
     */
    @Test
    void borrowAfterEvictionCycleYieldsFreshConnection() throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setMinIdle(0);
        ds.getPoolProperties().setMaxIdle(1);
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(200);
        // Idle time 300 exceeds the 200 ms interval, so the immediate re-borrow finds the
        // connection still pooled. minIdle 0 lets eviction remove the last connection.
        ds.getPoolProperties().setMinEvictableIdleTimeMillis(300);
        Connection c1 = ds.getConnection();
        setSessionMarker(c1, 7);
        c1.close();
        // borrow again immediately - same session is expected
        Integer markerBeforeEviction = null;
        try (Connection probe = ds.getConnection()) {
            markerBeforeEviction = sessionMarker(probe);
        }
        Assertions.assertNotNull(markerBeforeEviction, "quick re-borrow must reuse the idle connection");
        awaitSessions(0); // evicted
        try (Connection c2 = ds.getConnection()) {
            // replacement is a fresh physical session
            Assertions.assertNull(sessionMarker(c2), "after eviction the pool must hand out a fresh connection");
            Integer marker = sessionMarker(c2);
            Assertions.assertNull(marker);
            // Storing 8 on the replacement shows that markers do stick on it, so the null above
            // means a new session, not a marker that was never kept.
            setSessionMarker(c2, 8);
            Assertions.assertEquals(8, sessionMarker(c2).intValue());
        }
    }
}
