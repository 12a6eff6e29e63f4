/*
 * Checks how DataSourceFactory.getObjectInstance turns a JNDI Reference into a pool when RefAddr
 * contents are null, strings or objects. Each case starts from poolReference, adds the attributes
 * it tests, and registers the resulting pool through manage so the base class closes it after the
 * test. It then borrows a real connection from the in-memory H2 server and, in some cases, counts
 * the server sessions. ObjectContentRefAddr carries a JdbcDataSource object as its content, and
 * contextReturning fakes the naming Context used for the dataSourceJNDI lookup. Two local
 * DispatchingFactory subclasses record whether the three-argument createDataSource hook runs.
 */
package org.apache.tomcat.jdbc.naming;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * How {@link DataSourceFactory} handles {@code RefAddr} contents that are null, strings or
 * objects.
 *
 * <p>Each case asserts on a <em>real</em> connection from the created pool as well as on the
 * pool's properties.</p>
 */
class TestDataSourceFactoryRefAddrContent extends JdbcPoolBaseTest {

    /** The attributes every case needs, so each case varies only what it tests. */
    private Reference poolReference() {
        final Reference ref = new Reference("javax.sql.DataSource", null, null);
        // These values mirror newDataSource: initialSize 1 and minIdle 0 make exactly one session
        // the expected count after the pool starts.
        ref.add(new StringRefAddr("jmxEnabled", "false"));
        ref.add(new StringRefAddr("initialSize", "1"));
        ref.add(new StringRefAddr("minIdle", "0"));
        return ref;
    }

    /** Unwraps the factory's result to the managed pool, failing clearly rather than by cast. */
    private DataSource managedPool(final Object result) {
        // A null or non-pool result fails here with a clear message, instead of surfacing later as
        // a cast or null failure.
        Assertions.assertInstanceOf(DataSource.class, result, "the factory must return the pool");
        // Registering the pool means closeDataSources closes it after the test, ending its
        // sessions before the next test counts them.
        return manage((DataSource) result);
    }

    /**
     * Borrows a connection the way an application would and runs a query on it.
     */
    private void assertPoolConnects(final DataSource ds) throws Exception {
        // Closing the borrowed connection in try-with-resources hands it back to the pool, so the
        // session count afterwards still reflects only the pool's own connections.
        try (Connection c = ds.getConnection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT 1")) {
            Assertions.assertTrue(rs.next());
        }
    }

    @Test
    void nullContentRefAddrIsSkippedAndThePoolStillComesUp() throws Exception {
        final Reference ref = poolReference();
        ref.add(new StringRefAddr("driverClassName", "org.h2.Driver"));
        ref.add(new StringRefAddr("url", getUrl()));
        ref.add(new StringRefAddr("username", "sa"));
        ref.add(new StringRefAddr("password", ""));
        // The null content must be skipped. The assertion below expects maxActive to stay at 100,
        // the value the pool keeps when the property is not set.
        ref.add(new StringRefAddr("maxActive", null));

        final DataSource ds = managedPool(
                new DataSourceFactory().getObjectInstance(ref, new CompositeName("jdbc/TestDS"), null, null));

        Assertions.assertEquals(100, ds.getPoolProperties().getMaxActive(), "a RefAddr with null content must not set the property");
        Assertions.assertEquals("sa", ds.getPoolProperties().getUsername());
        assertPoolConnects(ds);
        // poolSessions excludes its own admin session. The 1 is the initial connection, which was
        // borrowed and returned rather than joined by a second one.
        Assertions.assertEquals(1, poolSessions(), "the pool must establish the configured initial connection");
    }

    @Test
    void objectValuedDataSourceRefAddrBacksThePool() throws Exception {
        final Reference ref = poolReference();
        // No driverClassName or url is given to the pool, so every connection must come through
        // this H2 object.
        final JdbcDataSource backing = new JdbcDataSource();
        backing.setUrl(getUrl());
        backing.setUser("sa");
        backing.setPassword("");
        // A Reference assembled in code, carrying the data source object itself.
        ref.add(new ObjectContentRefAddr("dataSource", backing));

        final DataSource ds = managedPool(
                new DataSourceFactory().getObjectInstance(ref, new CompositeName("jdbc/TestDS"), null, null));

        // assertSame checks identity, so the object must be handed to the pool as is, not rebuilt
        // from its settings.
        Assertions.assertSame(backing, ds.getPoolProperties().getDataSource(),
                "the object carried by the dataSource RefAddr must back the pool");
        assertPoolConnects(ds);
        // One session on the server shows that the query above really ran through the backing
        // object.
        Assertions.assertEquals(1, poolSessions(), "the pool must establish connections through that data source");
    }

    @Test
    void objectValuedDataSourceRefAddrTakesPrecedenceOverDataSourceJNDI() throws Exception {
        final Reference ref = poolReference();
        final JdbcDataSource handed = new JdbcDataSource();
        handed.setUrl(getUrl());
        handed.setUser("sa");
        handed.setPassword("");
        // Bound under the name dataSourceJNDI points at, and working just as well, so only the
        // identity check can tell which one the pool uses.
        final JdbcDataSource bound = new JdbcDataSource();
        bound.setUrl(getUrl());
        bound.setUser("sa");
        bound.setPassword("");

        ref.add(new ObjectContentRefAddr("dataSource", handed));
        // contextReturning answers every lookup with bound, whatever name is asked for, so a
        // lookup would succeed if the factory attempted one.
        ref.add(new StringRefAddr("dataSourceJNDI", "jdbc/BoundBacking"));

        final DataSource ds = managedPool(new DataSourceFactory().getObjectInstance(ref,
                new CompositeName("jdbc/TestDS"), contextReturning(bound), null));

        // Identity with handed, not bound, shows that the value looked up through dataSourceJNDI
        // was not used.
        Assertions.assertSame(handed, ds.getPoolProperties().getDataSource(),
                "the object-valued dataSource attribute must win over dataSourceJNDI");
        assertPoolConnects(ds);
    }

    @Test
    void stringValuedDataSourceRefAddrIsRejectedWithAnActionableMessage() {
        final Reference ref = poolReference();
        // A string here is rejected outright. The text is only checked for in the error message.
        ref.add(new StringRefAddr("dataSource", "com.example.NotADataSource"));

        // The exception comes from getObjectInstance before any pool exists, so there is nothing
        // to manage or close.
        final IllegalArgumentException e = Assertions.assertThrows(IllegalArgumentException.class,
                () -> new DataSourceFactory().getObjectInstance(ref, new CompositeName("jdbc/TestDS"), null, null));

        Assertions.assertTrue(e.getMessage().contains("dataSourceJNDI"),
                "the rejection must point at the dataSourceJNDI attribute, was: " + e.getMessage());
        Assertions.assertTrue(e.getMessage().contains("com.example.NotADataSource"),
                "the rejection must name the offending value, was: " + e.getMessage());
    }

    @Test
    void nullContentDataSourceRefAddrIsSimplySkipped() throws Exception {
        final Reference ref = poolReference();
        ref.add(new StringRefAddr("driverClassName", "org.h2.Driver"));
        ref.add(new StringRefAddr("url", getUrl()));
        ref.add(new StringRefAddr("username", "sa"));
        ref.add(new StringRefAddr("password", ""));
        // Null content leaves the dataSource property unset, so the pool falls back to
        // driverClassName and url to connect.
        ref.add(new StringRefAddr("dataSource", null));

        final DataSource ds = managedPool(
                new DataSourceFactory().getObjectInstance(ref, new CompositeName("jdbc/TestDS"), null, null));

        Assertions.assertNull(ds.getPoolProperties().getDataSource(), "a null-content dataSource attribute must leave the property unset");
        assertPoolConnects(ds);
    }

    @Test
    void plainReferenceStillDispatchesToTheThreeArgumentCreateDataSource() throws Exception {
        // The override sets its flag and then delegates to super, so the pool is still built
        // normally and can be tested.
        final class DispatchingFactory extends DataSourceFactory {
            private boolean threeArgCalled;

            @Override
            public javax.sql.DataSource createDataSource(final Properties properties, final Context context, final boolean xa)
                    throws Exception {
                threeArgCalled = true;
                return super.createDataSource(properties, context, xa);
            }
        }
        final DispatchingFactory factory = new DispatchingFactory();

        final Reference ref = poolReference();
        ref.add(new StringRefAddr("driverClassName", "org.h2.Driver"));
        ref.add(new StringRefAddr("url", getUrl()));
        ref.add(new StringRefAddr("username", "sa"));
        ref.add(new StringRefAddr("password", ""));

        final DataSource ds = managedPool(factory.getObjectInstance(ref, new CompositeName("jdbc/TestDS"), null, null));

        // Only string attributes are present, so the factory is expected to take the
        // three-argument route.
        Assertions.assertTrue(factory.threeArgCalled, "a plain reference must go through the three argument hook");
        assertPoolConnects(ds);
    }

    @Test
    void objectValuedReferenceUsesTheFourArgumentCreateDataSource() throws Exception {
        final class DispatchingFactory extends DataSourceFactory {
            private boolean threeArgCalled;

            @Override
            public javax.sql.DataSource createDataSource(final Properties properties, final Context context, final boolean xa)
                    throws Exception {
                threeArgCalled = true;
                return super.createDataSource(properties, context, xa);
            }
        }
        final DispatchingFactory factory = new DispatchingFactory();

        final Reference ref = poolReference();
        final JdbcDataSource backing = new JdbcDataSource();
        backing.setUrl(getUrl());
        backing.setUser("sa");
        backing.setPassword("");
        ref.add(new ObjectContentRefAddr("dataSource", backing));

        final DataSource ds = managedPool(factory.getObjectInstance(ref, new CompositeName("jdbc/TestDS"), null, null));

        // The flag must stay false: with an object-valued dataSource, the factory has to bypass
        // the three-argument hook entirely.
        Assertions.assertFalse(factory.threeArgCalled, "an object-valued dataSource must use the four argument route");
        Assertions.assertSame(backing, ds.getPoolProperties().getDataSource());
        assertPoolConnects(ds);
    }

    /** A {@link RefAddr} whose content is an arbitrary object. */
    private static class ObjectContentRefAddr extends RefAddr {
        private static final long serialVersionUID = 1L;
        /**
         * Held exactly as passed and returned as is by getContent, unlike StringRefAddr, whose
         * content is always a String or null.
         */
        private final Object content;

        ObjectContentRefAddr(final String type, final Object content) {
            super(type);
            this.content = content;
        }

        @Override
        public Object getContent() {
            return content;
        }
    }

    /**
     * A {@link Context} that answers {@code lookup} with a fixed object and supports little else.
     */
    private static Context contextReturning(final Object bound) {
        // A dynamic proxy lets the test implement the large Context interface with one handler.
        return (Context) Proxy.newProxyInstance(TestDataSourceFactoryRefAddrContent.class.getClassLoader(),
                new Class<?>[]{Context.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(final Object proxy, final Method method, final Object[] args) {
                        // Dispatch is by method name only, so every lookup overload returns bound.
                        switch (method.getName()) {
                        case "lookup":
                            return bound;
                        case "hashCode":
                            // hashCode and equals are identity based, so the proxy behaves
                            // consistently if it is compared or placed in a collection.
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "ContextStub";
                        // close is void, so returning null completes it as a no-op.
                        case "close":
                            return null;
                        default:
                            // Any other Context method throws, so an unexpected call by the
                            // factory fails the test loudly instead of silently getting null.
                            throw new UnsupportedOperationException(method.getName());
                        }
                    }
                });
    }
}
