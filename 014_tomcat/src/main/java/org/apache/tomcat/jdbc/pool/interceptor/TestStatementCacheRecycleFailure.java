/*
 * Checks how the statement cache interceptor handles closing a statement whose reset on recycle
 * throws, and how it handles forcing a parked statement closed. The subclass hooks
 * createDecorator. Once armed, it swaps the next prepareStatement's driver statement for a dynamic
 * proxy whose clearParameters throws, while every other call goes to the real statement. Arming is
 * one-shot, so failNextRecycleReset must be called right before the prepare that should break.
 * Both tests borrow the single connection of a one-session pool. They compare per-connection and
 * pool-wide cache counts, and the driver statements' closed state, before and after each close.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The close of a cached statement must only touch the entry whose statement it
 * is closing and must only move the entry counters once that close has really
 * removed something.
 */
class TestStatementCacheRecycleFailure extends JdbcPoolBaseTest {

    /**
     * Wraps the next prepared statement so that its clearParameters, and with
     * it the reset on recycle, fails.
     */
    public static class FailingRecycleStatementCache extends StatementCache {
        /**
         * Set by failNextRecycleReset and read and cleared only in createDecorator, so it affects
         * at most one decoration.
         */
        private boolean failNextRecycleReset;

        void failNextRecycleReset() {
            failNextRecycleReset = true;
        }

        @Override
        protected Object createDecorator(Object proxy, Method method, Object[] args, Object statement,
                Constructor<?> constructor, String sql) throws InstantiationException, IllegalAccessException,
                InvocationTargetException {
            // Only a decoration for prepareStatement uses up the flag; any other method passes
            // through and leaves the flag armed for a later prepare.
            if (failNextRecycleReset && compare("prepareStatement", method.getName())) {
                // Cleared before wrapping, so in the first test only `failing` gets the throwing
                // statement and `parked`, prepared next for the same SQL, gets a normal one.
                failNextRecycleReset = false;
                // The proxy, not the driver statement, is what the superclass decorates, so any
                // clearParameters the cache issues on this statement hits the throwing method.
                statement = throwingClearParameters((PreparedStatement) statement);
            }
            return super.createDecorator(proxy, method, args, statement, constructor, sql);
        }
    }

    /**
     * Builds a proxy that implements PreparedStatement only. clearParameters always throws an
     * SQLException, and every other method is invoked reflectively on the delegate, so execution
     * and close behave as on the real statement.
     */
    private static PreparedStatement throwingClearParameters(PreparedStatement delegate) {
        return (PreparedStatement) Proxy.newProxyInstance(TestStatementCacheRecycleFailure.class.getClassLoader(),
                new Class[] {PreparedStatement.class}, (proxy, method, args) -> {
                    if ("clearParameters".equals(method.getName())) {
                        throw new SQLException("The object is already closed [90007-220]");
                    }
                    try {
                        // Proxy passes null args for methods that take no parameters, so that case
                        // calls invoke with the delegate alone.
                        return args == null ? method.invoke(delegate) : method.invoke(delegate, args);
                    } catch (InvocationTargetException x) {
                        // Rethrows the delegate's own exception instead of the reflective wrapper,
                        // so callers see the driver's SQLException as if there were no proxy.
                        throw x.getCause();
                    }
                });
    }

    /**
     * Installs the failing subclass by class name with prepared caching on and a limit of five.
     * With maxActive at 1, every borrow in a test lands on the same pooled connection and cache.
     */
    private DataSource cachedPool() {
        DataSource ds = newDataSource();
        ds.getPoolProperties()
                .setJdbcInterceptors(FailingRecycleStatementCache.class.getName() + "(prepared=true,max=5)");
        ds.getPoolProperties().setMaxActive(1);
        return ds;
    }

    /**
     * One connection, one query: a statement whose recycle fails is closed
     * while another statement for the same SQL is already waiting in the
     * cache. The failing close must not touch that entry or any counter.
     */
    @Test
    void aFailedRecycleDoesNotEvictTheStatementParkedUnderTheSameKey() throws Exception {
        DataSource ds = cachedPool();
        ds.createPool();

        Connection pooled = ds.getConnection();
        try {
            FailingRecycleStatementCache cache = interceptorOf(pooled, FailingRecycleStatementCache.class);
            String sql = "SELECT 1";

            // Armed before either prepare, so the first statement for "SELECT 1" fails on reset
            // and the second does not.
            cache.failNextRecycleReset();

            // Both statements are open at the same time for the same SQL, so they would share one
            // cache key if parked.
            PreparedStatement failing = pooled.prepareStatement(sql);
            Statement failingDriverStatement = driverStatement(failing);
            PreparedStatement parked = pooled.prepareStatement(sql);
            Statement innocent = driverStatement(parked);
            // Parking the second statement sets both the per-connection and the pool-wide count to
            // 1. That entry is the one the failing close must leave alone.
            parked.close();
            Assertions.assertEquals(1, cache.getCacheSizePerConnection(),
                    "the innocent statement must be waiting in the cache");
            Assertions.assertEquals(1, cache.getCacheSize());

            // Closing the failing statement runs the recycle reset, which throws from
            // clearParameters. The assertions below expect its driver statement closed, and the
            // parked entry and both counts unchanged.
            failing.close();

            Assertions.assertEquals(1, cache.getCacheSizePerConnection(),
                    "the statement parked under the same key must still be in the cache "
                            + "(pre-fix the failing close evicted it by key alone)");
            Assertions.assertEquals(1, cache.getCacheSize(),
                    "the pool-wide counter must not have moved "
                            + "(pre-fix it was decremented for the entry of a foreign statement)");
            Assertions.assertFalse(innocent.isClosed(),
                    "the innocent statement must not have been closed by the failing close");
            Assertions.assertTrue(failingDriverStatement.isClosed(),
                    "the statement whose recycle failed must still be closed normally");

            // The next prepare of the same SQL must be served from the parked entry, which takes
            // the per-connection count from 1 to 0.
            PreparedStatement reused = pooled.prepareStatement(sql);
            Assertions.assertSame(innocent, driverStatement(reused),
                    "the next prepare of the SQL must be served by the parked statement, "
                            + "not by a second physical prepare");
            Assertions.assertEquals(0, cache.getCacheSizePerConnection(),
                    "taking it out of the cache must remove its own entry");

            // Closing the reused statement parks it again under the same key, bringing the count
            // back to 1.
            reused.close();

            Assertions.assertEquals(1, cache.getCacheSizePerConnection(),
                    "and closing it again must park it back under its key");
        } finally {
            pooled.close();
        }
    }

    /**
     * A forced close of a parked statement must close the driver statement,
     * remove its entry and decrement the pool-wide counter exactly once.
     */
    @Test
    void aParkedStatementStillRemovesItselfWhenForceClosed() throws Exception {
        // Same single-connection pool; the flag is never armed here, so every close recycles
        // normally.
        DataSource ds = cachedPool();
        ds.createPool();

        Connection pooled = ds.getConnection();
        try {
            FailingRecycleStatementCache cache = interceptorOf(pooled, FailingRecycleStatementCache.class);
            String sql = "SELECT 1";

            PreparedStatement parked = pooled.prepareStatement(sql);
            Statement physical = driverStatement(parked);
            parked.close();
            Assertions.assertEquals(1, cache.getCacheSizePerConnection(), "the statement must be waiting in the cache");
            Assertions.assertEquals(1, cache.getCacheSize());

            // The lookup key is rebuilt from Connection.prepareStatement(String) and the SQL
            // argument, the same method and arguments the pooled prepare went through.
            Method prepareMethod = Connection.class.getMethod("prepareStatement", String.class);
            StatementCache.CachedStatement entry = cache.isCached(prepareMethod, new Object[] {sql});
            Assertions.assertNotNull(entry, "the parked statement must be reachable under its key");

            // Forces the parked entry closed directly through the cache rather than through a
            // statement close.
            cache.closeStatement(entry);

            Assertions.assertTrue(physical.isClosed(), "the forced close must close the driver statement");
            Assertions.assertEquals(0, cache.getCacheSizePerConnection(), "the forced close must remove the entry the proxy sits in");
            Assertions.assertEquals(0, cache.getCacheSize(), "and decrement the pool-wide counter exactly once");

            // With the entry gone, the prepare reaches the driver again. Closing the new statement
            // parks it, so the count returns to 1, showing the slot freed by the forced close.
            PreparedStatement again = pooled.prepareStatement(sql);
            Assertions.assertNotSame(physical, driverStatement(again), "the closed statement must not come back; the SQL is prepared again");
            again.close();
            Assertions.assertEquals(1, cache.getCacheSizePerConnection(), "the freed slot must be reusable");
        } finally {
            pooled.close();
        }
    }
}
