package org.apache.tomcat.jdbc.pool.interceptor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The statement decorator and the statement cache against a driver whose {@code Statement.close()}
 * fails: the failure is reported to the caller, the handle ends up closed, and the cache keeps
 * working.
 */
class TestStatementDecoratorCloseFailure extends JdbcPoolBaseTest {

    /**
     * A driver statement whose {@code close()} always fails. Every other call is passed on to the
     * real driver statement underneath through a plain JDK proxy.
     */
    private static final class RefusingClose implements InvocationHandler {

        private static final String MESSAGE = "injected: the driver refused to close the statement";

        private final Statement delegate;
        private int closeAttempts;

        private RefusingClose(final Statement delegate) {
            this.delegate = delegate;
        }

        private Statement proxy() {
            final Class<? extends Statement> underlying = delegate.getClass();
            // Checked from most to least specific, since CallableStatement extends
            // PreparedStatement. A proxy of plain Statement would break the decorator's casts and
            // the prepared-statement calls.
            final Class<?> iface = CallableStatement.class.isAssignableFrom(underlying)
                    ? CallableStatement.class
                    : PreparedStatement.class.isAssignableFrom(underlying)
                            ? PreparedStatement.class
                            : Statement.class;
            // The proxy implements only this one JDBC interface. Any other interface of the driver
            // class is not visible through it.
            return (Statement) Proxy.newProxyInstance(RefusingClose.class.getClassLoader(),
                    new Class<?>[] { iface }, this);
        }

        private int closeAttempts() {
            return closeAttempts;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            // Matched by name only. The attempt is counted, and close never reaches the delegate,
            // so the driver statement stays open afterwards.
            if ("close".equals(method.getName())) {
                closeAttempts++;
                throw new SQLException(MESSAGE);
            }
            try {
                // A proxy receives null args for no-argument methods, so those are invoked without
                // an argument array.
                return args == null ? method.invoke(delegate) : method.invoke(delegate, args);
            } catch (final InvocationTargetException x) {
                // Rethrows the driver's own exception. A checked InvocationTargetException
                // escaping a Statement method would reach the caller wrapped by the proxy
                // machinery instead.
                throw x.getCause();
            }
        }
    }

    /**
     * The statement decorator, with the close of the next created statement refused by the driver.
     * The flag clears once a statement has been wrapped.
     */
    public static class RefusingCloseStatementDecorator extends StatementDecoratorInterceptor {

        private boolean failNextClose;
        private RefusingClose lastWrapped;

        void failNextClose() {
            failNextClose = true;
        }

        int closeAttempts() {
            // Zero until a statement has been wrapped.
            return lastWrapped == null ? 0 : lastWrapped.closeAttempts();
        }

        @Override
        protected Object createDecorator(final Object proxy, final Method method, final Object[] args,
                final Object statement, final Constructor<?> constructor, final String sql)
                throws InstantiationException, IllegalAccessException, InvocationTargetException {
            // The flag is cleared before wrapping, so exactly one statement refuses its close and
            // later ones are created normally.
            if (failNextClose) {
                failNextClose = false;
                lastWrapped = new RefusingClose((Statement) statement);
                // The refusing proxy goes in beneath the decorator. The interceptor's own close
                // logic therefore runs in full before hitting the failure.
                return super.createDecorator(proxy, method, args, lastWrapped.proxy(), constructor, sql);
            }
            return super.createDecorator(proxy, method, args, statement, constructor, sql);
        }
    }

    /** The statement cache, with the close of the next created statement refused by the driver. */
    public static class RefusingCloseStatementCache extends StatementCache {

        private boolean failNextClose;
        private RefusingClose lastWrapped;

        void failNextClose() {
            failNextClose = true;
        }

        int closeAttempts() {
            return lastWrapped == null ? 0 : lastWrapped.closeAttempts();
        }

        @Override
        protected Object createDecorator(final Object proxy, final Method method, final Object[] args,
                final Object statement, final Constructor<?> constructor, final String sql)
                throws InstantiationException, IllegalAccessException, InvocationTargetException {
            // Same one-shot rule as in the decorator variant: only the next statement created is
            // wrapped.
            if (failNextClose) {
                failNextClose = false;
                lastWrapped = new RefusingClose((Statement) statement);
                return super.createDecorator(proxy, method, args, lastWrapped.proxy(), constructor, sql);
            }
            return super.createDecorator(proxy, method, args, statement, constructor, sql);
        }
    }

    private DataSource poolOf(final String interceptor) throws SQLException {
        final DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors(interceptor);
        ds.createPool();
        return ds;
    }

    /**
     * A close refused by the driver reaches the caller with the driver's own message. Afterwards the
     * handle and the interceptor's proxy report themselves closed, further calls are refused, and a
     * second {@code close()} is a no-op; were it to reach the driver again, it would throw.
     */
    @Test
    void aFailedDriverCloseIsReportedToTheApplicationThroughTheFacade() throws Exception {
        final DataSource ds = poolOf(RefusingCloseStatementDecorator.class.getName());
        final Connection pooled = ds.getConnection();
        try {
            final RefusingCloseStatementDecorator decorator = interceptorOf(pooled,
                    RefusingCloseStatementDecorator.class);

            decorator.failNextClose();

            final Statement failing = pooled.createStatement();
            final Statement decoratorHandle = (Statement) proxiedObject(failing);
            final Statement physical = driverStatement(failing);

            final SQLException thrown = Assertions.assertThrows(SQLException.class, failing::close,
                    "a driver that fails the close must not be answered with a successful close");
            Assertions.assertEquals(RefusingClose.MESSAGE, thrown.getMessage(), "the application must receive the"
                    + " driver's own failure, not a message of the pool's");
            Assertions.assertEquals(1, decorator.closeAttempts(), "the report must come from an actual attempt at the"
                    + " driver");

            // The driver statement is still open, which shows the reported failure was not
            // followed by a real close.
            Assertions.assertFalse(physical.isClosed(), "the refused close must have left the driver statement open");
            Assertions.assertTrue(failing.isClosed(), "the facade must report the failed handle as closed");
            Assertions.assertTrue(decoratorHandle.isClosed(),
                    "and so must the interceptor's own proxy underneath it");

            final SQLException after =
                    Assertions.assertThrows(SQLException.class, () -> failing.executeQuery("SELECT 1"),
                            "a handle whose close failed must not go on answering calls");
            // The exact message shows the refusal comes from the interceptor's proxy, not from the
            // driver.
            Assertions.assertEquals("Statement closed.", after.getMessage());

            // The cast selects the Executable overload of assertDoesNotThrow.
            Assertions.assertDoesNotThrow((Executable) failing::close, "a second close is the no-op a closed handle is"
                    + " allowed to be");
        } finally {
            pooled.close();
        }
    }

    /**
     * The cached path. With {@code max=1} and another statement already parked, the refused
     * statement cannot be parked, so its close goes to the driver. The failure must be reported and
     * the parked statement must stay in the cache and keep serving its SQL.
     */
    @Test
    void aFailedCloseOfACheckedOutCachedStatementIsReportedAndTheCacheKeepsWorking() throws Exception {
        // max=1 gives the cache a single slot, so parking one statement leaves no room for
        // another.
        final DataSource ds = poolOf(RefusingCloseStatementCache.class.getName() + "(prepared=true,max=1)");
        final Connection pooled = ds.getConnection();
        try {
            final RefusingCloseStatementCache cache =
                    interceptorOf(pooled, RefusingCloseStatementCache.class);

            cache.failNextClose();

            // The flag was set just before this prepare, so this statement, not the SELECT 2 one,
            // refuses its close.
            final PreparedStatement failing = pooled.prepareStatement("SELECT 1");
            final Statement physical = driverStatement(failing);

            final PreparedStatement parked = pooled.prepareStatement("SELECT 2");
            final Statement parkedPhysical = driverStatement(parked);
            // Parked before the failing statement is closed. In the other order the failing
            // statement would take the slot and its close would never reach the driver.
            parked.close();

            Assertions.assertEquals(1, cache.getCacheSizePerConnection());
            Assertions.assertEquals(1, cache.getCacheSize());

            final SQLException thrown = Assertions.assertThrows(SQLException.class, failing::close,
                    "a cache that cannot park a statement must report the driver's failed close");
            Assertions.assertEquals(RefusingClose.MESSAGE, thrown.getMessage());
            // Exactly one attempt: the statement was not parked, so its close went straight to the
            // driver.
            Assertions.assertEquals(1, cache.closeAttempts());

            Assertions.assertFalse(physical.isClosed());
            Assertions.assertTrue(failing.isClosed(), "the handle of the failed close must be closed, cached or not");

            Assertions.assertEquals(1, cache.getCacheSizePerConnection(), "the parked statement must still be in the"
                    + " cache");
            Assertions.assertEquals(1, cache.getCacheSize());

            final PreparedStatement reused = pooled.prepareStatement("SELECT 2");
            // Same driver statement, so the parked entry was reused rather than prepared anew.
            Assertions.assertSame(parkedPhysical, driverStatement(reused),
                    "and the next prepare of that SQL must still be served by it");
            reused.close();
        } finally {
            pooled.close();
        }
    }

    /**
     * Two statements are parked through the pooled connection and handed to
     * {@link StatementCache#closeStatement} directly. Closing the entry whose driver refuses the close
     * must not throw and must still remove it from the cache, and the entry after it must still be
     * reachable and closed.
     */
    @Test
    void theCachePurgeReportsARefusedCloseInItsLogAndGoesOnWithTheRest() throws Exception {
        // max=5 leaves room for both statements, so closing them parks them and does not call the
        // driver.
        final DataSource ds = poolOf(RefusingCloseStatementCache.class.getName() + "(prepared=true,max=5)");
        final Connection pooled = ds.getConnection();
        try {
            final RefusingCloseStatementCache cache =
                    interceptorOf(pooled, RefusingCloseStatementCache.class);

            // Cache entries are looked up by the prepare method and its arguments, matching the
            // prepareStatement(String) calls below.
            final java.lang.reflect.Method prepare =
                    Connection.class.getMethod("prepareStatement", String.class);

            cache.failNextClose();

            final PreparedStatement refusing = pooled.prepareStatement("SELECT 1");
            // Parked, not closed: the refusing close is not attempted here, so the count stays at
            // zero until the purge.
            refusing.close();
            final PreparedStatement ordinary = pooled.prepareStatement("SELECT 2");
            final Statement ordinaryPhysical = driverStatement(ordinary);
            ordinary.close();

            // Two entries confirm both closes parked their statements.
            Assertions.assertEquals(2, cache.getCacheSizePerConnection());

            final StatementCache.CachedStatement refusingEntry = cache.isCached(prepare, new Object[] {"SELECT 1"});
            Assertions.assertNotNull(refusingEntry, "the statement must be waiting in the cache");
            Assertions.assertDoesNotThrow((Executable) () -> cache.closeStatement(refusingEntry),
                    "a statement the driver refuses to close must not be thrown at the purge");
            // One attempt means parking never called the driver's close; only the purge did.
            Assertions.assertEquals(1, cache.closeAttempts(), "the purge must still have asked the driver to"
                    + " close it");
            Assertions.assertEquals(1, cache.getCacheSizePerConnection(), "the refused statement must still have"
                    + " left the cache");
            Assertions.assertEquals(1, cache.getCacheSize());

            final StatementCache.CachedStatement ordinaryEntry = cache.isCached(prepare, new Object[] {"SELECT 2"});
            Assertions.assertNotNull(ordinaryEntry, "the entry after it must still be reachable");
            cache.closeStatement(ordinaryEntry);
            Assertions.assertTrue(ordinaryPhysical.isClosed(), "and it must still have been closed by the purge");

            // Both the per-connection and the overall counts drop to zero once both entries are
            // purged.
            Assertions.assertEquals(0, cache.getCacheSizePerConnection());
            Assertions.assertEquals(0, cache.getCacheSize());
        } finally {
            pooled.close();
        }
    }
}
