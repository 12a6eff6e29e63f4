/*
 * Checks how DataSourceFactory reports JNDI reference attributes that match no pool property, by
 * reading the warnings it logs through java.util.logging. FactoryLogCapture attaches a recording
 * handler to the factory's logger for the span of a try-with-resources block. It then answers
 * exact-count and exact-set questions about the warnings whose text ends with IGNORED_SUFFIX.
 * Three tests stop at parsing through ParsingFactory and check the parsed PoolConfiguration. The
 * last runs the real factory against the base test's database and queries the pool it returns.
 */
package org.apache.tomcat.jdbc.naming;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class TestDataSourceFactoryUnknownPropertyWarnings extends JdbcPoolBaseTest {

    /** How a {@link DataSourceFactory} reports a reference attribute naming no {@code DataSourceFactory} property. */
    private static final String IGNORED_SUFFIX = " is not a valid property, it will be ignored.";

    /**
     * Builds the whole expected message for one name, e.g. "maxactive" gives "maxactive is not a
     * valid property, it will be ignored.", so assertions compare full messages rather than
     * substrings.
     */
    private static String ignoredWarning(String name) {
        return name + IGNORED_SUFFIX;
    }

    /**
     * Records what is logged on the factory's logger between construction and close. It must be
     * closed, since the handler and the raised level sit on a JVM-wide logger until then.
     */
    private static final class FactoryLogCapture implements AutoCloseable {

        /**
         * Logged once at construction only to prove the wiring; it does not end with
         * IGNORED_SUFFIX, so it never appears in reportedAsIgnored.
         */
        private static final String CANARY = "datasourcefactory-unknown-property-handler-wiring-canary";

        private final Logger logger = Logger.getLogger(DataSourceFactory.class.getName());
        /**
         * Read before the constructor changes it, so close can restore whatever was set, including
         * null for a level inherited from a parent logger.
         */
        private final Level originalLevel = logger.getLevel();
        /**
         * Synchronized because publish may run on whichever thread logs; the readers below lock
         * the list themselves while iterating, as a synchronized list requires.
         */
        private final List<LogRecord> records = Collections.synchronizedList(new ArrayList<>());
        private final Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
                // Nothing buffered.
            }

            @Override
            public void close() {
                // Nothing buffered.
            }
        };

        FactoryLogCapture() {
            logger.addHandler(handler);
            // Capture every level; the original level is restored on close.
            logger.setLevel(Level.ALL);
            /*
             * Prove the handler actually sees what is logged for the factory, so that the assertions on missing
             * warnings cannot pass vacuously.
             */
            LogFactory.getLog(DataSourceFactory.class).warn(CANARY);
            // Fails fast when the juli log for the factory is not routed to this java.util.logging
            // logger, since otherwise every "not warned" assertion would pass on an empty record
            // list. close runs first, so a failed constructor leaves the logger as it found it.
            if (records.stream().noneMatch(r -> CANARY.equals(r.getMessage()))) {
                close();
                throw new AssertionError("the test handler must observe what the factory logs");
            }
        }

        /**
         * Copies the records under the list lock, then keeps only WARNING-level messages ending in
         * IGNORED_SUFFIX. The set collapses duplicates, which is why counts are checked separately
         * in assertWarnedIgnoredExactlyOnce.
         */
        private Set<String> reportedAsIgnored() {
            LogRecord[] snapshot;
            synchronized (records) {
                snapshot = records.toArray(new LogRecord[0]);
            }
            return Arrays.stream(snapshot)
                    .filter(r -> r.getLevel().intValue() == Level.WARNING.intValue() && r.getMessage() != null &&
                            r.getMessage().endsWith(IGNORED_SUFFIX))
                    .map(LogRecord::getMessage)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        void assertWarnedIgnoredExactlyOnce(String name) {
            long occurrences;
            synchronized (records) {
                // Counts whole-message matches at exactly WARNING level, so a second warning for
                // the same name fails the test as surely as a missing one.
                occurrences = records.stream()
                        .filter(r -> r.getLevel().intValue() == Level.WARNING.intValue() &&
                                ignoredWarning(name).equals(r.getMessage()))
                        .count();
            }
            Assertions.assertEquals(1, occurrences, "expected exactly one warning about \"" + name +
                    "\", saw " + occurrences + ", captured: " + records);
        }

        void assertNotWarnedIgnored(String name) {
            Assertions.assertFalse(reportedAsIgnored().contains(ignoredWarning(name)),
                    "\"" + name + "\" is a recognized property name and may not be reported as ignored, captured: " +
                            reportedAsIgnored());
        }

        /**
         * Compares as sets, so order does not matter, but any extra ignored-warning, such as one
         * for a recognized name, fails. Called with no names, it asserts that nothing at all was
         * reported as ignored.
         */
        void assertOnlyReportedAsIgnored(String... names) {
            Set<String> expected = new LinkedHashSet<>();
            for (String name : names) {
                expected.add(ignoredWarning(name));
            }
            Assertions.assertEquals(expected, reportedAsIgnored(),
                    "exactly the unrecognized names may be reported as ignored");
        }

        @Override
        public void close() {
            // Undoes both changes the constructor made, removing the handler first so nothing more
            // is recorded once the test block ends.
            logger.removeHandler(handler);
            logger.setLevel(originalLevel);
        }
    }

    /** Short-circuits pool creation after {@code parsePoolProperties}, so the result is checkable. */
    private static final class ParsingFactory extends DataSourceFactory {

        private PoolConfiguration parsed;

        @Override
        protected javax.sql.DataSource createDataSource(Properties properties, Context context, boolean xa,
                Object dataSourceObject) {
            // Keeps the parsed configuration for the test to inspect; returning null here means
            // this factory never builds a pool or opens a connection.
            parsed = DataSourceFactory.parsePoolProperties(properties);
            return null;
        }
    }

    private static Reference dataSourceReference() {
        // Names javax.sql.DataSource with no factory class or factory location; each test then
        // adds its attributes one at a time.
        return new Reference("javax.sql.DataSource", null, null);
    }

    @Test
    void typoedAttributeNameIsReportedWhileTheRecognizedNameIsNot() throws Exception {
        ParsingFactory factory = new ParsingFactory();
        Reference ref = dataSourceReference();
        // The recognized name next to its wrongly cased spelling.
        ref.add(new StringRefAddr("maxActive", "20"));
        // Same letters as "maxActive" in a different case, with a much larger value, so applying
        // it by mistake would show up as 500.
        ref.add(new StringRefAddr("maxactive", "500"));

        try (FactoryLogCapture logs = new FactoryLogCapture()) {
            factory.getObjectInstance(ref, new CompositeName("jdbc/TestDS"), null, null);
            logs.assertWarnedIgnoredExactlyOnce("maxactive");
            // The correctly cased name must pass silently even though a near-duplicate of it was
            // warned about.
            logs.assertNotWarnedIgnored("maxActive");
        }

        Assertions.assertNotNull(factory.parsed, "the reference attributes must reach the parser");
        // 20 rather than 500 shows the typo did not override the recognized value.
        Assertions.assertEquals(20, factory.parsed.getMaxActive(),
                "the recognized name is applied and the typo silently matched nothing");
    }

    @Test
    void everyUnrecognizedNameIsReportedExactlyOnce() throws Exception {
        ParsingFactory factory = new ParsingFactory();
        Reference ref = dataSourceReference();
        ref.add(new StringRefAddr("maxActive", "5"));
        ref.add(new StringRefAddr("maxactive", "500"));
        // The test expects maxTotal to be warned about like the misspelled names, since the
        // factory does not accept it.
        ref.add(new StringRefAddr("maxTotal", "8"));
        ref.add(new StringRefAddr("validation_query", "SELECT 1"));
        // Property names are case-sensitive, "initialSize" is the recognized one.
        ref.add(new StringRefAddr("initialsize", "3"));

        try (FactoryLogCapture logs = new FactoryLogCapture()) {
            factory.getObjectInstance(ref, new CompositeName("jdbc/TestDS"), null, null);
            /*
             * One warning per offending name.
             */
            logs.assertWarnedIgnoredExactlyOnce("maxactive");
            logs.assertWarnedIgnoredExactlyOnce("maxTotal");
            logs.assertWarnedIgnoredExactlyOnce("validation_query");
            logs.assertWarnedIgnoredExactlyOnce("initialsize");
            // Guards the other direction: maxActive, the one valid name here, must not appear
            // among the ignored names.
            logs.assertOnlyReportedAsIgnored("maxactive", "maxTotal", "validation_query", "initialsize");
        }

        Assertions.assertEquals(5, factory.parsed.getMaxActive(),
                "the one recognized name among the noise must still be applied");
    }

    @Test
    void containerManagedAddressesAreNotReportedAsUnknown() throws Exception {
        ParsingFactory factory = new ParsingFactory();
        Reference ref = dataSourceReference();
        // Attributes a naming container puts on a resource reference, next to one pool property
        // and object_name. The test expects none of them to be reported as ignored.
        ref.add(new StringRefAddr("factory", DataSourceFactory.class.getName()));
        ref.add(new StringRefAddr("singleton", "true"));
        ref.add(new StringRefAddr("scope", "Shareable"));
        ref.add(new StringRefAddr("auth", "Container"));
        ref.add(new StringRefAddr("description", "Test Datasource"));
        ref.add(new StringRefAddr("forceString", "no"));
        ref.add(new StringRefAddr("maxActive", "6"));
        ref.add(new StringRefAddr("object_name", "TestPool"));

        try (FactoryLogCapture logs = new FactoryLogCapture()) {
            factory.getObjectInstance(ref, new CompositeName("jdbc/TestDS"), null, null);
            /*
             * None of these addresses may be reported as ignored.
             */
            logs.assertOnlyReportedAsIgnored();
        }

        Assertions.assertEquals(6, factory.parsed.getMaxActive(),
                "the pool properties must still be applied next to the container addresses");
    }

    @Test
    void theRealFactoryOnAWorkingReferenceReportsOnlyTheTypo() throws Exception {
        Reference ref = dataSourceReference();
        ref.add(new StringRefAddr("factory", DataSourceFactory.class.getName()));
        ref.add(new StringRefAddr("singleton", "true"));
        ref.add(new StringRefAddr("scope", "Shareable"));
        ref.add(new StringRefAddr("auth", "Container"));
        ref.add(new StringRefAddr("description", "Test Datasource"));
        ref.add(new StringRefAddr("jmxEnabled", "false"));
        ref.add(new StringRefAddr("initialSize", "1"));
        ref.add(new StringRefAddr("minIdle", "0"));
        ref.add(new StringRefAddr("driverClassName", "org.h2.Driver"));
        // The URL comes from the base test, so the pool built below can open a real connection.
        ref.add(new StringRefAddr("url", getUrl()));
        ref.add(new StringRefAddr("username", "sa"));
        ref.add(new StringRefAddr("password", ""));
        // The only unrecognized name in this reference.
        ref.add(new StringRefAddr("maxactive", "500"));

        Object result;
        try (FactoryLogCapture logs = new FactoryLogCapture()) {
            // Unlike the other tests this uses the real factory, so the warning check also covers
            // the path that returns a working pool.
            result = new DataSourceFactory().getObjectInstance(ref, new CompositeName("jdbc/TestDS"), null, null);

            logs.assertWarnedIgnoredExactlyOnce("maxactive");
            logs.assertOnlyReportedAsIgnored("maxactive");
        }

        Assertions.assertInstanceOf(DataSource.class, result, "the factory must still return the pool");
        DataSource ds = manage((DataSource) result);
        try (Connection c = ds.getConnection();
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT 1")) {
            Assertions.assertTrue(rs.next(), "the pool must really work");
        }

        /*
         * The default of 100 proves the typo'd attribute was not applied by any route.
         */
        Assertions.assertEquals(100, ds.getPoolProperties().getMaxActive(),
                "the typo'd attribute must stay ignored, not reach the pool by any other route");
    }
}
