/*
 * Checks that an unchecked exception thrown by the driver while the pool takes back a returned
 * connection is absorbed. close() must complete, the connection must be discarded and the single
 * slot must become free again. ThrowingDriver hands out H2 connections wrapped in a proxy whose
 * ThrowingHandler throws from whichever method THROW_FROM names. Each test arms the switch only
 * around close() and clears it in a finally block. The pool is capped at one connection, so the
 * final borrow succeeds only if that slot was released.
 */
package org.apache.tomcat.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * A driver throwing an unchecked exception from {@code isClosed()}, {@code getAutoCommit()} or
 * {@code clearWarnings()} while a connection is returned must not cost the pool a slot, and the
 * caller must see a clean close.
 */
class TestThrowingDriverOnReturn extends JdbcPoolBaseTest {
    /**
     * Null disarms the switch; otherwise the named method throws on every proxied connection. It
     * is static because the pool instantiates the driver itself from its class name.
     */
    private static final AtomicReference<String> THROW_FROM = new AtomicReference<>();

    /**
     * A one-connection pool with nothing opened up front and an eviction interval of 0.
     * rollbackOnReturn is turned on only by the getAutoCommit case.
     */
    private DataSource oneSlotPool(boolean rollbackOnReturn) throws SQLException {
        DataSource ds = newDataSource();
        ds.setDriverClassName(ThrowingDriver.class.getName());
        ds.getPoolProperties().setInitialSize(0);
        ds.getPoolProperties().setMaxActive(1);
        ds.getPoolProperties().setTimeBetweenEvictionRunsMillis(0);
        ds.getPoolProperties().setRollbackOnReturn(rollbackOnReturn);
        ds.createPool();
        return ds;
    }

    private void assertReturnSurvives(String method, boolean rollbackOnReturn) throws Exception {
        DataSource ds = oneSlotPool(rollbackOnReturn);

        Connection first = ds.getConnection();
        awaitSessions(1);

        // Armed only around close(); the finally disarms it so the checks and ds.close() below
        // reach plain H2 connections.
        THROW_FROM.set(method);
        try {
            // The application must see a clean close.
            Assertions.assertDoesNotThrow(first::close);
        } finally {
            THROW_FROM.set(null);
        }

        // The failed connection is discarded and its slot released.
        awaitSessions(0);
        Assertions.assertEquals(0, ds.getPool().getIdle());
        Assertions.assertEquals(0, ds.getPool().getActive());
        // Zero idle, active and size means the failed connection was thrown away instead of going
        // back to the idle set or keeping the slot.
        Assertions.assertEquals(0, ds.getPool().getSize());

        // And the pool keeps handing out connections.
        try (Connection again = ds.getConnection()) {
            Assertions.assertNotNull(again);
        }
        // The try-with-resources block has returned the new connection, so active is back to zero.
        Assertions.assertEquals(0, ds.getPool().getActive());

        ds.close();
        awaitSessions(0);
    }

    @Test
    void uncheckedFailureOfTheClosedCheckDoesNotStrandTheReturn() throws Exception {
        assertReturnSurvives("isClosed", false);
    }

    @Test
    void uncheckedFailureOfTheTransactionTerminationDoesNotStrandTheReturn() throws Exception {
        // This is the only case with rollbackOnReturn on; the class comment names getAutoCommit
        // among the calls made on return.
        assertReturnSurvives("getAutoCommit", true);
    }

    @Test
    void uncheckedFailureOfTheWarningsClearDoesNotStrandTheReturn() throws Exception {
        assertReturnSurvives("clearWarnings", false);
    }


    /**
     * Wraps the H2 driver in a JDK dynamic proxy whose connections throw an
     * {@code IllegalStateException} from the armed method.
     */
    public static class ThrowingDriver implements Driver {
        private final Driver delegate = new org.h2.Driver();

        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            Connection connection = delegate.connect(url, info);
            if (connection == null) {
                return null;
            }
            // Each connection gets its own handler, but all of them read the shared THROW_FROM.
            return (Connection) Proxy.newProxyInstance(ThrowingDriver.class.getClassLoader(),
                    new Class[] { Connection.class }, new ThrowingHandler(connection));
        }

        @Override
        public boolean acceptsURL(String url) throws SQLException {
            return delegate.acceptsURL(url);
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
            return delegate.getPropertyInfo(url, info);
        }

        @Override
        public int getMajorVersion() {
            return delegate.getMajorVersion();
        }

        @Override
        public int getMinorVersion() {
            return delegate.getMinorVersion();
        }

        @Override
        public boolean jdbcCompliant() {
            return delegate.jdbcCompliant();
        }

        @Override
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            return delegate.getParentLogger();
        }
    }

    private static class ThrowingHandler implements InvocationHandler {
        private final Connection vendor;

        ThrowingHandler(Connection vendor) {
            this.vendor = vendor;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Compared with the current value on every call; a null switch never equals a method
            // name, so disarmed calls pass straight through. Matching by name alone means every
            // overload of the armed method throws.
            if (method.getName().equals(THROW_FROM.get())) {
                throw new IllegalStateException("boom from " + method.getName() + "()");
            }
            try {
                // Calls that are not armed run on the real H2 connection.
                return method.invoke(vendor, args);
            } catch (InvocationTargetException x) {
                // The real exception, exactly as a driver proxy would throw it.
                throw x.getCause();
            }
        }
    }
}
