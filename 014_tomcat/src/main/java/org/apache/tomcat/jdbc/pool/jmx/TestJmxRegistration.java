/*
 * Exercises JMX registration of the JDBC pool against the platform MBean server. It checks which
 * name each registration hands back, and that a name refused because another MBean holds it is
 * neither kept as a handle nor unregistered later. Probe MBeans occupy names in advance, so their
 * Marker attribute shows who really owns a name after a refused publish. Container forwards the
 * four MBeanRegistration hooks to a DataSource, so the server drives them as a container would.
 * The private oname handles are read by reflection, and every test uses nanoTime-based names and
 * finally-block cleanup because the platform server is shared by the whole JVM.
 */
package org.apache.tomcat.jdbc.pool.jmx;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.interceptor.StatementCache;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Checks which names a JMX registration hands back to its caller, and that a name refused by the server
 * is never unregistered on behalf of the MBean that really owns it.
 */
class TestJmxRegistration extends JdbcPoolBaseTest {

    /** The domain every name the data source driver publishes lives under. */
    private static final String POOL_DOMAIN = "tomcat.jdbc";

    /** An MBean with a single identifying attribute, so that an unregistration is observable. */
    public interface ProbeMBean {
        String getMarker();
    }

    /**
     * Standard MBean: the server pairs this class with ProbeMBean by interface name, so getMarker
     * surfaces as the readable attribute Marker.
     */
    public static class Probe implements ProbeMBean {
        /**
         * Tells an owner from an intruder: tests read it back through the server to see which
         * instance a name still answers for.
         */
        private final String marker;

        Probe(String marker) {
            this.marker = marker;
        }

        @Override
        public String getMarker() {
            return marker;
        }
    }

    /** Wraps the real DataSource MBean, so that it registers itself exactly as it does in a container. */
    public interface ContainerMBean {
        String getMarker();
    }

    /**
     * Registered under a name in place of the DataSource, so the server itself calls the hooks in
     * order: preRegister, then postRegister with TRUE or FALSE, and on unregistration
     * preDeregister and postDeregister. A name already taken makes registration fail after
     * preRegister ran, which is how the failed-registration tests reach ds.postRegister(FALSE).
     */
    public static class Container implements ContainerMBean, MBeanRegistration {

        private final DataSource ds;

        Container(DataSource ds) {
            this.ds = ds;
        }

        @Override
        public String getMarker() {
            return "container";
        }

        @Override
        public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
            // Lets the DataSource publish its pool MBean from the container's name; returning the
            // name unchanged keeps the container registered exactly where the caller asked.
            ds.preRegister(server, name);
            return name;
        }

        @Override
        public void postRegister(Boolean registrationDone) {
            ds.postRegister(registrationDone);
        }

        @Override
        public void preDeregister() throws Exception {
            ds.preDeregister();
        }

        @Override
        public void postDeregister() {
            ds.postDeregister();
        }
    }

    /**
     * One server per JVM, shared with every other test, which is why names must be unique and
     * every test removes what it adds.
     */
    private static MBeanServer server() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    private static ObjectName uniqueName(String role) throws MalformedObjectNameException {
        // nanoTime makes the uid differ from call to call, keeping tests apart. publishedFor and
        // connectionMBeanUnder filter on this uid, so they rely on the pool's names carrying the
        // same uid key.
        return new ObjectName("tomcat:type=JmxRegistrationTest,role=" + role + ",uid=" + System.nanoTime());
    }

    private static Set<ObjectName> poolMBeans(MBeanServer server) throws Exception {
        // A null query means no extra filter: every name in the pool domain is returned, whichever
        // pool or test published it.
        return server.queryNames(new ObjectName(POOL_DOMAIN + ":*"), null);
    }

    private static ObjectName handleOf(StatementCache cache) throws Exception {
        // Reads the private oname field that holds the cache's registration handle, so the test
        // depends on that exact field name.
        Field handle = StatementCache.class.getDeclaredField("oname");
        handle.setAccessible(true);
        return (ObjectName) handle.get(cache);
    }

    private static ObjectName handleOf(DataSource ds) throws Exception {
        Field handle = DataSource.class.getDeclaredField("oname");
        handle.setAccessible(true);
        return (ObjectName) handle.get(ds);
    }

    /**
     * Finds the single pooled-connection MBean published under the pool's {@code uid}, leaving out the
     * interceptor MBeans below it.
     */
    private static ObjectName connectionMBeanUnder(MBeanServer server, ObjectName poolOname)
            throws Exception {
        // The uid is the only key shared by the pool name and the names published below it, so it
        // scopes the search to this pool.
        String uid = poolOname.getKeyProperty("uid");
        ObjectName found = null;
        for (ObjectName name : poolMBeans(server)) {
            // Keeps names with a connections key but no JdbcInterceptor key. A name ending in
            // JdbcInterceptor=StatementCache is the cache itself, sits below the connection, and
            // is left out.
            if (name.getKeyProperty("connections") != null && name.getKeyProperty("JdbcInterceptor") == null
                    && uid.equals(name.getKeyProperty("uid"))) {
                // A second match fails here rather than silently replacing the first, so the
                // result is unambiguous.
                Assertions.assertNull(found, "this test drives exactly one pooled connection, but a second one is"
                        + " registered as " + name);
                found = name;
            }
        }
        Assertions.assertNotNull(found, "a borrowed connection of an enabled pool publishes itself below the pool"
                + " MBean, and nothing was found below " + poolOname);
        return found;
    }

    /** A caching pool, its statement cache, and the name that cache was published under. */
    private static final class ReusableCache {

        private final DataSource ds;
        /**
         * The exact cache instance that was bound to the first borrowed connection, used later to
         * check that the pool reuses it.
         */
        private final StatementCache cache;

        /** The name the cache was published under during the first borrow, released again since. */
        private final ObjectName cacheName;

        private ReusableCache(DataSource ds, StatementCache cache, ObjectName cacheName) {
            this.ds = ds;
            this.cache = cache;
            this.cacheName = cacheName;
        }
    }

    /**
     * A pool with a caching interceptor, taken all the way to a name the cache owns: published, borrowed
     * from once, the borrow returned, that name released again. What it is left with is the cache's own
     * name, in hand before anything is registered under it.
     *
     * @param role distinguishes the data source from the ones of the other tests
     */
    private ReusableCache publishACachingPoolAndFreeItsCacheName(String role) throws Exception {
        MBeanServer server = server();

        // A fresh pool per caller; the caller becomes its owner and must close and deregister it.
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJmxEnabled(true);
        // Only prepared statements are cached, holding at most 5.
        ds.setJdbcInterceptors(StatementCache.class.getName() + "(prepared=true,max=5)");
        // With no initial connections, nothing below the pool is published until the first borrow.
        ds.getPoolProperties().setInitialSize(0);
        ds.createPool();

        // Taken before the pool is published, so the difference afterwards is what publishing added.
        Set<ObjectName> before = poolMBeans(server);

        ObjectName dsName = uniqueName(role);
        // The hook is called directly, without registering the data source itself, so only what
        // preRegister publishes appears; the set difference below expects exactly one new name.
        ds.preRegister(server, dsName);

        // A copy is taken because removeAll changes the set.
        Set<ObjectName> added = new HashSet<>(poolMBeans(server));
        added.removeAll(before);
        Assertions.assertEquals(1, added.size(), "publishing an enabled pool must add its one MBean");
        ObjectName poolOname = added.iterator().next();
        Assertions.assertEquals(poolOname, ds.getPool().getJmxPool().getObjectName(),
                "the pool MBean must know the name it was published under");

        // The cache publishes itself only while it is bound to a borrowed connection.
        Connection first = ds.getConnection();
        try {
            // The statement cache is found through the borrowed connection, since it only exists
            // bound to one.
            StatementCache cache = interceptorOf(first, StatementCache.class);
            Assertions.assertNotNull(cache, "this pool must be running a statement cache");

            // The cache name is the connection's name plus one key: if the connection is published
            // as ...,connections=X, the cache is expected at
            // ...,connections=X,JdbcInterceptor=StatementCache.
            ObjectName cacheName = new ObjectName(
                    connectionMBeanUnder(server, poolOname) + ",JdbcInterceptor=StatementCache");
            Assertions.assertTrue(server.isRegistered(cacheName),
                    "the cache of a borrowed connection publishes itself below that connection");
            Assertions.assertEquals(cacheName, handleOf(cache),
                    "a cache whose publish was accepted holds the name it was accepted under");

            // The connection goes back to the pool first, so the later borrows in the tests can
            // reuse it together with this cache.
            first.close();
            // Unbinds the cache by hand with null arguments; the next assertion expects that to
            // release the cache's name, leaving it free for the tests.
            cache.reset(null, null);
            Assertions.assertFalse(server.isRegistered(cacheName),
                    "unbinding a cache from its connection must release the name it holds");

            // The pool stays open: the caller closes it and calls postDeregister in its own
            // finally block.
            return new ReusableCache(ds, cache, cacheName);
        } catch (Throwable t) {
            if (!first.isClosed()) {
                first.close();
            }
            ds.close();
            ds.postDeregister();
            throw t;
        }
    }

    @Test
    void aPublishedMBeanComesBackAsItsOwnNameAndStaysReleasable() throws Exception {
        MBeanServer server = server();
        ObjectName base = uniqueName("published");
        // The name the helper should produce: base followed by the suffix, e.g.
        // ...,role=published,uid=N,connections=Probe[1].
        ObjectName full = new ObjectName(base.toString() + ",connections=Probe[1]");

        try {
            // Base and suffix are passed apart; the test expects the helper to join them and
            // return the name it actually bound.
            ObjectName registered = JmxUtil.registerJmx(base, ",connections=Probe[1]", new Probe("published"));

            // Nothing else could ever release this name, so the caller has to be shown the name that
            // is actually bound rather than one derived from the inputs.
            Assertions.assertEquals(full, registered,
                    "a registration the server accepted must come back as the name it was published under,"
                            + " since that name is the only handle the caller ever gets in order to release it");
            Assertions.assertTrue(server.isRegistered(registered),
                    "a name the caller is given must be a live registration");
            // The Marker read proves the name is bound to this Probe and not some other MBean.
            Assertions.assertEquals("published", server.getAttribute(registered, "Marker"),
                    "the name must answer for the object that was handed to the helper");

            // Released through the returned name only, the same way a real caller would release
            // it.
            JmxUtil.unregisterJmx(registered);
            Assertions.assertFalse(server.isRegistered(registered),
                    "a name the helper handed back must be releasable by the caller");
        } finally {
            // Checked first, because on a passing run the name is already gone and unregistering
            // it again would throw.
            if (server.isRegistered(full)) {
                server.unregisterMBean(full);
            }
        }
    }

    @Test
    void aRegistrationTheServerRefusesComesBackAsNull() throws Exception {
        MBeanServer server = server();
        ObjectName name = uniqueName("refused");
        // The owner takes the name first, so the helper's attempt runs into
        // InstanceAlreadyExistsException.
        server.registerMBean(new Probe("owner"), name);
        try {
            // A null suffix means the helper uses the base name alone, which is exactly the name
            // the owner holds.
            ObjectName registered = JmxUtil.registerJmx(name, null, new Probe("intruder"));

            // A refused registration must not hand back a name that another MBean owns.
            Assertions.assertNull(registered, "a registration the server refused must not report the name it was"
                    + " refused: a caller keeps whatever it is given as proof that it is monitored, and releases"
                    + " that name when it goes away - which takes the surface of the MBean that really owns it");
            Assertions.assertEquals("owner", server.getAttribute(name, "Marker"),
                    "a refused publish must leave the owner of the name alone");
        } finally {
            // Unconditional: the owner was registered before the try block, and nothing in the
            // test should remove it.
            server.unregisterMBean(name);
        }
    }

    @Test
    void anAbsentBaseNameIsNoRegistrationAtAll() throws Exception {
        MBeanServer server = server();
        // Snapshot of the pool domain, to show afterwards that nothing was added.
        Set<ObjectName> before = new HashSet<>(poolMBeans(server));

        // No base name at all, with a suffix that would otherwise be valid.
        ObjectName registered = JmxUtil.registerJmx(null, ",connections=Probe[1]", new Probe("orphan"));

        // There is no name to register anything under, so nothing is, and no name is handed back.
        Assertions.assertNull(registered, "with no base name there is nothing to register under, and the"
                + " caller must be told that instead of being left to hold a name");
        Assertions.assertEquals(before, new HashSet(poolMBeans(server)),
                "skipping the registration must publish nothing");
    }

    @Test
    void aMalformedNameIsNoRegistrationAtAll() throws Exception {
        MBeanServer server = server();
        ObjectName base = uniqueName("malformed");
        Set<ObjectName> before = new HashSet<>(poolMBeans(server));

        // The suffix carries a second '=' inside an unquoted value, which ObjectName syntax
        // rejects, so the combined name cannot be built.
        ObjectName registered = JmxUtil.registerJmx(base, ",connections=Probe[1]=x", new Probe("malformed"));

        Assertions.assertNull(registered, "a name that cannot be built is a failed registration, and the"
                + " caller must not be handed the base name instead as if it had been published");
        // The base name must not be registered either: building the name failed, so the helper
        // must not fall back to the base.
        Assertions.assertFalse(server.isRegistered(base),
                "a name that cannot be built must not fall back to registering under the base");
        Assertions.assertEquals(before, new HashSet(poolMBeans(server)), "a malformed name must publish nothing");
    }

    @Test
    void aCacheThatWasRefusedItsNameDoesNotUnregisterTheMBeanThatOwnsIt() throws Exception {
        MBeanServer server = server();

        // Leaves a live pool whose cache once held cacheName and has since released it.
        ReusableCache setup = publishACachingPoolAndFreeItsCacheName("cache");
        DataSource ds = setup.ds;
        ObjectName foreign = setup.cacheName;

        // A foreign MBean takes the freed name before the cache can take it back.
        server.registerMBean(new Probe("foreign"), foreign);
        try {
            // Borrowing again reuses the pooled connection and binds the same cache, whose publish is
            // now refused because the name is taken.
            Connection second = ds.getConnection();
            try {
                // Same instance: the single pooled connection came back with the cache that was
                // bound to it before.
                Assertions.assertSame(setup.cache, interceptorOf(second, StatementCache.class),
                        "the pooled connection was reused, so the cache being bound again is the very"
                                + " instance that was refused");
                Assertions.assertEquals("foreign", server.getAttribute(foreign, "Marker"),
                        "a refused publish must not have touched the MBean holding the name");
            } finally {
                second.close();
            }

            // Closing the pool discards the connection and its cache, which must not release a name the
            // cache never got.
            ds.close();

            // Checked after close, which is when the pool discards the connection and its cache.
            Assertions.assertTrue(server.isRegistered(foreign),
                    "discarding a connection whose cache was refused a name must leave the MBean that"
                            + " owns that name registered: unregistering it takes the management surface of"
                            + " a component that has done nothing wrong, and does so silently");
        } finally {
            // Cleanup runs even if an assertion failed before the earlier close, so the pool is
            // closed and deregistered on every path.
            if (server.isRegistered(foreign)) {
                server.unregisterMBean(foreign);
            }
            ds.close();
            ds.postDeregister();
        }
    }

    @Test
    void aCacheThatWasRefusedItsNameTriesAgainOnceTheNameIsFree() throws Exception {
        MBeanServer server = server();

        ReusableCache setup = publishACachingPoolAndFreeItsCacheName("retry");
        DataSource ds = setup.ds;
        ObjectName name = setup.cacheName;

        try {
            // Someone else is holding the name when the next borrow needs the cache to be published.
            server.registerMBean(new Probe("foreign"), name);
            // The connection is returned as soon as the check is done, so the next borrow can bind
            // the same cache again.
            try (Connection second = ds.getConnection()) {
                Assertions.assertNotNull(second, "the pool must keep handing out connections while one of its"
                        + " interceptors cannot publish itself");
            }
            Assertions.assertEquals("foreign", server.getAttribute(name, "Marker"),
                    "while the name is taken the MBean that owns it keeps it, and the cache publishes nothing of its own");

            // The name is free again, so the next borrow has to publish the cache.
            server.unregisterMBean(name);
            // The name is free again, so this borrow gives the cache a second chance to publish.
            Connection third = ds.getConnection();
            try {
                Assertions.assertTrue(server.isRegistered(name), "a cache that was refused must not count that as"
                        + " a registration: the next borrow has to try again, or the pool keeps a live connection"
                        + " whose cache stays invisible to management for the whole life of that connection");
                // The cache's handle is compared with the name now registered, to show the
                // registration is the cache's own and not a leftover.
                Assertions.assertEquals(name, handleOf(setup.cache),
                        "the name the cache holds now must be the one that is registered: the retry must have"
                                + " published the pool's own cache, which is what the borrow that was refused"
                                + " was supposed to do");
            } finally {
                third.close();
            }
        } finally {
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
            ds.close();
            ds.postDeregister();
        }
    }

    @Test
    void aDataSourceThatWasRefusedItsPoolNameDoesNotUnregisterTheMBeanThatOwnsIt() throws Exception {
        MBeanServer server = server();

        DataSource ds = newDataSource();
        ds.getPoolProperties().setJmxEnabled(true);
        // No initial size is set here; only the pool name matters in this test.
        ds.createPool();

        ObjectName dsName = uniqueName("datasource");
        // The name the pool would publish under for dsName, taken by a Probe first so the pool's
        // own publish is refused.
        ObjectName foreign = ds.createObjectName(dsName);
        server.registerMBean(new Probe("foreign"), foreign);
        try {
            // The pool publishes itself while the data source is registered; its name is already taken.
            ds.preRegister(server, dsName);
            Assertions.assertEquals("foreign", server.getAttribute(foreign, "Marker"),
                    "a refused publish must not have touched the MBean holding the name");

            // Read before close and postDeregister, so the null assertion below sees what the
            // refused publish left, not what those calls leave.
            ObjectName kept = handleOf(ds);

            // close() and postDeregister() make the data source let go of its name, and a name that was
            // never this data source's must not be among the things let go of.
            ds.close();
            ds.postDeregister();

            Assertions.assertTrue(server.isRegistered(foreign), "closing a DataSource whose pool publish was"
                    + " refused must leave the MBean that owns that name registered: unregistering it takes"
                    + " the management surface of a component that has done nothing wrong, and does so silently");

            Assertions.assertNull(kept, "a DataSource whose pool publish was refused must not keep the refused"
                    + " name as its registration handle: that handle is exactly what close() and"
                    + " postDeregister() unregister, and this data source never published under it");
        } finally {
            if (server.isRegistered(foreign)) {
                server.unregisterMBean(foreign);
            }
            ds.close();
            ds.postDeregister();
        }
    }

    /**
     * Collects every name in the pool domain with dsName's uid, whatever its other keys are. That
     * covers the pool and anything below it, and serves both as a leftover check and as a cleanup
     * list.
     */
    private static Set<ObjectName> publishedFor(MBeanServer server, ObjectName dsName) throws Exception {
        String uid = dsName.getKeyProperty("uid");
        Set<ObjectName> found = new HashSet<>();
        for (ObjectName name : poolMBeans(server)) {
            if (uid.equals(name.getKeyProperty("uid"))) {
                found.add(name);
            }
        }
        return found;
    }

    @Test
    void aFailedDataSourceRegistrationUnpublishesThePoolMBeanPreRegisterPublished() throws Exception {
        MBeanServer server = server();

        DataSource ds = newDataSource();
        ds.getPoolProperties().setJmxEnabled(true);
        ds.getPoolProperties().setInitialSize(0);
        ds.createPool();

        // The container name is taken in advance by an owner, so registering the Container there
        // fails after the DataSource's preRegister has already published the pool name derived
        // from it.
        ObjectName blocked = uniqueName("failed");
        ObjectName poolOname = ds.createObjectName(blocked);
        server.registerMBean(new Probe("owner"), blocked);
        try {
            // Nothing is published under the pool name before the registration is attempted.
            Assertions.assertFalse(server.isRegistered(poolOname));

            // The server throws only after running preRegister and then postRegister(FALSE)
            // through Container, so the checks below see what that hook left.
            Assertions.assertThrows(InstanceAlreadyExistsException.class,
                    () -> server.registerMBean(new Container(ds), blocked));

            Assertions.assertFalse(server.isRegistered(poolOname), "a DataSource whose registration failed must"
                    + " unpublish the pool MBean its preRegister() published: postRegister(FALSE) is the only"
                    + " hook that ever runs for a registration that failed, so anything left registered here"
                    + " outlives every chance to unregister it");
            Assertions.assertTrue(publishedFor(server, blocked).isEmpty(),
                    "nothing of a registration the server refused may stay published");
            Assertions.assertNull(handleOf(ds), "a failed registration must leave no handle behind: it is what"
                    + " close() and postDeregister() unregister, and there is nothing left to unregister");
            // The owner must still answer for the blocked name; the cleanup may remove only the
            // pool's own name.
            Assertions.assertEquals("owner", server.getAttribute(blocked, "Marker"),
                    "the cleanup must have released only the pool's own publication");

            // Closing afterwards must neither publish anything nor touch names the data source does not own.
            ds.close();
            ds.postDeregister();
            Assertions.assertTrue(publishedFor(server, blocked).isEmpty(),
                    "closing a DataSource whose registration failed must publish nothing retroactively");
            Assertions.assertEquals("owner", server.getAttribute(blocked, "Marker"),
                    "a DataSource whose registration was cleaned up must not take the name the registration"
                            + " failed against when it is later closed");
        } finally {
            if (server.isRegistered(blocked)) {
                server.unregisterMBean(blocked);
            }
            ds.close();
            ds.postDeregister();
            // Removes anything a failing run left published.
            for (ObjectName stale : publishedFor(server, blocked)) {
                server.unregisterMBean(stale);
            }
        }
    }

    @Test
    void aSurvivingDataSourcePublishesItsPoolAtTheNextSuccessfulRegistration() throws Exception {
        MBeanServer server = server();

        DataSource ds = newDataSource();
        ds.getPoolProperties().setJmxEnabled(true);
        ds.getPoolProperties().setInitialSize(0);
        ds.createPool();

        ObjectName blocked = uniqueName("rebound");
        // Second unique name, free, for the registration that should succeed.
        ObjectName fresh = uniqueName("rebound-ok");
        server.registerMBean(new Probe("owner"), blocked);
        try {
            // First attempt fails against the taken name and leaves the same DataSource to be used
            // again.
            Assertions.assertThrows(InstanceAlreadyExistsException.class,
                    () -> server.registerMBean(new Container(ds), blocked));

            // A later registration of the same data source under a free name must succeed in full.
            server.registerMBean(new Container(ds), fresh);
            ObjectName poolOname = ds.createObjectName(fresh);

            Assertions.assertTrue(server.isRegistered(poolOname), "a DataSource that survived a failed"
                    + " registration must publish its pool MBean at the next successful registration");
            Assertions.assertEquals(poolOname, handleOf(ds), "the handle kept after a successful registration"
                    + " must be the name the pool MBean is published under");
            // Zero idle connections is expected because the initial size is 0 and nothing was
            // borrowed; reading it shows the MBean is wired to this live pool.
            Assertions.assertEquals(0L, ((Number) server.getAttribute(poolOname, "NumIdle")).longValue(),
                    "the published pool must answer for the live pool");

            // Unregistering the container makes the server call preDeregister and postDeregister,
            // which are expected to take the pool MBean down with it.
            server.unregisterMBean(fresh);
            Assertions.assertFalse(server.isRegistered(poolOname), "a DataSource unregistered by its container"
                    + " must take its pool MBean with it, after an earlier registration of the same DataSource"
                    + " failed");
            Assertions.assertNull(handleOf(ds), "the deregistration must drop the handle as it always does");
            Assertions.assertTrue(publishedFor(server, fresh).isEmpty(),
                    "the pool must publish nothing once its registration has been released");
        } finally {
            // Each name is removed only if still present, so a passing run, which already removed
            // fresh, does not throw here.
            if (server.isRegistered(fresh)) {
                server.unregisterMBean(fresh);
            }
            if (server.isRegistered(blocked)) {
                server.unregisterMBean(blocked);
            }
            ds.close();
            ds.postDeregister();
            for (ObjectName stale : publishedFor(server, blocked)) {
                server.unregisterMBean(stale);
            }
        }
    }

    @Test
    void aPoolThreadRaisesItsNotificationUnderTheNameTheRegistrationPublished() throws Exception {
        MBeanServer server = server();

        DataSource ds = newDataSource();
        ds.getPoolProperties().setJmxEnabled(true);
        ds.getPoolProperties().setInitialSize(0);
        ds.createPool();

        // The JMX wrapper class from this package, as opposed to the pool's own ConnectionPool
        // class.
        ConnectionPool jmx = ds.getPool().getJmxPool();
        Assertions.assertNotNull(jmx, "an enabled pool has a JMX wrapper");
        Assertions.assertNull(jmx.getObjectName(), "this pool is not registered yet");

        BlockingQueue<Notification> delivered = new LinkedBlockingQueue<>();
        // offer on an unbounded LinkedBlockingQueue does not block, so delivery can never stall on
        // the listener.
        NotificationListener listener = (notification, handback) -> delivered.offer(notification);
        jmx.addListener(listener);

        // The thread raises its notification only once it sees a registered name, so a name that never
        // becomes visible and a notification that is never delivered fail as separate assertions.
        AtomicReference<ObjectName> observed = new AtomicReference<>();
        // Started before registration, so it stands for a pool thread that is already running when
        // the container publishes the name. It yields in a loop for up to 30 s until getObjectName
        // is non-null, then notifies once and records the name it saw.
        Thread poolThread = new Thread(() -> {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            ObjectName name;
            while ((name = jmx.getObjectName()) == null && System.nanoTime() < deadline) {
                Thread.yield();
            }
            if (name != null) {
                jmx.notify("POOL EMPTY", "reported by a pool thread once it saw the registration");
                // Recorded after the notify, so a non-null value also means the notification was
                // raised.
                observed.set(name);
            }
        }, "test-pool-thread-before-registration");
        // Daemon, so a thread still spinning cannot keep the JVM alive.
        poolThread.setDaemon(true);
        poolThread.start();

        ObjectName dsName = uniqueName("notify-thread");
        ObjectName poolOname = null;
        try {
            // Published while the thread is polling; the thread must pick up the name from another
            // thread.
            ds.preRegister(server, dsName);
            poolOname = ds.createObjectName(dsName);

            // Waits up to 60 s, longer than the thread's own 30 s deadline, so the thread has
            // normally finished before observed is read.
            poolThread.join(TimeUnit.SECONDS.toMillis(60));

            Assertions.assertEquals(poolOname, observed.get(), "a pool thread that was already running when the"
                    + " container registered the pool must see the registered name: as long as the registration"
                    + " never becomes visible to a thread, every notification it raises keeps carrying the string"
                    + " fallback of an unregistered pool, even long after the MBean server published the name");

            // Delivery can happen after notify returns, so the test waits up to 30 s for it
            // instead of reading the queue at once.
            Notification n = delivered.poll(30, TimeUnit.SECONDS);
            Assertions.assertNotNull(n, "the pool thread handed its notification off for delivery");
            Assertions.assertEquals(poolOname, n.getSource(), "a notification raised on a pool thread must be"
                    + " stamped with the name the MBean server published the pool under, not with the fallback of"
                    + " a pool that was never registered");
        } finally {
            // The listener is removed before the pool closes, so later notifications do not pile
            // up in this test's queue.
            jmx.removeListener(listener);
            ds.close();
            ds.postDeregister();
            for (ObjectName stale : publishedFor(server, dsName)) {
                server.unregisterMBean(stale);
            }
        }
    }
}
