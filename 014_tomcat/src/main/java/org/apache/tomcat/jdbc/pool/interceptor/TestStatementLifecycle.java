package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Statement lifecycle across the pool: the statement finalizer, statement pooling through
 * {@link StatementCache}, {@code closeOnCompletion()}, statement properties and the proxies
 * reported back by result sets.
 *
 * <p>The pools use a single connection, so a second borrow gets the same underlying connection
 * and, with the cache enabled, the statements the first borrower left in it.
 */
class TestStatementLifecycle extends JdbcPoolBaseTest {

    private static final String INSERT_SQL = "INSERT INTO %s VALUES (?)";

    private DataSource pooledWithInterceptor(String interceptorWithProperties) {
        DataSource ds = newDataSource();
        // One active and one idle connection make every borrow reuse the same underlying
        // connection. The cache tests rely on this to hand the next borrower the statements the
        // previous one left behind.
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setMaxIdle(1);
        ds.getPoolProperties().setJdbcInterceptors(interceptorWithProperties);
        return ds;
    }

    private DataSource cachingPool() {
        // Only prepared statements are cached, up to ten. The cache tests therefore use
        // prepareStatement, never prepareCall.
        return pooledWithInterceptor(
                StatementCache.class.getName() + "(prepared=true,callable=false,max=10)");
    }

    @Test
    void closingTheConnectionClosesStatementsTheApplicationLeftOpen() throws Exception {
        DataSource ds = pooledWithInterceptor(StatementFinalizer.class.getName());
        ds.createPool();

        Connection pooled = ds.getConnection();
        // No try-with-resources on these statements: the test needs the application to close only
        // the connection.
        Statement single = pooled.createStatement();
        assertFalse(single.isClosed());
        Statement[] many = new Statement[50];
        for (int i = 0; i < many.length; i++) {
            many[i] = pooled.createStatement();
            assertFalse(many[i].isClosed(), "statement " + i + " must be open");
        }

        // the borrower closes only the connection, the way application code does.
        pooled.close();

        assertTrue(single.isClosed(),
                "a statement the application never closed must be closed with its connection");

        for (Statement st : many) {
            assertTrue(st.isClosed(), "every dangling statement must be finalised");
        }

        // and the connection must have gone back to the pool rather than stayed leaked.
        assertEquals(1, ds.getSize());
        assertEquals(1, poolSessions());
    }

    /**
     * A batch item queued by one borrower and never executed must not be executed by the next
     * borrower that gets the same cached statement.
     */
    @Test
    void anAbandonedBatchItemIsNotExecutedByTheNextBorrower() throws Exception {
        DataSource ds = cachingPool();
        String table = uniqueTable();
        ds.createPool();
        try (Connection c = ds.getConnection();
                Statement st = c.createStatement()) {
            st.execute("CREATE TABLE " + table + " (v INT)");
        }

        // queue a batch item and walk away without executing it.
        try (Connection abandoning = ds.getConnection();
                PreparedStatement ps = abandoning.prepareStatement(
                        String.format(INSERT_SQL, table))) {
            ps.setInt(1, 101);
            // Closing through try-with-resources returns this statement to the cache with the
            // queued item still on it.
            ps.addBatch();
        }

        // a different caller against the same pool. with a single connection the pool hands
        // back the same underlying Connection and therefore the same statement cache.
        int[] counts;
        try (Connection next = ds.getConnection();
                PreparedStatement ps = next.prepareStatement(String.format(INSERT_SQL, table))) {
            ps.setInt(1, 202);
            ps.addBatch();
            counts = ps.executeBatch();
        }

        // executeBatch returns one count per queued item. A leaked item from the abandoned
        // borrower would show as two entries, such as {1, 1}.
        assertArrayEquals(new int[] {1}, counts,
                "the recycled statement must carry exactly the batch it was given");
        // A count of 2 would mean row 101, queued but never executed by its borrower, reached the
        // table.
        assertEquals(1, adminRowCount(table),
                "only the second caller's row may reach the database");
    }

    /**
     * A statement told to close on completion must not be handed to the next borrower with that
     * setting still in place.
     */
    @Test
    void aStatementToldToCloseOnCompletionIsNotRecycled() throws Exception {
        DataSource ds = cachingPool();
        ds.createPool();

        // the first borrower tells the statement to close itself on completion, then closes it,
        // handing it back to the cache.
        try (Connection first = ds.getConnection();
                PreparedStatement ps = first.prepareStatement("SELECT 1")) {
            ps.closeOnCompletion();
        }

        // the next caller, doing nothing unusual, against the same pool. the pooled connection must be
        // the same underlying connection so that it reuses the statement cache.
        try (Connection second = ds.getConnection();
                PreparedStatement ps = second.prepareStatement("SELECT 1")) {

            // Checked before executing, because executing a statement with closeOnCompletion set
            // closes it when its result set closes.
            assertFalse(ps.isCloseOnCompletion(),
                    "the next borrower must not inherit closeOnCompletion");

            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
            }
        }
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("leakableProperties")
    void statementPropertiesDoNotLeakAcrossTheCacheRecycle(String label,
            Consumer<PreparedStatement> mutate, Reader reader,
            int leaked, int afterReset) throws Exception {
        DataSource ds = cachingPool();
        ds.createPool();

        try (Connection first = ds.getConnection();
                PreparedStatement ps = first.prepareStatement("SELECT 1")) {
            mutate.accept(ps);
        }

        try (Connection second = ds.getConnection();
                PreparedStatement ps = second.prepareStatement("SELECT 1")) {
            int observed = reader.read(ps);
            // The inequality check gives a leak its own message. The equality check then pins the
            // value a fresh statement reports.
            assertNotEquals(leaked, observed,
                    label + " must not be inherited by the next borrower");
            assertEquals(afterReset, observed,
                    label + " must be back at the driver default");
        }
    }

    /**
     * Statement getters throw SQLException, which the java.util.function interfaces cannot
     * declare.
     */
    interface Reader {
        int read(PreparedStatement statement) throws SQLException;
    }

    /**
     * Each case: the property name, how the first borrower changes it, how it is read back, the
     * value the first borrower set and the driver default the next borrower must see.
     */
    static Stream<Arguments> leakableProperties() {
        // The expected value after reset is 0 for queryTimeout and maxRows but 100 for fetchSize.
        // Each must match what the driver reports for a fresh statement.
        return Stream.of(
                Arguments.of("queryTimeout", (Consumer<PreparedStatement>) ps -> setQuietly(ps, 37),
                        (Reader) Statement::getQueryTimeout, 37, 0),
                Arguments.of("maxRows", (Consumer<PreparedStatement>) ps -> setMaxRowsQuietly(ps, 999),
                        (Reader) Statement::getMaxRows, 999, 0),
                Arguments.of("fetchSize", (Consumer<PreparedStatement>) ps -> setFetchSizeQuietly(ps, 777),
                        (Reader) Statement::getFetchSize, 777, 100));
    }

    /**
     * A Consumer cannot throw checked exceptions, so a failing setter surfaces unchecked and fails
     * the case.
     */
    private static void setQuietly(PreparedStatement ps, int timeout) {
        try {
            ps.setQueryTimeout(timeout);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setMaxRowsQuietly(PreparedStatement ps, int rows) {
        try {
            ps.setMaxRows(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setFetchSizeQuietly(PreparedStatement ps, int size) {
        try {
            ps.setFetchSize(size);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A result set must report the pool's statement proxy, and that statement the pool's
     * connection, rather than the raw driver objects.
     */
    @Test
    void resultSetsAndStatementsPointBackAtThePoolProxies() throws Exception {
        DataSource ds = pooledWithInterceptor(StatementDecoratorInterceptor.class.getSimpleName());
        ds.createPool();

        try (Connection pooled = ds.getConnection();
                Statement st = pooled.createStatement();
                ResultSet rs = st.executeQuery("SELECT 1")) {

            assertTrue(rs.next());

            assertSame(st, rs.getStatement(),
                    "a result set must report the pool's statement, not the driver's");

            // Complements assertSame: the reported statement's class must not come from the H2
            // driver's package.
            assertFalse(rs.getStatement().getClass().getName().startsWith("org.h2."),
                    "the reported statement must not be the raw driver statement");

            // Must be the very proxy borrowed above, not the driver's connection behind it.
            assertSame(pooled, rs.getStatement().getConnection(),
                    "a statement must report the connection it was created from");
        }
    }
}
