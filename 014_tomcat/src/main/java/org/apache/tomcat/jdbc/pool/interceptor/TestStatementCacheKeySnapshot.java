package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Test;

/**
 * Checks that the keys of {@link org.apache.tomcat.jdbc.pool.interceptor.StatementCache} do not depend on the
 * caller's argument arrays after they were built: mutating {@code columnIndexes} or {@code columnNames} after a
 * prepare must neither hide the parked statement from the next prepare of the same SQL nor let it use more than
 * one slot.
 *
 * Reuse is checked against the very same physical driver statement coming back out of the cache, and against
 * {@code getCacheSizePerConnection()} and {@code getCacheSize()}.
 */
class TestStatementCacheKeySnapshot extends JdbcPoolBaseTest {

    private DataSource cachedPool(String properties, int maxActive) {
        DataSource ds = newDataSource();
        // The cache properties are wrapped in the parentheses that the interceptor configuration
        // syntax expects.
        ds.getPoolProperties().setJdbcInterceptors(StatementCache.class.getName() + "(" + properties + ")");
        ds.getPoolProperties().setMaxActive(maxActive);
        return ds;
    }

    private static StatementCache cacheOf(Connection pooled) {
        return interceptorOf(pooled, StatementCache.class);
    }

    /** A column index array mutated after the close must not hide the parked statement. */
    @Test
    void aMutatedColumnIndexArrayMustNotHideTheParkedStatement() throws Exception {
        DataSource ds = cachedPool("prepared=true,max=5", 1);
        ds.createPool();
        try (Connection pooled = ds.getConnection()) {
            StatementCache cache = cacheOf(pooled);
            int[] columnIndexes = {1};
            PreparedStatement prepared = pooled.prepareStatement("SELECT 1", columnIndexes);
            Statement physical = driverStatement(prepared);
            prepared.close();
            assertEquals(1, cache.getCacheSizePerConnection(), "the closed statement must be waiting in the cache");

            // If the key held the caller's array, this write would change the key's equality and
            // hash, and the parked entry would become unreachable.
            columnIndexes[0] = 2;

            // A fresh array with the original value only matches if the key kept its own copy of
            // the arguments.
            PreparedStatement reused = pooled.prepareStatement("SELECT 1", new int[] {1});
            assertSame(physical, driverStatement(reused),
                "mutating the caller's array after the close must not hide the parked statement from the next "
                + "prepare of the same SQL");
            // Serving a parked statement takes it out of the cache, so the count drops to 0 while
            // it is in use.
            assertEquals(0, cache.getCacheSizePerConnection(), "the statement must have come out of the cache");

            reused.close();
            assertEquals(1, cache.getCacheSizePerConnection(), "the statement must go back into the cache, alone");
            // The pool-wide count must agree with the per-connection count, which shows no entry
            // was lost or duplicated.
            assertEquals(1, cache.getCacheSize(), "the pool-wide count must still see exactly one statement");
        }
    }

    /** The same, for a returned-statement array identified by column names. */
    @Test
    void aMutatedColumnNameArrayMustNotHideTheParkedStatement() throws Exception {
        DataSource ds = cachedPool("prepared=true,max=5", 1);
        ds.createPool();
        try (Connection pooled = ds.getConnection()) {
            StatementCache cache = cacheOf(pooled);
            String[] columnNames = {"ID"};
            PreparedStatement prepared = pooled.prepareStatement("SELECT 1", columnNames);
            Statement physical = driverStatement(prepared);
            prepared.close();
            assertEquals(1, cache.getCacheSizePerConnection());

            columnNames[0] = "NAME";

            PreparedStatement reused = pooled.prepareStatement("SELECT 1", new String[] {"ID"});
            assertSame(physical, driverStatement(reused),
                "mutating the caller's name array after the close must not hide the parked statement from the next "
                + "prepare of the same SQL");
            reused.close();
            assertEquals(1, cache.getCacheSizePerConnection(), "the statement must go back into the cache, alone");
            assertEquals(1, cache.getCacheSize());
        }
    }

    /**
     * After the original array was mutated, repeated prepare and close cycles of the same SQL must keep reusing
     * the one physical statement and must occupy a single slot, per connection and pool-wide.
     */
    @Test
    void aReusedMutatedArgumentArrayMustNotConsumeMoreThanOneSlot() throws Exception {
        DataSource ds = cachedPool("prepared=true,max=5", 1);
        ds.createPool();
        try (Connection pooled = ds.getConnection()) {
            StatementCache cache = cacheOf(pooled);

            int[] columnIndexes = {5};
            PreparedStatement prepared = pooled.prepareStatement("SELECT 1", columnIndexes);
            Statement physical = driverStatement(prepared);
            prepared.close();
            assertEquals(1, cache.getCacheSizePerConnection());

            columnIndexes[0] = 6;

            // A drifted key would add a new entry on every cycle; three cycles with the count held
            // at 1 show that only one entry exists.
            for (int cycle = 1; cycle <= 3; cycle++) {
                PreparedStatement reused = pooled.prepareStatement("SELECT 1", new int[] {5});
                assertSame(physical, driverStatement(reused),
                    "cycle " + cycle + ": every prepare must still be served the one physical statement, not a fresh prepare");
                reused.close();
                assertEquals(1, cache.getCacheSizePerConnection(),
                    "cycle " + cycle + ": the drifted keys must not pile entries up on the session");
                assertEquals(1, cache.getCacheSize(),
                    "cycle " + cycle + ": and must not eat more than one slot of the pool-wide count");
            }
        }
    }

    /**
     * A cache key built from caller arguments must keep its own copy of them, so that later writes into the
     * caller's arrays change neither its equality nor its hash.
     */
    @Test
    void aCacheKeyMustOutliveAnyMutationOfTheArrayItWasBuiltFrom() throws Exception {
        StatementCache cache = new StatementCache();

        Method method = Connection.class.getMethod("prepareStatement", String.class, int[].class);
        // The trailing null checks that a null argument can go into a key.
        Object[] args = {"SELECT 1", new int[] {1}, null};
        Object key = cache.createCacheKey(method, args);
        assertNotNull(key);

        // Both the slots of args and the contents of the array are overwritten, so the key must
        // copy the slot values and the array contents alike.
        args[0] = "SELECT 2";
        ((int[]) args[1])[0] = 9;
        args[2] = "was null";

        Object equal = cache.createCacheKey(method, new Object[] {"SELECT 1", new int[] {1}, null});
        assertEquals(equal, key, "the key must still answer to the arguments it was created from");
        assertEquals(key.hashCode(), equal.hashCode(), "and with a hash the map can actually find it under");

        Object[] callArgs = {"{call X()}", new String[] {"A"}};
        // The overload that takes a method name builds its key the same way.
        Object callKey = cache.createCacheKey("prepareCall", callArgs);
        // The array in the slot is replaced here rather than written into; the key must still
        // compare as it was built.
        callArgs[1] = new String[] {"B"};
        Object equalCall = cache.createCacheKey("prepareCall", new Object[] {"{call X()}", new String[] {"A"}});
        assertEquals(equalCall, callKey);
        assertEquals(callKey.hashCode(), equalCall.hashCode());
    }

}
