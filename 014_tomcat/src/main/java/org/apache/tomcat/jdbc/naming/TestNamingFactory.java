/*
 * Drives the pool's JNDI factories the way a naming service would: each test builds a Reference of
 * StringRefAddr name/value pairs, passes it with a CompositeName to getObjectInstance, and checks
 * the returned object or the exception thrown. The DataSourceFactory tests share
 * dataSourceReference, which points the pool at an H2 database through the base class URL; some of
 * them call parsePoolProperties directly with a Properties object and skip the Reference entirely.
 * The GenericNamingResourcesFactory tests use small public static bean classes whose setters
 * record that they ran, so a test can tell a default that was left alone from one that was
 * overwritten with the same value. Several tests attach a capturing java.util.logging Handler to
 * the factory's logger and lower its level to FINEST. They restore both in a finally block, then
 * scan the captured records for warnings that name a property in brackets.
 */
package org.apache.tomcat.jdbc.naming;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.apache.tomcat.jdbc.pool.XADataSource;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Tests the JNDI object factories end to end, through JNDI
 * {@link Reference} name/value pairs. An invalid value fails the
 * {@code DataSourceFactory} call, while {@code GenericNamingResourcesFactory}
 * leaves a property it cannot apply untouched and reports it as a warning.
 */
public class TestNamingFactory extends JdbcPoolBaseTest {

    /**
     * Builds a fresh base Reference on every call, so tests never share address lists and may
     * append extra addresses to the result. The className argument becomes the Reference's class
     * name, and the tests use it to ask for either a plain or an XA pool. The seven addresses give
     * a complete, valid H2 pool: driver class, base class URL, user, password, maxActive 4,
     * initialSize 1 and minIdle 0. This means any failure in a test that adds one more address can
     * only come from that added address.
     */
    private Reference dataSourceReference(String className) {
        // The factory class name and factory location are null because every test calls the
        // factory object directly and never asks JNDI to find a factory.
        Reference ref = new Reference(className, null, null);
        ref.add(new StringRefAddr("driverClassName", "org.h2.Driver"));
        ref.add(new StringRefAddr("url", getUrl()));
        ref.add(new StringRefAddr("username", "sa"));
        ref.add(new StringRefAddr("password", ""));
        // The value 4 is read back in referenceProducesWorkingConfiguredPool as proof that numeric
        // attributes from the Reference reach the pool properties.
        ref.add(new StringRefAddr("maxActive", "4"));
        ref.add(new StringRefAddr("initialSize", "1"));
        ref.add(new StringRefAddr("minIdle", "0"));
        return ref;
    }

    /**
     * The full path is: Reference to factory to pool, then two configured values are read back,
     * then one real query runs. The test proves both that the attributes were applied and that the
     * resulting pool can reach the database.
     */
    @Test
    void referenceProducesWorkingConfiguredPool() throws Exception {
        // The CompositeName is only passed through; none of the assertions below depend on its
        // value.
        Name name = new CompositeName("jdbc/FunctionalDS");
        Object result = new DataSourceFactory().getObjectInstance(
                dataSourceReference("javax.sql.DataSource"), name, null, null);

        // assertInstanceOf runs before the cast on the next line, so a wrong type fails the test
        // with a readable message instead of a ClassCastException.
        Assertions.assertInstanceOf(DataSource.class, result,
                "factory must produce a pool DataSource");
        // The cast result is handed to the base class's manage, and the test keeps using the value
        // manage returns as its pool.
        DataSource ds = manage((DataSource) result);
        Assertions.assertEquals(4, ds.getPoolProperties().getMaxActive(),
                "maxActive from the reference must be applied");
        Assertions.assertEquals("sa", ds.getPoolProperties().getUsername());
        // Try-with-resources closes the ResultSet, the Statement and the Connection in reverse
        // order before the session count is read below.
        try (Connection c = ds.getConnection();
                Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT 1")) {
            Assertions.assertTrue(rs.next());
        }
        // Expects exactly 1 from the base class helper poolSessions after the single borrowed
        // connection has run its query.
        Assertions.assertEquals(1, poolSessions(), "the JNDI-configured pool must reach the real database");
    }

    /**
     * Only the type is checked here. No connection is borrowed, so the test does not depend on XA
     * support in the database.
     */
    @Test
    void xaReferenceProducesXaDataSourceType() throws Exception {
        Name name = new CompositeName("jdbc/FunctionalXaDS");
        Object result = new DataSourceFactory().getObjectInstance(
                dataSourceReference("javax.sql.XADataSource"), name, null, null);

        Assertions.assertInstanceOf(XADataSource.class, result,
                "a javax.sql.XADataSource reference must yield the pool's XA type");
        // The instanceof guard means the result is passed to manage only when it is also a pool
        // DataSource, so the cast on the next line cannot fail.
        if (result instanceof DataSource) {
            manage((DataSource) result);
        }
    }

    // A misspelled boolean ("ture") must not be silently coerced to false:
    // the factory call must fail.
    @Test
    void misspelledBooleanAttributeFailsTheFactory() throws Exception {
        // Starts from the valid base Reference, so the one bad address added next is the only
        // possible cause of the expected failure.
        Reference ref = dataSourceReference("javax.sql.DataSource");
        ref.add(new StringRefAddr("testOnBorrow", "ture"));

        // The Executable that assertThrows takes may throw any Throwable, so the checked
        // exceptions of getObjectInstance need no wrapping. Any exception type other than
        // IllegalArgumentException, or no exception at all, fails the test.
        IllegalArgumentException e = Assertions.assertThrows(IllegalArgumentException.class,
                () -> new DataSourceFactory().getObjectInstance(
                        ref, new CompositeName("jdbc/BadBooleanDS"), null, null),
                "a misspelled boolean value must fail the factory call");
        // Both the attribute name and the bad text must appear in the message, so an operator can
        // find the wrong entry from the message alone.
        Assertions.assertTrue(e.getMessage().contains("testOnBorrow"),
                "the failure must name the misconfigured attribute, was: " + e.getMessage());
        Assertions.assertTrue(e.getMessage().contains("ture"),
                "the failure must show the offending value, was: " + e.getMessage());
    }

    // The same strict handling applies to the tri-state defaultAutoCommit:
    // a misspelled value must fail rather than become an explicit value.
    @Test
    void misspelledTriStateAttributeFailsTheFactory() throws Exception {
        Reference ref = dataSourceReference("javax.sql.DataSource");
        // "Yes" is not true or false under any casing, so the tri-state parser has no valid
        // reading for it and must reject it.
        ref.add(new StringRefAddr("defaultAutoCommit", "Yes"));

        IllegalArgumentException e = Assertions.assertThrows(IllegalArgumentException.class,
                () -> new DataSourceFactory().getObjectInstance(
                        ref, new CompositeName("jdbc/BadTriStateDS"), null, null),
                "a misspelled tri-state boolean must fail the factory call instead of forcing an explicit value");
        Assertions.assertTrue(e.getMessage().contains("defaultAutoCommit"),
                "the failure must name the misconfigured attribute, was: " + e.getMessage());
        Assertions.assertTrue(e.getMessage().contains("Yes"),
                "the failure must show the offending value, was: " + e.getMessage());
    }

    // An attribute declared with an empty value means "use the driver
    // default": it must be treated like an absent property and leave the
    // PoolProperties defaults in place, keeping the tri-state values null.
    @Test
    void emptyBooleanAttributeLeavesThePropertyUnset() {
        // parsePoolProperties is called directly with Properties and no Reference. No pool is
        // created, so this test needs no database connection.
        Properties attrs = new Properties();
        attrs.setProperty("defaultAutoCommit", "");
        attrs.setProperty("defaultReadOnly", "");
        // A plain boolean that defaults to true must keep its PoolProperties
        // default rather than be overwritten with false.
        attrs.setProperty("fairQueue", "");

        // The returned PoolConfiguration holds only what parsing produced, so a null in either
        // tri-state getter means the attribute was treated as absent.
        PoolConfiguration configured = DataSourceFactory.parsePoolProperties(attrs);
        Assertions.assertNull(configured.getDefaultAutoCommit(),
                "an empty tri-state attribute must keep the \"use the driver default\" state");
        Assertions.assertNull(configured.getDefaultReadOnly(),
                "an empty tri-state attribute must keep the \"use the driver default\" state");
        // Boolean.parseBoolean("") returns false, so a plain parse of the empty value would turn
        // this default true into false. Expecting true rules that parse out.
        Assertions.assertTrue(configured.isFairQueue(),
                "an empty plain boolean attribute must leave the PoolProperties default in place");
    }

    // An empty defaultAutoCommit must not be forced onto the connections;
    // they keep the driver default.
    @Test
    void emptyDefaultAutoCommitLeavesConnectionsAtTheDriverDefault() throws Exception {
        // JDBC requires new connections to start in auto-commit mode, so true here is the driver's
        // own default showing through an empty setting.
        DataSource pool = factoryPoolWithAutoCommit("");
        try (Connection c = pool.getConnection()) {
            Assertions.assertTrue(c.getAutoCommit(),
                    "an empty defaultAutoCommit must leave the connections at the driver's own auto-commit default");
        }
    }

    // A configured defaultAutoCommit is still applied to the connections; the
    // tri-state null must not make the pool skip it.
    @Test
    void configuredDefaultAutoCommitStillForcesTheStateOnConnections() throws Exception {
        DataSource pool = factoryPoolWithAutoCommit("false");
        try (Connection c = pool.getConnection()) {
            // Pairs with the previous test. Empty must leave the driver default in place, while an
            // explicit "false" must still reach each connection, as checked through getAutoCommit.
            Assertions.assertFalse(c.getAutoCommit(),
                    "an explicitly configured defaultAutoCommit must still be applied to the connections");
        }
    }

    /**
     * Builds the base Reference, disables JMX and sets defaultAutoCommit to the given text, then
     * registers the factory's result through manage. Both callers pass the same name, but each one
     * gets its own freshly built Reference and its own factory call. The unchecked cast assumes
     * the factory returns a pool DataSource for a javax.sql.DataSource reference.
     */
    private DataSource factoryPoolWithAutoCommit(String value) throws Exception {
        Reference ref = dataSourceReference("javax.sql.DataSource");
        ref.add(new StringRefAddr("jmxEnabled", "false"));
        ref.add(new StringRefAddr("defaultAutoCommit", value));
        return manage((DataSource) new DataSourceFactory().getObjectInstance(
                ref, new CompositeName("jdbc/AutoCommitDS"), null, null));
    }

    // Boolean values are accepted ignoring case and surrounding whitespace
    // ("TRUE", "True ", " False ").
    @Test
    void booleanValuesApplyIgnoringCaseAndSurroundingWhitespace() {
        // Each key covers one form: all capitals, mixed case with a trailing space, and leading
        // and trailing spaces. removeAbandoned keeps the exact lowercase form as a baseline.
        Properties attrs = new Properties();
        attrs.setProperty("testOnBorrow", "TRUE");
        attrs.setProperty("testOnReturn", "True ");
        attrs.setProperty("testWhileIdle", " False ");
        attrs.setProperty("removeAbandoned", "false");

        PoolConfiguration configured = DataSourceFactory.parsePoolProperties(attrs);
        Assertions.assertTrue(configured.isTestOnBorrow(), "\"TRUE\" must be accepted as true");
        Assertions.assertTrue(configured.isTestOnReturn(), "\"True \" must be accepted as true, whitespace included");
        Assertions.assertFalse(configured.isTestWhileIdle(), "\" False \" must be accepted as false, whitespace included");
        Assertions.assertFalse(configured.isRemoveAbandoned(), "the exact lowercase spelling must keep working");
    }

    /**
     * Every value arrives as text, and the factory must convert it to the parameter type of the
     * matching NamingTarget setter: String, int, long or boolean. The number 1234567890 also fits
     * in an int, so the check on ratio proves the long setter was used with the full value.
     */
    @Test
    void namingFactoryAppliesDocumentedPropertyTypes() throws Exception {
        // The Reference class name is the nested bean's binary name, with a $ separator. The
        // factory is expected to load that class and create it through the implicit public
        // no-argument constructor.
        Reference ref = new Reference(NamingTarget.class.getName(), null, null);
        ref.add(new StringRefAddr("name", "configured"));
        ref.add(new StringRefAddr("count", "7"));
        ref.add(new StringRefAddr("ratio", "1234567890"));
        ref.add(new StringRefAddr("enabled", "true"));

        Object result = new GenericNamingResourcesFactory().getObjectInstance(
                ref, new CompositeName("test/target"), null, null);
        Assertions.assertInstanceOf(NamingTarget.class, result);
        NamingTarget target = (NamingTarget) result;
        Assertions.assertEquals("configured", target.getName());
        Assertions.assertEquals(7, target.getCount());
        Assertions.assertEquals(1234567890L, target.getRatio());
        Assertions.assertTrue(target.isEnabled());
    }

    // A RefAddr with no content must leave the property untouched rather
    // than apply a fabricated boolean or address, and must be reported with
    // a warning.
    @Test
    void missingContentIsNotAppliedAsBooleanOrLoopback() throws Exception {
        // Holding the Logger in a local variable keeps it strongly reachable. Otherwise
        // java.util.logging could garbage-collect it, and the level and handler set below would be
        // lost before the factory logs.
        Logger logger = Logger.getLogger(GenericNamingResourcesFactory.class.getName());
        // getLevel may return null, which means the logger inherits its level from its parent.
        // Passing null back to setLevel in the finally block restores that inheritance.
        Level originalLevel = logger.getLevel();
        final List<LogRecord> records = new ArrayList<>();
        // A new Handler starts at Level.ALL, so every record the logger lets through reaches
        // publish. publish runs on the test thread because the factory is called synchronously, so
        // the plain ArrayList needs no locking.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }
            @Override
            public void flush() {
                // Nothing to flush; the handler only captures records.
            }
            @Override
            public void close() {
                // Nothing to close; the handler only captures records.
            }
        };
        logger.addHandler(handler);
        // FINEST stops the logger from dropping records because of an inherited threshold. The
        // assertions themselves only look at WARNING and above.
        logger.setLevel(Level.FINEST);
        // The finally block detaches the handler and restores the level even when an assertion
        // fails, so later tests in the run are not affected.
        try {
            Reference ref = new Reference(ConvertedTarget.class.getName(), null, null);
            // Addresses with null or empty content.
            ref.add(new StringRefAddr("enabled", null));
            ref.add(new StringRefAddr("checked", ""));
            ref.add(new StringRefAddr("flag", null));
            ref.add(new StringRefAddr("marker", ""));
            ref.add(new StringRefAddr("addr", null));
            ref.add(new StringRefAddr("host", ""));

            Object result = new GenericNamingResourcesFactory().getObjectInstance(
                    ref, new CompositeName("test/converted"), null, null);
            Assertions.assertInstanceOf(ConvertedTarget.class, result);
            ConvertedTarget target = (ConvertedTarget) result;
            // isInvoked, not the stored value, is the real check here. A setter called with false
            // would leave isEnabled unchanged, yet it would still record its name.
            for (String property : new String[] { "enabled", "checked", "flag", "marker", "addr", "host" }) {
                Assertions.assertFalse(target.isInvoked(property),
                        "the setter for [" + property + "] must not be invoked with a value fabricated from missing content");
            }
            Assertions.assertFalse(target.isEnabled());
            Assertions.assertFalse(target.isChecked());
            Assertions.assertNull(target.getFlag(), "the default must survive an address with no content");
            Assertions.assertNull(target.getMarker(), "the default must survive an address with no content");
            Assertions.assertNull(target.getAddr(), "the default must survive an address with no content");
            Assertions.assertNull(target.getHost(), "the default must survive an address with no content");
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(originalLevel);
        }
        // This runs after the finally block, so no further records are captured. A property counts
        // as reported only if the raw message of some record at WARNING or above contains its name
        // in brackets. LogRecord.getMessage returns the message before parameters are substituted,
        // so a name passed only as a {0} parameter would not match.
        for (String property : new String[] { "enabled", "checked", "flag", "marker", "addr", "host" }) {
            boolean warned = false;
            for (LogRecord record : records) {
                if (record.getLevel().intValue() >= Level.WARNING.intValue() && record.getMessage() != null
                        && record.getMessage().contains("[" + property + "]")) {
                    warned = true;
                    break;
                }
            }
            Assertions.assertTrue(warned, "failure to apply property [" + property + "] must be reported at warn level or above");
        }
    }

    // Present string content is still applied, including boolean text and
    // InetAddress content.
    @Test
    void booleanAndInetAddressContentStillApplies() throws Exception {
        // Mirrors the missing-content test with real text for each of the same six properties, so
        // the two tests together separate empty input from valid input.
        Reference ref = new Reference(ConvertedTarget.class.getName(), null, null);
        ref.add(new StringRefAddr("enabled", "true"));
        ref.add(new StringRefAddr("checked", "false"));
        ref.add(new StringRefAddr("flag", "true"));
        ref.add(new StringRefAddr("marker", "false"));
        // An IP literal is parsed by InetAddress.getByName without a name lookup, so this
        // conversion does not depend on DNS.
        ref.add(new StringRefAddr("addr", "127.0.0.1"));
        ref.add(new StringRefAddr("host", "192.0.2.1"));

        Object result = new GenericNamingResourcesFactory().getObjectInstance(
                ref, new CompositeName("test/convertedok"), null, null);
        Assertions.assertInstanceOf(ConvertedTarget.class, result);
        ConvertedTarget target = (ConvertedTarget) result;
        Assertions.assertTrue(target.isEnabled());
        // isInvoked separates an applied false from an untouched false, since both leave isChecked
        // returning false.
        Assertions.assertTrue(target.isInvoked("checked"), "\"false\" is configured content, not missing content");
        Assertions.assertFalse(target.isChecked());
        Assertions.assertEquals(Boolean.TRUE, target.getFlag(), "explicit content must be applied through the boxed setter");
        Assertions.assertEquals(Boolean.FALSE, target.getMarker(), "explicit content must be applied through the boxed setter");
        // InetAddress.equals compares the raw address, so the expected value built here matches
        // the factory's converted value.
        Assertions.assertEquals(InetAddress.getByName("127.0.0.1"), target.getAddr());
        Assertions.assertEquals(InetAddress.getByName("192.0.2.1"), target.getHost());
    }

    /**
     * Every setter adds its property name to invoked before storing the value. This lets a test
     * prove a setter never ran even when the field still holds its Java default of false or null.
     */
    public static class ConvertedTarget {
        /**
         * The set only grows. A name appears once no matter how many times its setter runs, so it
         * records whether a setter ran, not how often.
         */
        private final Set<String> invoked = new HashSet<>();
        private boolean enabled;
        private boolean checked;
        private Boolean flag;
        private Boolean marker;
        private InetAddress addr;
        private InetAddress host;

        public boolean isInvoked(String name) {
            return invoked.contains(name);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            invoked.add("enabled");
            this.enabled = enabled;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            invoked.add("checked");
            this.checked = checked;
        }

        public Boolean getFlag() {
            return flag;
        }

        public void setFlag(Boolean flag) {
            invoked.add("flag");
            this.flag = flag;
        }

        public Boolean getMarker() {
            return marker;
        }

        public void setMarker(Boolean marker) {
            invoked.add("marker");
            this.marker = marker;
        }

        public InetAddress getAddr() {
            return addr;
        }

        public void setAddr(InetAddress addr) {
            invoked.add("addr");
            this.addr = addr;
        }

        public InetAddress getHost() {
            return host;
        }

        public void setHost(InetAddress host) {
            invoked.add("host");
            this.host = host;
        }
    }

    // A setter whose parameter type cannot be converted to must not be
    // invoked with null; the property is left untouched.
    @Test
    void unsupportedSetterTypeIsNotInvokedWithNull() throws Exception {
        // String has no conversion to java.util.Properties, so the factory has no value it could
        // pass to setProps.
        Reference ref = new Reference(UnsupportedTypeTarget.class.getName(), null, null);
        ref.add(new StringRefAddr("props", "anything"));

        Object result = new GenericNamingResourcesFactory().getObjectInstance(
                ref, new CompositeName("test/unsupported"), null, null);
        Assertions.assertInstanceOf(UnsupportedTypeTarget.class, result);
        UnsupportedTypeTarget target = (UnsupportedTypeTarget) result;
        Assertions.assertFalse(target.isPropsInvoked(),
                "setter with an unsupported parameter type must not be invoked with a null value");
        Assertions.assertEquals(UnsupportedTypeTarget.DEFAULT_PROPS, target.getProps(),
                "the default value must survive an inapplicable property");
    }

    public static class UnsupportedTypeTarget {
        /**
         * The static instance is shared by every UnsupportedTypeTarget. Properties.equals compares
         * contents, so an empty Properties passed in would still pass the assertEquals check. The
         * propsInvoked flag catches that case.
         */
        static final Properties DEFAULT_PROPS = new Properties();
        private Properties props = DEFAULT_PROPS;
        /**
         * This flag is set only in setProps, so it stays false unless the factory actually calls
         * the setter.
         */
        private boolean propsInvoked;

        public Properties getProps() {
            return props;
        }

        public void setProps(Properties props) {
            this.propsInvoked = true;
            this.props = props;
        }

        public boolean isPropsInvoked() {
            return propsInvoked;
        }
    }

    // For overloaded setters, a value that cannot be converted neither calls
    // the unsupported overload nor changes the numeric property.
    @Test
    void overloadedSetterWithBadValueDoesNotNullOtherField() throws Exception {
        Reference ref = new Reference(OverloadedTarget.class.getName(), null, null);
        ref.add(new StringRefAddr("port", "12o"));

        Object result = new GenericNamingResourcesFactory().getObjectInstance(
                ref, new CompositeName("test/overloaded"), null, null);
        Assertions.assertInstanceOf(OverloadedTarget.class, result);
        OverloadedTarget target = (OverloadedTarget) result;
        Assertions.assertFalse(target.isPropsInvoked(),
                "the unsupported overload must not be invoked with null when the numeric conversion fails");
        Assertions.assertEquals(-1, target.getPort(), "the numeric property must keep its default on a bad value");
    }

    public static class OverloadedTarget {
        /**
         * The value -1 is a sentinel that setPort(int) would replace; the test expects it to
         * survive.
         */
        private int port = -1;
        private Properties props;
        private boolean propsInvoked;

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public Properties getProps() {
            return props;
        }

        /**
         * This overload shares the name setPort but writes props, not port. Calling it would leave
         * port at -1 and could not be seen through getPort alone.
         */
        public void setPort(Properties props) {
            this.propsInvoked = true;
            this.props = props;
        }

        public boolean isPropsInvoked() {
            return propsInvoked;
        }
    }

    // The reference's own metadata (singleton, auth, scope, description,
    // forceString, factory) must not be applied to a property bag; only the
    // application properties reach it.
    @Test
    void reservedReferenceAddressesAreNotAppliedAsProperties() throws Exception {
        // BagTarget has no setter for any of these names, so every address would reach the
        // setProperty fallback unless it is filtered out. Comparing with a one-entry singletonMap
        // fails if even one metadata address gets through.
        Reference ref = new Reference(BagTarget.class.getName(), null, null);
        ref.add(new StringRefAddr("singleton", "true"));
        ref.add(new StringRefAddr("auth", "Container"));
        ref.add(new StringRefAddr("scope", "Shareable"));
        ref.add(new StringRefAddr("description", "my pool"));
        ref.add(new StringRefAddr("forceString", "ignored"));
        ref.add(new StringRefAddr("factory", GenericNamingResourcesFactory.class.getName()));
        ref.add(new StringRefAddr("databaseName", "sample"));

        Object result = new GenericNamingResourcesFactory().getObjectInstance(
                ref, new CompositeName("test/bag"), null, null);
        Assertions.assertInstanceOf(BagTarget.class, result);
        BagTarget target = (BagTarget) result;
        Assertions.assertEquals(Collections.singletonMap("databaseName", "sample"), target.getBag(),
                "reference metadata must not be applied as bean properties");
    }

    public static class BagTarget {
        /**
         * LinkedHashMap keeps insertion order for inspection. Map equality does not depend on
         * order, so the comparison with singletonMap is unaffected by it.
         */
        private final Map<String, String> bag = new LinkedHashMap<>();

        public void setProperty(String name, String value) {
            bag.put(name, value);
        }

        public Map<String, String> getBag() {
            return bag;
        }
    }

    // A setProperty overload that cannot take the (name, value) pair must not
    // be used as the property bag fallback; the unapplied property is
    // reported as a warning instead.
    @Test
    void incompatibleSetPropertyOverloadIsNotInvokedAsFallback() throws Exception {
        Logger logger = Logger.getLogger(GenericNamingResourcesFactory.class.getName());
        Level originalLevel = logger.getLevel();
        final List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
                // Nothing to flush; the handler only captures records.
            }

            @Override
            public void close() {
                // Nothing to close; the handler only captures records.
            }
        };
        logger.addHandler(handler);
        logger.setLevel(Level.FINEST);
        try {
            Reference ref = new Reference(DecoySetPropertyTarget.class.getName(), null, null);
            // DecoySetPropertyTarget has no setWhatever, so this address can only reach a
            // setProperty overload, and neither one can take a name and a value.
            ref.add(new StringRefAddr("whatever", "v"));

            // Must not throw: no setProperty overload can be called with a
            // (name, value) pair.
            Object result = new GenericNamingResourcesFactory().getObjectInstance(
                    ref, new CompositeName("test/decoy"), null, null);
            Assertions.assertInstanceOf(DecoySetPropertyTarget.class, result);
            Assertions.assertFalse(((DecoySetPropertyTarget) result).isInvoked(),
                    "a setProperty overload the factory cannot call with the configured name and value must not run");
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(originalLevel);
        }
        // No record may carry an IllegalArgumentException from a reflective
        // call, and the unapplied property must be reported at warn level.
        boolean warned = false;
        // The loop does not stop at the first warning, because every record must also be checked
        // for an IllegalArgumentException. Method.invoke throws one when the argument count or
        // types do not match the target method.
        for (LogRecord record : records) {
            Assertions.assertFalse(record.getThrown() instanceof IllegalArgumentException,
                    "the fallback must not be recorded by method name only: invoking an unreachable setProperty " +
                    "overload reflectively produced " + record.getMessage() + " with " + record.getThrown());
            if (record.getLevel().intValue() >= Level.WARNING.intValue() && record.getMessage() != null
                    && record.getMessage().contains("[whatever]")) {
                warned = true;
            }
        }
        // A single WARNING or above record naming [whatever] is enough to pass this check.
        Assertions.assertTrue(warned, "the unapplied property must be reported once, at warn level");
    }

    public static class DecoySetPropertyTarget {
        private boolean invoked;

        public boolean isInvoked() {
            return invoked;
        }

        // Overloads that cannot take a (name, value) pair: neither may stand
        // in for setProperty(String, String).
        public boolean setProperty(String name) {
            invoked = true;
            return true;
        }

        public void setProperty(int index) {
            invoked = true;
        }
    }

    // A (String, String) setProperty is used as the bag fallback even when an
    // unreachable setProperty(int) overload also exists, and the unreachable
    // overload is not invoked.
    @Test
    void propertyBagFallbackSurvivesIncompatibleOverload() throws Exception {
        // MixedBagTarget has both setProperty(String, String) and setProperty(int), so the factory
        // must pick the overload by its parameters, not by its name.
        Reference ref = new Reference(MixedBagTarget.class.getName(), null, null);
        ref.add(new StringRefAddr("databaseName", "sample"));

        Object result = new GenericNamingResourcesFactory().getObjectInstance(
                ref, new CompositeName("test/mixedbag"), null, null);
        Assertions.assertInstanceOf(MixedBagTarget.class, result);
        MixedBagTarget target = (MixedBagTarget) result;
        Assertions.assertEquals(Collections.singletonMap("databaseName", "sample"), target.getBag(),
                "the (name, value) overload must be used as the fallback even when an unreachable overload exists");
        Assertions.assertFalse(target.isIndexInvoked(), "the unreachable overload must not be invoked");
    }

    public static class MixedBagTarget {
        private final Map<String, String> bag = new LinkedHashMap<>();
        private boolean indexInvoked;

        public void setProperty(String name, String value) {
            bag.put(name, value);
        }

        public Map<String, String> getBag() {
            return bag;
        }

        public void setProperty(int index) {
            indexInvoked = true;
        }

        public boolean isIndexInvoked() {
            return indexInvoked;
        }
    }

    // A Hashtable-style bag (setProperty(Object, Object)) can also accept the
    // string name and value, so it must stay usable as the bag fallback.
    @Test
    void hashtableStyleSetPropertyBagIsApplied() throws Exception {
        // Method.invoke accepts String arguments for Object parameters, so setProperty(Object,
        // Object) can take the name and value unchanged.
        Reference ref = new Reference(ObjectBagTarget.class.getName(), null, null);
        ref.add(new StringRefAddr("databaseName", "sample"));

        Object result = new GenericNamingResourcesFactory().getObjectInstance(
                ref, new CompositeName("test/objectbag"), null, null);
        Assertions.assertInstanceOf(ObjectBagTarget.class, result);
        Assertions.assertEquals(Collections.singletonMap("databaseName", "sample"),
                ((ObjectBagTarget) result).getBag(),
                "a setProperty(Object, Object) bag can accept the string name and value and must stay usable");
    }

    public static class ObjectBagTarget {
        private final Map<Object, Object> bag = new LinkedHashMap<>();

        /**
         * Both key and value are Object, so the bag compared against is Map<Object, Object>. A
         * singletonMap with String entries still compares equal because Map equality uses element
         * equals.
         */
        public void setProperty(Object key, Object value) {
            bag.put(key, value);
        }

        public Map<Object, Object> getBag() {
            return bag;
        }
    }

    // Every failure mode - a failed conversion, no matching setter, and a
    // throwing setter - must be reported at warn level or above, property
    // name included.
    @Test
    void propertySetFailuresAreReportedAsWarnings() throws Exception {
        // The three addresses each cause a different failure. "12o" fails int conversion.
        // noSuchProperty has no setter and WarnTarget has no setProperty fallback. setBoom throws,
        // and Method.invoke wraps that in InvocationTargetException. The factory call must still
        // return the bean.
        Logger logger = Logger.getLogger(GenericNamingResourcesFactory.class.getName());
        Level originalLevel = logger.getLevel();
        final List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }
            @Override
            public void flush() {
                // Nothing to flush; the handler only captures records.
            }
            @Override
            public void close() {
                // Nothing to close; the handler only captures records.
            }
        };
        logger.addHandler(handler);
        logger.setLevel(Level.FINEST);
        try {
            Reference ref = new Reference(WarnTarget.class.getName(), null, null);
            ref.add(new StringRefAddr("count", "12o"));
            ref.add(new StringRefAddr("noSuchProperty", "x"));
            ref.add(new StringRefAddr("boom", "go"));

            Object result = new GenericNamingResourcesFactory().getObjectInstance(
                    ref, new CompositeName("test/warn"), null, null);
            Assertions.assertInstanceOf(WarnTarget.class, result);
            // count stays at the -1 sentinel, which shows the failed conversion did not call
            // setCount with any fallback value.
            Assertions.assertEquals(-1, ((WarnTarget) result).getCount());
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(originalLevel);
        }
        for (String property : new String[] { "count", "noSuchProperty", "boom" }) {
            boolean warned = false;
            for (LogRecord record : records) {
                if (record.getLevel().intValue() >= Level.WARNING.intValue() && record.getMessage() != null
                        && record.getMessage().contains("[" + property + "]")) {
                    warned = true;
                    break;
                }
            }
            Assertions.assertTrue(warned, "failure to apply property [" + property + "] must be reported at warn level or above");
        }
    }

    public static class WarnTarget {
        private int count = -1;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        /**
         * This setter throws on every call, so the boom address always fails, whatever its text.
         */
        public void setBoom(String value) {
            throw new IllegalStateException("setter always fails");
        }
    }

    // A reference with an unusable class (absent type, a missing class, an
    // interface, a throwing constructor) must fail with a NamingException.
    @Test
    void unusableClassNamesFailWithNamingExceptions() throws Exception {
        // One factory instance serves all four cases. Each assertThrows is independent, and ne is
        // reused only to hold the latest exception for the message and cause checks.
        GenericNamingResourcesFactory factory = new GenericNamingResourcesFactory();
        Name refName = new CompositeName("jdbc/test");

        // A null type.
        NamingException ne = Assertions.assertThrows(NamingException.class,
                () -> factory.getObjectInstance(new Reference(null, null, null), refName, null, null));
        Assertions.assertTrue(ne.getMessage().contains("type"), "message must name the missing type attribute");

        // A type that cannot be loaded.
        ne = Assertions.assertThrows(NamingException.class,
                () -> factory.getObjectInstance(new Reference("com.example.NoSuchClass", null, null), refName, null, null));
        Assertions.assertTrue(ne.getMessage().contains("com.example.NoSuchClass"), "message must name the missing class");
        // getRootCause returns the cause stored in the NamingException. The check requires the
        // loading error itself to be kept, not just its text.
        Assertions.assertInstanceOf(ClassNotFoundException.class, ne.getRootCause());

        // An interface type, which cannot be instantiated.
        ne = Assertions.assertThrows(NamingException.class,
                () -> factory.getObjectInstance(new Reference("javax.sql.DataSource", null, null), refName, null, null));
        Assertions.assertTrue(ne.getMessage().contains("javax.sql.DataSource"), "message must name the unusable class");
        Assertions.assertInstanceOf(ReflectiveOperationException.class, ne.getRootCause());

        // A throwing constructor; the cause is the InvocationTargetException.
        ne = Assertions.assertThrows(NamingException.class,
                () -> factory.getObjectInstance(new Reference(ThrowingCtorTarget.class.getName(), null, null), refName, null, null));
        Assertions.assertTrue(ne.getMessage().contains("constructor"), "message must report the failing constructor");
        // Constructor.newInstance wraps the IllegalStateException from the constructor in an
        // InvocationTargetException, and that wrapper is expected as the root cause.
        Assertions.assertInstanceOf(InvocationTargetException.class, ne.getRootCause());
    }

    public static class ThrowingCtorTarget {
        public ThrowingCtorTarget() {
            throw new IllegalStateException("boom");
        }
    }

    /**
     * A plain bean with one setter for each converted type in
     * namingFactoryAppliesDocumentedPropertyTypes. Its fields start at Java defaults, so every
     * asserted value must come from the Reference.
     */
    public static class NamingTarget {
        private String name;
        private int count;
        private long ratio;
        private boolean enabled;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public long getRatio() {
            return ratio;
        }

        public void setRatio(long ratio) {
            this.ratio = ratio;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
