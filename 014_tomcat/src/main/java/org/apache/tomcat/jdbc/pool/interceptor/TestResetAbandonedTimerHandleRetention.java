/*
 * Checks that the handles ResetAbandonedTimer builds drop their reference to the layer beneath
 * them once closed, keep refusing use afterwards, and still count a refused call as activity. Each
 * test builds a pool with only that interceptor, borrows a connection, and uses proxiedObject to
 * peel the pool's facade off the application's object and reach the interceptor's handle. fieldOf
 * and handlerField then read private fields of that handle's invocation handler, or of the
 * interceptor, so the field names "statement" and "pcon" must match the interceptor's code
 * exactly.
 */
package org.apache.tomcat.jdbc.pool.interceptor;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.tomcat.jdbc.JdbcPoolBaseTest;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PooledConnection;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The handles {@link ResetAbandonedTimer} creates each hold the layer beneath them in a field of their own. These
 * scenarios require a closed handle to release that layer, to keep refusing use afterwards, and to keep resetting
 * the abandoned timer even for refused calls.
 */
class TestResetAbandonedTimerHandleRetention extends JdbcPoolBaseTest {

    /**
     * Abandoned removal is not switched on here, so these scenarios only observe the handles and
     * the timestamp, never a connection being torn down.
     */
    private DataSource timerPool() throws SQLException {
        DataSource ds = newDataSource();
        ds.getPoolProperties().setJdbcInterceptors("org.apache.tomcat.jdbc.pool.interceptor.ResetAbandonedTimer");
        ds.createPool();
        return ds;
    }


    /**
     * getDeclaredField searches only the exact runtime class, so a field declared in a superclass
     * of the handler throws NoSuchFieldException.
     */
    private static Object fieldOf(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }


    /**
     * The handle must be a JDK proxy; Proxy.getInvocationHandler throws IllegalArgumentException
     * for any other object.
     */
    private static Object handlerField(Object handle, String name) throws ReflectiveOperationException {
        return fieldOf(Proxy.getInvocationHandler(handle), name);
    }


    @Test
    void aClosedStatementHandleReleasesTheLayerBeneathIt() throws Exception {
        DataSource ds = timerPool();
        try (Connection con = ds.getConnection()) {
            Statement st = con.createStatement();
            Object timerHandle = proxiedObject(st);
            // The match is on a substring of the handler's class name, so renaming the
            // interceptor's inner handler class fails this precondition.
            Assertions.assertTrue(Proxy.getInvocationHandler(timerHandle).getClass().getName().contains("TimerStatementProxy"),
                    "precondition: beneath the facade sits this interceptor's handle, found " +
                    Proxy.getInvocationHandler(timerHandle).getClass().getName());
            Assertions.assertNotNull(proxiedObject(timerHandle), "the open handle must hold the query-report layer beneath it");
            // Closing through the facade must reach the interceptor's handle; the next assertion
            // shows the handle nulls its delegate as part of that close.
            st.close();
            Assertions.assertNull(proxiedObject(timerHandle), "a closed handle must release the layer beneath it");
            Statement timerStatement = (Statement) timerHandle;
            Assertions.assertTrue(timerStatement.isClosed(), "the released handle must report itself closed");
            // Closing a closed handle again must not fail.
            timerStatement.close();
            timerStatement.close();
            // The released handle must refuse execution itself, with its own message.
            SQLException thrown = Assertions.assertThrows(SQLException.class,
                    () -> timerStatement.executeQuery("SELECT 1"),
                    "a released handle must refuse to execute");
            // The message is compared exactly, so it proves the handle refused the call itself
            // instead of passing it to a driver statement.
            Assertions.assertEquals("Statement closed.", thrown.getMessage(),
                    "the refusal must say what happened");
            Assertions.assertTrue(st.isClosed(), "the application's handle reports itself closed");
            // The facade also accepts a repeated close, and its refusal afterwards is checked only
            // for the exception type, not the message.
            st.close();
            Assertions.assertThrows(SQLException.class, () -> st.executeQuery("SELECT 1"),
                    "the application's handle still refuses after close");
        }
    }


    @Test
    void aClosedResultSetHandleReleasesTheCursorAndTheStatement() throws Exception {
        DataSource ds = timerPool();
        try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT X FROM SYSTEM_RANGE(1,3)");
            Object timerHandle = proxiedObject(rs);
            Assertions.assertTrue(Proxy.getInvocationHandler(timerHandle).getClass().getName().contains("TimerResultSetProxy"),
                    "precondition: beneath the facade sits this interceptor's handle, found " +
                    Proxy.getInvocationHandler(timerHandle).getClass().getName());
            Assertions.assertNotNull(proxiedObject(timerHandle), "the open handle must hold the driver cursor");
            // Before close the result set handle holds both the driver cursor and a statement
            // layer in its "statement" field.
            Assertions.assertNotNull(handlerField(timerHandle, "statement"), "the open handle must hold the statement layer");
            rs.close();
            Assertions.assertNull(proxiedObject(timerHandle), "a closed result set handle must release the driver cursor");
            // Both references must be gone after close, so a handle kept past close pins neither
            // the cursor nor the statement.
            Assertions.assertNull(handlerField(timerHandle, "statement"), "a closed result set handle must release the statement layer");
            // Closed-ness still reads true through the application's handle.
            Assertions.assertTrue(rs.isClosed(), "the application's result set handle reports itself closed");
            rs.close();
            // A read through the closed handle must keep refusing.
            Assertions.assertThrows(SQLException.class, rs::next,
                    "the application's result set handle still refuses reads after close");
        }
    }


    @Test
    void aReadRefusedByAReleasedHandleIsStillActivity() throws Exception {
        DataSource ds = timerPool();
        try (Connection con = ds.getConnection()) {
            ResetAbandonedTimer timer = interceptorOf(con, ResetAbandonedTimer.class);
            Assertions.assertNotNull(timer, "precondition: the interceptor is in the chain");
            try (Statement st = con.createStatement()) {
                ResultSet rs = st.executeQuery("SELECT X FROM SYSTEM_RANGE(1,3)");
                // A handle kept past its own close: the read through it is refused, yet must still reset the
                // abandoned timer.
                ResultSet timerHandle = (ResultSet) proxiedObject(rs);
                rs.close();
                // Setting the last-activity stamp to 1 ms means any reset to the current time
                // leaves it far above 1, which the check after the refused read relies on.
                PooledConnection pcon = (PooledConnection) fieldOf(timer, "pcon");
                pcon.setTimestamp(1);
                // The read goes straight to the interceptor's handle, bypassing the facade, so the
                // refusal and the timer reset both come from that handle.
                SQLException thrown = Assertions.assertThrows(SQLException.class, timerHandle::next,
                        "the released handle must refuse the read itself");
                Assertions.assertEquals("ResultSet closed.", thrown.getMessage(),
                        "the refusal must be the closed contract, not a driver error");
                Assertions.assertTrue(pcon.getTimestamp() > 1,
                        "the refused read must still have reset the abandoned timer");
            }
        }
    }

}
