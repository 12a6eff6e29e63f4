/*
 * Runs ordinary JDBC work through connections borrowed from the pool's DataSource and checks the
 * results match what a plain driver connection would give. Each test builds its own data source
 * and table, works inside one borrow, and often checks the final row count with adminRowCount
 * after the borrow is closed. The tests cover DDL and DML round trips, generated keys, statement
 * and prepared batches, and update counts. They also cover result set metadata, setMaxRows,
 * recovery after a failed query, a callable escape, and two statements sharing one borrow.
 */
package org.apache.tomcat.jdbc.pool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.junit.jupiter.api.Test;

/**
 * Beyond the wrapper mechanics, a pooled connection has to behave like a
 * plain JDBC connection: queries must return the right data, updates the
 * right counts, generated keys and batches their values.
 */
class TestStatementExecution extends JdbcPoolBaseTest {

    /**
     * One row is inserted and read back through the same Statement, under the connection's default
     * auto-commit.
     */
    @Test
    void ddlDmlSelectRoundTrip() throws Exception {
        DataSource ds = newDataSource();
        String t = uniqueTable();
        try (Connection c = ds.getConnection();
                Statement st = c.createStatement()) {
            st.execute("CREATE TABLE " + t + " (id INT PRIMARY KEY, name VARCHAR(32))");
            // executeUpdate reports the number of rows inserted, so a single VALUES tuple must
            // give 1.
            assertEquals(1, st.executeUpdate("INSERT INTO " + t + " VALUES (1, 'hello')"));
            try (ResultSet rs = st.executeQuery("SELECT id, name FROM " + t + " WHERE id = 1")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt("id"));
                assertEquals("hello", rs.getString("name"));
                // A second next() returning false proves the WHERE clause matched only the row
                // just inserted.
                assertFalse(rs.next(), "exactly one row");
            }
        }
        // No commit is issued and the connection is already closed here, so the row can only be
        // present if auto-commit persisted it.
        assertEquals(1, adminRowCount(t), "auto-commit DML must be committed");
    }

    /**
     * One PreparedStatement runs twice with a new parameter, and the generated key of each run is
     * read and closed before the next run.
     */
    @Test
    void preparedStatementWithParametersAndGeneratedKeys() throws Exception {
        DataSource ds = newDataSource();
        String t = uniqueTable();
        try (Connection c = ds.getConnection()) {
            try (Statement st = c.createStatement()) {
                st.execute("CREATE TABLE " + t
                        + " (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(32))");
            }
            // Without RETURN_GENERATED_KEYS the driver need not expose keys, and getGeneratedKeys
            // could come back empty.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO " + t + " (name) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, "first");
                assertEquals(1, ps.executeUpdate());
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    assertTrue(keys.next());
                    // The AUTO_INCREMENT column of a new table starts at 1, so the first insert
                    // yields key 1 and the second yields key 2.
                    assertEquals(1, keys.getInt(1));
                }
                // Rebinding parameter 1 replaces "first" in the same prepared statement, so the
                // second execution inserts "second".
                ps.setString(1, "second");
                assertEquals(1, ps.executeUpdate());
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    assertTrue(keys.next());
                    assertEquals(2, keys.getInt(1));
                }
            }
            // Reading id 2 ties the second generated key to the row that actually holds "second".
            try (Statement st = c.createStatement();
                    ResultSet rs = st.executeQuery("SELECT name FROM " + t + " WHERE id = 2")) {
                assertTrue(rs.next());
                assertEquals("second", rs.getString(1));
            }
        }
        assertEquals(2, adminRowCount(t));
    }

    @Test
    void batchExecution() throws Exception {
        DataSource ds = newDataSource();
        String t = uniqueTable();
        try (Connection c = ds.getConnection();
                Statement st = c.createStatement()) {
            st.execute("CREATE TABLE " + t + " (v INT)");

            st.addBatch("INSERT INTO " + t + " VALUES (1)");
            st.addBatch("INSERT INTO " + t + " VALUES (2)");
            st.addBatch("INSERT INTO " + t + " VALUES (3)");
            // executeBatch returns one update count per queued SQL string, in the order they were
            // added, and each single-row insert counts 1.
            assertArrayEquals(new int[] { 1, 1, 1 }, st.executeBatch());

            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + t + " VALUES (?)")) {
                // The loop queues i = 4, 5 and 6 as three parameter sets, so the two batches
                // together give 3 + 3 = 6 rows.
                for (int i = 4; i <= 6; i++) {
                    ps.setInt(1, i);
                    ps.addBatch();
                }
                // The counts array has one entry per addBatch call, which is why its length must
                // be 3.
                int[] counts = ps.executeBatch();
                assertEquals(3, counts.length);
                for (int count : counts) {
                    assertEquals(1, count);
                }
            }
        }
        assertEquals(6, adminRowCount(t));
    }

    @Test
    void updateCountsReflectAffectedRows() throws Exception {
        DataSource ds = newDataSource();
        String t = uniqueTable();
        try (Connection c = ds.getConnection();
                Statement st = c.createStatement()) {
            st.execute("CREATE TABLE " + t + " (v INT)");
            st.execute("INSERT INTO " + t + " VALUES (1),(2),(3)");

            // All three rows match, and 1, 2, 3 become 11, 12, 13, so MIN is 11 and MAX is 13.
            assertEquals(3, st.executeUpdate("UPDATE " + t + " SET v = v + 10"));
            try (ResultSet rs = st.executeQuery("SELECT MIN(v), MAX(v) FROM " + t)) {
                assertTrue(rs.next());
                assertEquals(11, rs.getInt(1));
                assertEquals(13, rs.getInt(2));
            }
            // Only 11 and 12 are below 13, so two rows are deleted and just 13 is left, giving a
            // count of 1.
            assertEquals(2, st.executeUpdate("DELETE FROM " + t + " WHERE v < 13"));
            assertEquals(1, adminRowCount(t));
        }
    }

    @Test
    void resultSetMetadataAndNavigation() throws Exception {
        DataSource ds = newDataSource();
        String t = uniqueTable();
        try (Connection c = ds.getConnection();
                Statement st = c.createStatement()) {
            st.execute("CREATE TABLE " + t + " (id INT, label VARCHAR(10))");
            // SYSTEM_RANGE(1, 10) yields X from 1 to 10, so the rows are (1, 'row1') through (10,
            // 'row10').
            st.execute("INSERT INTO " + t + " SELECT X, 'row' || X FROM SYSTEM_RANGE(1, 10)");

            try (ResultSet rs = st.executeQuery("SELECT id, label FROM " + t + " ORDER BY id")) {
                ResultSetMetaData md = rs.getMetaData();
                assertEquals(2, md.getColumnCount());
                // findColumn resolves the upper-case label against the lower-case select list
                // because JDBC column labels match without regard to case, and the index it
                // returns is 1-based.
                assertTrue(rs.findColumn("LABEL") >= 1);

                int sum = 0;
                int rows = 0;
                while (rs.next()) {
                    sum += rs.getInt("id");
                    assertEquals("row" + rs.getInt("id"), rs.getString("label"));
                    rows++;
                }
                assertEquals(10, rows);
                // The ids 1 through 10 add up to 55, which confirms that every row was read
                // exactly once.
                assertEquals(55, sum);
            }
        }
    }

    @Test
    void setMaxRowsLimitsResultSets() throws Exception {
        DataSource ds = newDataSource();
        String t = uniqueTable();
        try (Connection c = ds.getConnection();
                Statement st = c.createStatement()) {
            st.execute("CREATE TABLE " + t + " (v INT)");
            st.execute("INSERT INTO " + t + " SELECT X FROM SYSTEM_RANGE(1, 10)");

            // setMaxRows caps every result set this statement produces, so only 4 of the 10
            // inserted rows come back.
            st.setMaxRows(4);
            try (ResultSet rs = st.executeQuery("SELECT v FROM " + t)) {
                int rows = 0;
                while (rs.next()) {
                    rows++;
                }
                assertEquals(4, rows);
            }
        }
    }

    @Test
    void failedStatementLeavesConnectionUsable() throws Exception {
        // A SQLException from the server must not poison the pooled
        // connection: the same borrow has to keep working
        DataSource ds = newDataSource();
        String t = uniqueTable();
        try (Connection c = ds.getConnection()) {
            try (Statement st = c.createStatement()) {
                st.execute("CREATE TABLE " + t + " (v INT)");
            }
            // The failing query runs on its own statement inside assertThrows, so the exception is
            // contained and the statement is still closed.
            try (Statement bad = c.createStatement()) {
                assertThrows(SQLException.class,
                        () -> bad.executeQuery("SELECT no_such_column FROM " + t));
            }
            // isValid waits at most 2 seconds for the driver to confirm the session still answers
            // after the error.
            assertTrue(c.isValid(2));
            try (Statement st = c.createStatement();
                    ResultSet rs = st.executeQuery("SELECT 1")) {
                assertTrue(rs.next());
            }
            try (Statement st = c.createStatement()) {
                assertEquals(1, st.executeUpdate("INSERT INTO " + t + " VALUES (1)"));
            }
        }
        // The insert made after the failure counts, so the error did not leave a transaction open
        // or roll back the later work.
        assertEquals(1, adminRowCount(t));
    }

    /**
     * The {call ...} escape is passed through prepareCall, and ROUND(2.5, 0) rounds half up to
     * 3.0, compared with a small tolerance because the value is a double.
     */
    @Test
    void callableStatementInvocation() throws Exception {
        DataSource ds = newDataSource();
        try (Connection c = ds.getConnection();
                CallableStatement cs = c.prepareCall("{call ROUND(2.5, 0)}");
                ResultSet rs = cs.executeQuery()) {
            assertTrue(rs.next());
            assertEquals(3.0, rs.getDouble(1), 0.0001);
        }
    }

    @Test
    void multipleStatementsPerBorrowAreIndependent() throws Exception {
        DataSource ds = newDataSource();
        String t = uniqueTable();
        try (Connection c = ds.getConnection()) {
            // These statements are not in try-with-resources so that one can be closed mid-borrow
            // while two stays open; the finally block closes both, and calling close on an already
            // closed statement is a no-op under JDBC.
            Statement one = c.createStatement();
            Statement two = c.createStatement();
            try {
                one.execute("CREATE TABLE " + t + " (v INT)");
                two.execute("INSERT INTO " + t + " VALUES (1)");
                // closing one statement must not affect the other
                one.close();
                // The count comes from two after one was closed, so closing a sibling statement
                // did not close or reset it.
                try (ResultSet rs = two.executeQuery("SELECT COUNT(*) FROM " + t)) {
                    assertTrue(rs.next());
                    assertEquals(1, rs.getInt(1));
                }
            } finally {
                one.close();
                two.close();
            }
        }
        assertEquals(1, adminRowCount(t));
    }
}
