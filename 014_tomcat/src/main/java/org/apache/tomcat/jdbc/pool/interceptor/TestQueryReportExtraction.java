/*
 * Checks how AbstractQueryReport picks the SQL text it reports for a call, and how createStatement
 * treats a preparation whose SQL is null. The extraction tests call reportQuery, reportSlowQuery
 * and reportFailedQuery directly on a report whose hooks do nothing. The last test uses a
 * SlowQueryReport subclass that records which preparation hook ran and with what SQL. It also gets
 * a fresh queries map whose keys show which statistics were booked.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

/*
 * The SQL of a reported call has to be recognized by type: a setter such as setFetchSize(int) is not a
 * query, and a batch on a plain statement is reported as "batch".
 */
class TestQueryReportExtraction {

    /** Nothing to report - these tests only exercise the extraction. */
    private static final AbstractQueryReport REPORT = new AbstractQueryReport() {
        @Override
        protected void prepareStatement(String sql, long time) {
        }

        @Override
        protected void prepareCall(String query, long time) {
        }

        @Override
        public void closeInvoked() {
        }
    };

    @Test
    void aNonStringArgumentIsNotAQuery() {
        // With no statement SQL, the Integer 5 passed to setFetchSize is not taken as the query,
        // so the result is null; the next line shows that a statement SQL is still returned
        // unchanged.
        assertNull(REPORT.reportFailedQuery(null, new Object[] { 5 }, "setFetchSize", 0, 1, null));
        assertEquals("SELECT 1", REPORT.reportFailedQuery("SELECT 1", new Object[] { 5 }, "setFetchSize", 0, 1, null));
    }

    @Test
    void aBatchOnAPlainStatementIsNamedBatch() {
        // A null query with executeBatch yields "batch" whether the arguments are null or an empty
        // array, and this holds for all three report methods.
        assertEquals("batch", REPORT.reportFailedQuery(null, null, "executeBatch", 0, 1, null));
        assertEquals("batch", REPORT.reportQuery(null, new Object[0], "executeBatch", 0, 1));
        assertEquals("batch", REPORT.reportSlowQuery(null, null, "executeBatch", 0, 1));
    }

    @Test
    void theSQLOfTheStatementWinsOverTheMethodArgument() {
        // The statement's "CALL p()" beats the "SELECT 1" argument; on the next line the statement
        // SQL is null, so the String argument is used instead.
        assertEquals("CALL p()", REPORT.reportQuery("CALL p()", new Object[] { "SELECT 1" }, "execute", 0, 1));
        assertEquals("SELECT 1", REPORT.reportSlowQuery(null, new Object[] { "SELECT 1" }, "executeQuery", 0, 1));
    }

    /** Records which preparation hook reached the report and with which SQL. */
    private static class RecordingReport extends SlowQueryReport {

        /**
         * These flags are only ever set, never reset, so later assertions see any hook call made
         * earlier in the same test.
         */
        private boolean statementHookCalled;
        private boolean callHookCalled;
        private String calledSQL;

        @Override
        public void prepareStatement(String sql, long time) {
            // Each override records first and then calls the SlowQueryReport hook, so that hook
            // still books its statistics.
            statementHookCalled = true;
            super.prepareStatement(sql, time);
        }

        @Override
        public void prepareCall(String sql, long time) {
            callHookCalled = true;
            calledSQL = sql;
            super.prepareCall(sql, time);
        }
    }

    private static Statement delegateStatement() {
        // The delegate answers every call with null; the tests only need a Statement to wrap.
        return (Statement) Proxy.newProxyInstance(TestQueryReportExtraction.class.getClassLoader(),
                new Class<?>[] { Statement.class }, (proxy, method, a) -> null);
    }

    /** A preparation without SQL has nothing to report - yet it must still be answered with a proxy. */
    @Test
    void aPreparationWithoutSQLReachesNoHookAndBooksNoStats() throws Exception {
        RecordingReport report = new RecordingReport();
        // A fresh empty map means keySet() shows exactly what this test booked.
        report.queries = new ConcurrentHashMap<>();

        // The argument array holds a single null, which is the SQL for prepareCall(String).
        Object callable = report.createStatement(null, Connection.class.getMethod("prepareCall", String.class),
                new Object[] { null }, delegateStatement(), 0);
        assertFalse(report.callHookCalled || report.statementHookCalled,
                "a null SQL must not reach the preparation hooks");
        assertTrue(report.queries.isEmpty(), "a null SQL must not book a statistics entry, keys were "
                + report.queries.keySet());
        // The result must be a JDK proxy that implements CallableStatement, even though the
        // delegate is only a Statement.
        assertTrue(Proxy.isProxyClass(callable.getClass()) && callable instanceof CallableStatement,
                "the callable statement proxy must still be created for a null SQL");

        Object prepared = report.createStatement(null, Connection.class.getMethod("prepareStatement", String.class),
                new Object[] { null }, delegateStatement(), 0);
        assertFalse(report.statementHookCalled || report.callHookCalled,
                "a null SQL must not reach the preparation hooks");
        assertTrue(report.queries.isEmpty(), "a null SQL must not book a statistics entry, keys were "
                + report.queries.keySet());
        assertTrue(Proxy.isProxyClass(prepared.getClass()) && prepared instanceof PreparedStatement,
                "the prepared statement proxy must still be created for a null SQL");

        // Another overload with SQL still reaches the hook and is booked.
        report.createStatement(null,
                Connection.class.getMethod("prepareCall", String.class, int.class, int.class),
                new Object[] { "CALL p()", 1, 2 }, delegateStatement(), 0);
        assertEquals("CALL p()", report.calledSQL, "the SQL of the prepareCall overload must still reach the hook");
        Set<String> keys = new HashSet<>();
        keys.add("CALL p()");
        // There is exactly one key, so neither null preparation left an entry behind.
        assertEquals(keys, report.queries.keySet(), "the SQL of the prepareCall overload must still be booked");
    }

}
