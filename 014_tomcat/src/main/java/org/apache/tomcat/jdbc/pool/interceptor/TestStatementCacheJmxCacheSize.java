/*
 * Tests the CacheSize JMX attribute of StatementCache on the platform MBean server. The pool tests
 * enable JMX and set initialSize 0, then pass the server and a unique name to preRegister. They
 * find the interceptor MBean by diffing the tomcat.jdbc names before and after a connection is
 * borrowed, keeping only names with a JdbcInterceptor key. The tests check the attribute's
 * description and value, that changing an AtomicInteger obtained from a read would not move the
 * cache's limit accounting, and that an unbound interceptor reports -1. Each finally closes the
 * pool and calls postDeregister.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.jupiter.api.Test;

/**
 * Checks the CacheSize attribute the statement cache publishes over JMX: how it is described, that reading it
 * cannot change what the cache holds, and what it reports for an interceptor bound to no connection.
 */
class TestStatementCacheJmxCacheSize extends JdbcPoolBaseTest {

    private static ObjectName uniqueDataSourceName() throws Exception {
        // System.nanoTime in the uid keeps names distinct between tests sharing the platform
        // server.
        return new ObjectName("tomcat:type=StatementCacheTestDataSource,uid=" + System.nanoTime());
    }

    private static Set<ObjectName> poolMBeans(MBeanServer server) throws Exception {
        // The pattern matches every name in the tomcat.jdbc domain; callers take it as a snapshot
        // to diff against.
        return server.queryNames(new ObjectName("tomcat.jdbc:*"), null);
    }

    private DataSource cachingPool(String properties) throws Exception {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJmxEnabled(true);
        ds.setJdbcInterceptors(StatementCache.class.getName() + properties);
        // No connection exists until a test borrows one, so the interceptor MBean is absent from
        // the before-snapshot and shows up in the diff.
        ds.getPoolProperties().setInitialSize(0);
        ds.createPool();
        return ds;
    }

    /** The interceptor MBeans registered since {@code before}, identified by their own key property. */
    private static Set<ObjectName> interceptorMBeans(MBeanServer server,
            Set<ObjectName> before) throws Exception {
        // Copied into a new set so removeAll and removeIf never touch the set the server returned.
        Set<ObjectName> added = new HashSet<>(poolMBeans(server));
        added.removeAll(before);
        // Keep only the names carrying the JdbcInterceptor key property.
        added.removeIf(n -> n.getKeyProperty("JdbcInterceptor") == null);
        return added;
    }

    /**
     * CacheSize must be described as a read-only int attribute, and a read must yield an Integer holding the
     * number of cached statements.
     */
    @Test
    void theCacheSizeAttributeIsADescribedNumber() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        DataSource ds = cachingPool("(prepared=true,max=5)");
        Set<ObjectName> before = poolMBeans(server);
        ds.preRegister(server, uniqueDataSourceName());
        try (Connection con = ds.getConnection()) {
            Set<ObjectName> interceptors = interceptorMBeans(server, before);
            assertEquals(1, interceptors.size(),
                "the pooled connection must have published one interceptor MBean, found: " + interceptors);
            ObjectName oname = interceptors.iterator().next();

            MBeanInfo info = server.getMBeanInfo(oname);
            MBeanAttributeInfo cacheSize = null;
            // Scans every attribute for CacheSize; if it is missing, cacheSize stays null and the
            // assertion below reports the attribute count.
            for (MBeanAttributeInfo a : info.getAttributes()) {
                if ("CacheSize".equals(a.getName())) {
                    cacheSize = a;
                }
            }
            assertNotNull(cacheSize, "CacheSize must stay an attribute of the interceptor MBean, which exposes "
                + info.getAttributes().length + " attributes");
            // Compares against the primitive int type name, so a description as Integer or
            // AtomicInteger fails.
            assertEquals(int.class.getName(), cacheSize.getType(),
                "the attribute must be described as a number, so that a client limited to JMX open types can "
                + "represent it, but its type is: " + cacheSize.getType());
            assertFalse(cacheSize.isWritable(),
                "the pool's cache accounting is not something a management client configures");

            // Preparing and closing one statement parks it, so the read below should report
            // exactly 1.
            PreparedStatement cached = con.prepareStatement("SELECT 1");
            cached.close();

            Object read = server.getAttribute(oname, "CacheSize");
            assertInstanceOf(Integer.class, read,
                "a monitoring read must yield the number of cached statements rather than an object the client "
                + "can change");
            assertEquals(Integer.valueOf(1), read,
                "the statement that has just been closed is cached and must be counted");
        } finally {
            ds.close();
            ds.postDeregister();
        }
    }

    /**
     * If a read of the attribute returned the cache's own counter, changing that object would move the limit:
     * an inflated count would close every further statement, a deflated one would let the cache grow past max.
     * Both must leave the installed cache unaffected.
     */
    @Test
    void readingCacheSizeCannotChangeWhatThePoolCaches() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // max=2 means the cache is full after two statements, so both an inflated and a deflated
        // counter would visibly change the outcome.
        DataSource ds = cachingPool("(prepared=true,max=2)");
        Set<ObjectName> before = poolMBeans(server);
        ds.preRegister(server, uniqueDataSourceName());
        try (Connection con = ds.getConnection()) {
            StatementCache cache = interceptorOf(con, StatementCache.class);
            ObjectName oname = interceptorMBeans(server, before).iterator().next();

            con.prepareStatement("SELECT 1").close();
            assertEquals(1, cache.getCacheSizePerConnection(), "the first statement must have been cached");
            Object inflated = server.getAttribute(oname, "CacheSize");
            // The set runs only if the read handed out an AtomicInteger; otherwise it is skipped
            // and the checks below still apply.
            if (inflated instanceof AtomicInteger ai) {
                ai.set(1000);
            }

            PreparedStatement second = con.prepareStatement("SELECT 2");
            Statement physicalSecond = driverStatement(second);
            second.close();

            // An open driver statement after close means it was parked rather than closed for
            // exceeding the limit.
            assertFalse(physicalSecond.isClosed(),
                "reading the attribute must not stop the pool caching: a count inflated past max closes every "
                + "further statement instead of recycling it");
            assertEquals(2, cache.getCacheSizePerConnection(), "the second statement must still have reached the cache");

            Object deflated = server.getAttribute(oname, "CacheSize");
            // Same probe in the other direction: a counter pushed to -1000 would let SELECT 3 and
            // SELECT 4 be parked beyond max.
            if (deflated instanceof AtomicInteger ai) {
                ai.set(-1000);
            }
            con.prepareStatement("SELECT 3").close();
            con.prepareStatement("SELECT 4").close();
            // With two entries already parked and max=2, the count must stay at 2 after the two
            // further closes.
            assertEquals(2, cache.getCacheSizePerConnection(),
                "reading the attribute must not let the cache grow past max=2, it holds: "
                + cache.getCacheSizePerConnection());
            // Cast to Number so the check reads the value whatever boxed type the attribute
            // returns.
            assertEquals(2, ((Number) server.getAttribute(oname, "CacheSize")).intValue(),
                "the count the attribute reports must stay the one the limit is enforced with");
        } finally {
            ds.close();
            ds.postDeregister();
        }
    }

    /** An interceptor that was never bound to a pooled connection must report -1 for CacheSize. */
    @Test
    void anInterceptorBoundToNoConnectionReportsMinusOne() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName oname = new ObjectName("tomcat:type=UnboundStatementCache,uid=" + System.nanoTime());
        // Constructed directly and registered by hand, so it is never bound to a pooled
        // connection.
        StatementCache unbound = new StatementCache();
        server.registerMBean(unbound, oname);
        try {
            assertEquals(Integer.valueOf(-1), server.getAttribute(oname, "CacheSize"),
                "an interceptor that is not bound to a pooled connection must report the documented sentinel "
                + "instead of a value that looks like a count");
        } finally {
            // Unregistering in finally keeps the name from lingering on the shared platform server
            // if the assertion fails.
            server.unregisterMBean(oname);
        }
    }
}
