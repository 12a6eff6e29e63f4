package org.apache.tomcat.jdbc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.JdbcInterceptor;
import org.apache.tomcat.jdbc.pool.PooledConnection;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Foundations for tests exercising the JDBC pool against a real in-memory H2 database.
 *
 * <h2>H2 in server mode</h2>
 * <p>The database runs as an H2 TCP server on an ephemeral port. The in-memory database is kept
 * open with {@code DB_CLOSE_DELAY -1}, so it survives while no connection is open, and every
 * pooled connection is a session on the server that can be observed from the outside through
 * {@link #adminConnection()}.</p>
 *
 * <h2>No fixed timings</h2>
 * <p>This class provides waiting helpers that poll until a condition holds, bounded by a
 * generous timeout, rather than relying on fixed sleeps.</p>
 */
public abstract class JdbcPoolBaseTest {

    /** Generous upper bound for every await, so slow CI never flakes and real failures still surface. */
    protected static final long AWAIT_TIMEOUT_MS = 15_000;

    /**
     * Static and shared by every test in a subclass. Both are set once in startDatabase, so getUrl
     * returns null before that runs.
     */
    private static Server server;
    private static String url;

    /**
     * Data sources registered via {@link #manage(DataSource)}. Every one is closed after each test.
     */
    private final List<DataSource> createdDataSources = new ArrayList<>();

    @BeforeAll
    public static void startDatabase() throws Exception {
        // Port 0: the OS picks a free port. -ifNotExists lets the remote URL create the database.
        server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists").start();
        // A fresh in-memory database per run.
        url = "jdbc:h2:tcp://localhost:" + server.getPort() + "/mem:pooltest_" + UUID.randomUUID();

        // Keep the in-memory database alive after this connection closes.
        try (Connection admin = DriverManager.getConnection(url, "sa", "");
             Statement st = admin.createStatement()) {
            st.execute("SET DB_CLOSE_DELAY -1");
        }
    }

    @AfterAll
    public static void stopDatabase() {
        if (server != null) {
            server.stop();
            // Clearing the field makes a second stopDatabase call do nothing.
            server = null;
        }
    }

    protected static String getUrl() {
        return url;
    }

    /**
     * A minimal working configuration for the H2 test database, tracked for cleanup. Callers may
     * adjust it before the pool is created.
     */
    protected DataSource newDataSource() {
        DataSource ds = new DataSource();
        ds.setUrl(url);
        ds.setDriverClassName("org.h2.Driver");
        ds.setUsername("sa");
        ds.setPassword("");
        ds.getPoolProperties().setJmxEnabled(false);
        // One initial connection and no idle minimum, so the expected session count is known.
        ds.getPoolProperties().setInitialSize(1);
        ds.getPoolProperties().setMinIdle(0);
        // From here on the pool is closed by closeDataSources after the test. The caller does not
        // need to close it.
        return manage(ds);
    }

    /** Tracks {@code ds} for automatic cleanup after the test and returns it for inline use. */
    protected <D extends DataSource> D manage(D ds) {
        createdDataSources.add(ds);
        return ds;
    }

    @AfterEach
    public void closeDataSources() {
        // Pools are closed in the order they were registered.
        for (DataSource ds : createdDataSources) {
            try {
                ds.close();
            } catch (Exception ignored) {
                // Best-effort teardown: a failure to close one pool must not mask the test's own result.
            }
        }
        // Clearing stops a reused test instance from closing the same pools again after its next
        // test.
        createdDataSources.clear();
    }

    /**
     * A direct connection to the database <em>outside</em> the pool, for observing server state.
     * Caller closes it.
     */
    protected Connection adminConnection() throws SQLException {
        return DriverManager.getConnection(url, "sa", "");
    }

    /**
     * Locates the interceptor of type {@code interceptorType} handling the {@code pooled} connection
     * handle, whether it sits at the head of the interceptor chain or further down it.
     *
     * @return the located interceptor, or {@code null} when {@code pooled} does not carry one
     */
    protected static <T extends JdbcInterceptor> T interceptorOf(Connection pooled, Class<T> interceptorType) {
        // This throws instead of returning null when the handle is not a proxy, or when its
        // handler is not a JdbcInterceptor. Null means only that no interceptor in the chain
        // matched.
        JdbcInterceptor interceptor = (JdbcInterceptor) Proxy.getInvocationHandler(pooled);
        while (interceptor != null) {
            if (interceptorType.isInstance(interceptor)) {
                return interceptorType.cast(interceptor);
            }
            // The loop follows getNext until the chain ends, so the first match nearest the head
            // wins.
            interceptor = interceptor.getNext();
        }
        return null;
    }

    /**
     * An interceptor whose {@code disconnected()} always throws.
     */
    public static class BoomInterceptor extends JdbcInterceptor {
        @Override
        public void reset(ConnectionPool parent, PooledConnection con) {
            // no-op
        }

        @Override
        public void disconnected(ConnectionPool parent, PooledConnection con, boolean finalizing) {
            // This throws on every call, so each disconnect of a connection carrying it fails.
            throw new IllegalStateException("boom from disconnected()");
        }
    }

    /**
     * Marks the pooled connection discarded the first time {@code isValid} is invoked through it.
     */
    public static class DiscardMarkingInterceptor extends JdbcInterceptor {

        private PooledConnection held;
        // May be set and read from different threads.
        private volatile boolean marked;

        @Override
        public void reset(ConnectionPool parent, PooledConnection con) {
            // Each reset moves the interceptor to a new connection and re-arms it, so marking
            // happens once per connection handed out.
            this.held = con;
            this.marked = false;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The call is delegated first, so isValid still returns the driver's answer. Marking
            // only takes effect for later use of the connection.
            Object result = super.invoke(proxy, method, args);
            // Marks only once, after the first isValid call.
            if (!marked && "isValid".equals(method.getName()) && held != null) {
                marked = true;
                held.setDiscarded(true);
            }
            return result;
        }
    }

    /** The driver statement behind a pooled one. */
    protected static Statement driverStatement(Statement pooled) throws SQLException {
        return pooled.unwrap(Statement.class);
    }

    /**
     * Reads the {@code delegate} field of the dynamic proxy's invocation handler, i.e. the object
     * the proxy delegates to.
     */
    protected static Object proxiedObject(Object handle) throws ReflectiveOperationException {
        Object handler = Proxy.getInvocationHandler(handle);
        // getDeclaredField looks only at the handler's own class. If delegate is declared in a
        // superclass, this throws NoSuchFieldException.
        Field target = handler.getClass().getDeclaredField("delegate");
        // The field need not be public, so access has to be forced before reading it.
        target.setAccessible(true);
        return target.get(handler);
    }

    /**
     * Sessions on the server other than the admin connection used to count them.
     */
    protected int poolSessions() throws SQLException {
        try (Connection admin = adminConnection();
             Statement st = admin.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
            rs.next();
            // The count includes the admin session doing the counting, so 3 rows mean 2 pool
            // sessions. Any other open connection outside the pool is counted as well.
            return rs.getInt(1) - 1;
        }
    }

    /** Waits until exactly {@code expected} application sessions exist on the server. */
    protected void awaitSessions(int expected) throws SQLException {
        long deadline = System.currentTimeMillis() + AWAIT_TIMEOUT_MS;
        // The first observation comes before any sleep, so a condition that already holds returns
        // without waiting.
        int observed = poolSessions();
        while (observed != expected) {
            // The deadline is checked only after a mismatch. The result is always compared at
            // least once.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + expected
                        + " physical sessions, last observed " + observed);
            }
            sleep(25);
            observed = poolSessions();
        }
    }

    /**
     * {@code SET} a server-side variable, bound to the physical session behind {@code c}.
     */
    protected void setSessionMarker(Connection c, int value) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.execute("SET @POOL_TEST_MARKER = " + value);
        }
    }

    /** @return the session variable last {@code SET} on {@code c}, or {@code null} if unset */
    protected Integer sessionMarker(Connection c) throws SQLException {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT @POOL_TEST_MARKER")) {
            rs.next();
            Object value = rs.getObject(1);
            // Null means the variable was never set on this session. Any numeric type the driver
            // returns is narrowed to int.
            return value == null ? null : Integer.valueOf(((Number) value).intValue());
        }
    }

    /** Waits until {@code condition} holds. Returns as soon as it does. */
    protected static void awaitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + AWAIT_TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Condition not met within " + AWAIT_TIMEOUT_MS + " ms");
            }
            sleep(25);
        }
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before failing, so callers higher up can still see
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new AssertionError("Interrupted while waiting", e);
        }
    }

    /** A table name unique to one test. */
    protected static String uniqueTable() {
        return "T_" + System.nanoTime();
    }

    /** Row count observed directly on the database, outside any pool. */
    protected int adminRowCount(String table) throws SQLException {
        try (Connection admin = adminConnection();
             Statement st = admin.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
