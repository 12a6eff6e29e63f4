/*
 * Checks that DataSourceFactory's property parser logs a warning of the form "<property> is not a
 * valid setting, it will have no effect." for certain properties, and still stores their parsed
 * values. FactoryLogCapture attaches a java.util.logging handler to the factory's logger and
 * raises the logger to ALL. Before any test relies on the handler, it proves that a canary message
 * sent through juli reaches it. Tests call parsePoolProperties directly, or reach it through
 * getObjectInstance with a JNDI Reference by way of ParsingFactory. Each capture is opened in
 * try-with-resources, so the handler is removed and the level restored even when an assertion
 * fails.
 */
package org.apache.tomcat.jdbc.naming;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Properties that are parsed but have no effect must be reported with a warning, while their
 * parsed values stay as they were.
 */
class TestDataSourceFactoryNoOpPropertyWarnings {

    /**
     * Builds the exact message text that assertWarnedNoEffect compares with equals, so a change of
     * wording in the factory must be mirrored here. For example, "numTestsPerEvictionRun" gives
     * "numTestsPerEvictionRun is not a valid setting, it will have no effect.".
     */
    private static String noEffectWarning(final String property) {
        return property + " is not a valid setting, it will have no effect.";
    }

    /**
     * Routes {@code DataSourceFactory}'s log output somewhere an assertion can see it.
     *
     * <p>The canary makes a capture that cannot see the factory's output fail at construction,
     * rather than as a false "nothing reported" later.</p>
     */
    private static final class FactoryLogCapture implements AutoCloseable {

        private static final String CANARY = "datasourcefactory-handler-wiring-canary";

        /**
         * The canary check in the constructor confirms that juli's log for DataSourceFactory
         * reaches this java.util.logging logger of the same name.
         */
        private final Logger logger = Logger.getLogger(DataSourceFactory.class.getName());
        /**
         * Read before the constructor calls setLevel(ALL). It is null when the logger inherits its
         * level, and close puts that value back so later tests see the prior configuration.
         */
        private final Level originalLevel = logger.getLevel();

        private final List<LogRecord> records = Collections.synchronizedList(new ArrayList<>());
        /**
         * A Handler's default level is ALL and it has no filter, so every record that passes the
         * logger's level ends up in records.
         */
        private final Handler handler = new Handler() {
            @Override
            public void publish(final LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
                // Nothing is buffered.
            }

            @Override
            public void close() {
                // Nothing is held open.
            }
        };

        /**
         * The handler is added and the level raised before the canary is logged, otherwise the
         * canary could be filtered out or missed.
         */
        FactoryLogCapture() {
            logger.addHandler(handler);
            logger.setLevel(Level.ALL);
            // If this is not visible, every assertion made through this capture would be vacuous.
            LogFactory.getLog(DataSourceFactory.class).warn(CANARY);
            // Closing before throwing keeps the handler and the ALL level from leaking into later
            // tests, because try-with-resources never calls close on a constructor that threw.
            if (records.stream().noneMatch(r -> CANARY.equals(r.getMessage()))) {
                close();
                throw new AssertionError("the test handler must observe what the factory logs");
            }
        }

        /** Asserts that a warning saying {@code property} has no effect was reported. */
        void assertWarnedNoEffect(final String property) {
            final String expected = noEffectWarning(property);
            // Only records at exactly WARNING count, and the raw message is compared without
            // formatting, so a SEVERE record with the same text would not satisfy this check.
            final boolean seen = records.stream().anyMatch(r -> r.getLevel().intValue() == Level.WARNING.intValue()
                    && expected.equals(r.getMessage()));
            Assertions.assertTrue(seen, "expected the warning \"" + expected + "\", captured: " + records);
        }

        /**
         * Asserts that no warning of this kind has been reported, for <em>any</em> property.
         */
        void assertNothingReportedAsHavingNoEffect() {
            // The copy is taken under the list's own lock, so a concurrent publish cannot break
            // the iteration below.
            final LogRecord[] snapshot;
            synchronized (records) {
                snapshot = records.toArray(new LogRecord[0]);
            }
            for (final LogRecord record : snapshot) {
                // Unlike assertWarnedNoEffect, this accepts any level at or above WARNING and any
                // property name, matching on the message suffix alone. Records with a null message
                // are skipped.
                Assertions.assertFalse(record.getLevel().intValue() >= Level.WARNING.intValue() && record.getMessage() != null
                        && record.getMessage().endsWith(" is not a valid setting, it will have no effect."),
                        "no no-op property was configured, so nothing may be reported as having no effect: "
                                + record.getMessage());
            }
        }

        @Override
        public void close() {
            // Called both by try-with-resources and by the constructor's canary-failure path. In
            // the failure path the handler is detached before the level is reset.
            logger.removeHandler(handler);
            logger.setLevel(originalLevel);
        }
    }

    /**
     * A factory that only records the result of the static parser and creates no data source.
     */
    private static final class ParsingFactory extends DataSourceFactory {

        /**
         * Stays null unless the four-argument createDataSource runs, which is how the JNDI test
         * proves that the reference attributes reached the parser.
         */
        private PoolConfiguration parsed;

        @Override
        protected javax.sql.DataSource createDataSource(final Properties properties, final Context context, final boolean xa,
                final Object dataSourceObject) {
            // Parses the same Properties that the factory assembled from the Reference. Returning
            // null means no pool or database connection is ever made.
            parsed = DataSourceFactory.parsePoolProperties(properties);
            return null;
        }
    }

    @Test
    void accessToUnderlyingConnectionAllowedIsWarnedThatItHasNoEffect() {
        final Properties properties = new Properties();
        // The value supplied is "false", but the test later expects the getter to return true,
        // showing that the setting is ignored.
        properties.setProperty("accessToUnderlyingConnectionAllowed", "false");

        final PoolConfiguration parsed;
        try (FactoryLogCapture logs = new FactoryLogCapture()) {
            // The parse must happen inside the capture so its warning is recorded. The result is
            // kept for the assertion made after the capture closes.
            parsed = DataSourceFactory.parsePoolProperties(properties);
            logs.assertWarnedNoEffect("accessToUnderlyingConnectionAllowed");
        }

        // The reporting changes nothing about behaviour: the hard-wired answer is untouched.
        Assertions.assertTrue(parsed.isAccessToUnderlyingConnectionAllowed(), "the hard-wired answer must not change, only get reported");
    }

    @Test
    void numTestsPerEvictionRunIsWarnedThatItHasNoEffect() {
        final Properties properties = new Properties();
        properties.setProperty("numTestsPerEvictionRun", "3");

        final PoolConfiguration parsed;
        try (FactoryLogCapture logs = new FactoryLogCapture()) {
            parsed = DataSourceFactory.parsePoolProperties(properties);
            logs.assertWarnedNoEffect("numTestsPerEvictionRun");
        }

        // The warning does not drop the value: the 3 supplied is still what the getter returns.
        Assertions.assertEquals(3, parsed.getNumTestsPerEvictionRun());
    }

    @Test
    void bothNoOpPropertiesAreWarnedWhenTheyArriveThroughTheJndiReference() throws Exception {
        final ParsingFactory factory = new ParsingFactory();
        final Reference ref = new Reference("javax.sql.DataSource", null, null);
        ref.add(new StringRefAddr("accessToUnderlyingConnectionAllowed", "false"));
        ref.add(new StringRefAddr("numTestsPerEvictionRun", "5"));

        try (FactoryLogCapture logs = new FactoryLogCapture()) {
            // Null context and environment are enough here because ParsingFactory never builds a
            // pool. A single parse has to yield both warnings.
            factory.getObjectInstance(ref, new CompositeName("jdbc/TestDS"), null, null);
            logs.assertWarnedNoEffect("accessToUnderlyingConnectionAllowed");
            logs.assertWarnedNoEffect("numTestsPerEvictionRun");
        }

        Assertions.assertNotNull(factory.parsed, "the reference attributes must reach the parser");
        Assertions.assertEquals(5, factory.parsed.getNumTestsPerEvictionRun(), "the configured value must still be applied, as before");
        Assertions.assertTrue(factory.parsed.isAccessToUnderlyingConnectionAllowed(), "the discarded value must not start having an effect either");
    }

    @Test
    void anUnparseableNumTestsPerEvictionRunIsWarnedBeforeTheParseFails() {
        final Properties properties = new Properties();
        properties.setProperty("numTestsPerEvictionRun", "not-a-number");

        try (FactoryLogCapture logs = new FactoryLogCapture()) {
            // "not-a-number" makes the integer parse throw. The warning checked next is only
            // present if the factory logs it before attempting that parse.
            Assertions.assertThrows(NumberFormatException.class, () -> DataSourceFactory.parsePoolProperties(properties),
                    "a value that cannot be parsed must still fail the parse, as it did before");
            // The warning is still reported even though the parse fails.
            logs.assertWarnedNoEffect("numTestsPerEvictionRun");
        }
    }

    @Test
    void theEstablishedNoOpWarningsAreUnchanged() {
        final Properties properties = new Properties();
        // Both of these properties must keep producing the same no-effect message format.
        properties.setProperty("poolPreparedStatements", "true");
        properties.setProperty("maxOpenPreparedStatements", "10");

        try (FactoryLogCapture logs = new FactoryLogCapture()) {
            DataSourceFactory.parsePoolProperties(properties);
            logs.assertWarnedNoEffect("poolPreparedStatements");
            logs.assertWarnedNoEffect("maxOpenPreparedStatements");
        }
    }

    @Test
    void propertiesThatDoSomethingAreNotReportedAsNoOps() {
        final Properties properties = new Properties();
        // Properties that work may not be presented as a configuration that "will have no effect".
        properties.setProperty("maxActive", "7");
        // This url is only parsed, never opened, since parsePoolProperties creates no connection.
        properties.setProperty("url", "jdbc:h2:mem:no-op-warning-check");

        try (FactoryLogCapture logs = new FactoryLogCapture()) {
            final PoolConfiguration parsed = DataSourceFactory.parsePoolProperties(properties);
            // Scans every captured record at WARNING or above, not only records about maxActive or
            // url.
            logs.assertNothingReportedAsHavingNoEffect();
            Assertions.assertEquals(7, parsed.getMaxActive());
            Assertions.assertEquals("jdbc:h2:mem:no-op-warning-check", parsed.getUrl());
        }
    }
}
