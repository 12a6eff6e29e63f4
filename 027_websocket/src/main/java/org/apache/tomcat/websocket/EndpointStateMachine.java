/*
 * Serialises use of one remote endpoint by tracking what kind of message is being sent. Each start
 * method moves OPEN, or the matching PARTIAL_READY state for partial messages, into a writing
 * state. complete(false) parks a partial message in its READY state between fragments, and
 * complete(true) returns any writing state to OPEN and wakes one waiting sender. A start attempted
 * while a full text or binary message is in progress blocks on this object's monitor; other
 * out-of-order calls throw IllegalStateException. State reads and writes inside the class happen
 * under synchronized(this).
 */
package org.apache.tomcat.websocket;

import java.io.IOException;

import jeus.io.log.DebugTrace;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

import org.apache.tomcat.websocket.logger.WebSocketLoggers;
import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketRemoteEndpoint;

class EndpointStateMachine {

    private static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket");
    /**
     * When this system property is true, the machine records the thread behind each state change,
     * and that record is logged when a transition is rejected.
     */
    private static final boolean traceRemoteEndpointUsageOfThreads = Boolean.getBoolean("jeus.websocket.traceRemoteEndpointUsageOfThreads");
    private final long blockingSendTimeout;
    /**
     * Guarded by this object's monitor.
     */
    private State currentState = State.OPEN;
    private String sessionId;
    /**
     * Null once the state returns to OPEN through checkAndSetState.
     */
    private DebugTrace currentThreadInfo;

    /**
     * Creates a new state machine to manage the communication with a single
     * WebSocket client.
     *
     * @param blockingSendTimeout The time, in ms, that the client is allowed to
     *                            block before an exception is thrown. If set to -1 then the client
     *                            is allowed to block indefinitely.
     */
    EndpointStateMachine(long blockingSendTimeout) {
        this.blockingSendTimeout = blockingSendTimeout;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void streamStart() throws IOException {
        // Only OPEN is accepted. complete(false) leaves STREAM_WRITING unchanged, so only
        // complete(true) frees the endpoint.
        checkAndSetState(false, State.STREAM_WRITING, State.OPEN);
    }

    public void writerStart() throws IOException {
        checkAndSetState(false, State.WRITER_WRITING, State.OPEN);
    }

    public void binaryPartialStart() throws IOException {
        // Accepting BINARY_PARTIAL_READY lets the next fragment of the same message start after
        // complete(false).
        checkAndSetState(false, State.BINARY_PARTIAL_WRITING, State.OPEN, State.BINARY_PARTIAL_READY);
    }

    public void binaryFullStart() throws IOException {
        checkAndSetState(false, State.BINARY_FULL_WRITING, State.OPEN);
    }

    public void textPartialStart() throws IOException {
        checkAndSetState(false, State.TEXT_PARTIAL_WRITING, State.OPEN, State.TEXT_PARTIAL_READY);
    }

    public void textFullStart() throws IOException {
        checkAndSetState(false, State.TEXT_FULL_WRITING, State.OPEN);
    }

    public void batchStart() throws IOException {
        checkAndSetState(false, State.BATCH_PROGRESSING, State.OPEN);
    }

    public void complete(boolean continuationDone) throws IOException {
        if (continuationDone) {
            // Passing atEnd=true makes the transition notify a sender blocked in checkAndSetState.
            checkAndSetState(true, State.OPEN, State.TEXT_PARTIAL_WRITING, State.TEXT_FULL_WRITING, State.BINARY_PARTIAL_WRITING, State.BINARY_FULL_WRITING,
                    State.STREAM_WRITING, State.WRITER_WRITING, State.BATCH_PROGRESSING);
        } else {
            synchronized (this) {
                // Example: a text fragment sent with last=false moves TEXT_PARTIAL_WRITING to
                // TEXT_PARTIAL_READY, so textPartialStart is accepted next. Calling this from a
                // full-message or batch state throws IllegalStateException.
                switch (currentState) {
                    case TEXT_PARTIAL_WRITING: {
                        currentState = State.TEXT_PARTIAL_READY;
                        break;
                    }
                    case BINARY_PARTIAL_WRITING: {
                        currentState = State.BINARY_PARTIAL_READY;
                        break;
                    }
                    case STREAM_WRITING:
                    case WRITER_WRITING: {
                        // NO-OP
                        break;
                    }
                    default: {
                        throw new IllegalStateException();
                    }
                }
                if (traceRemoteEndpointUsageOfThreads) {
                    currentThreadInfo = new DebugTrace(Thread.currentThread().getName());
                }
            }
        }
    }

    private boolean checkIfFullWritingState(State state) {
        return (state == State.TEXT_FULL_WRITING || state == State.BINARY_FULL_WRITING);
    }

    /**
     * The first matching entry in validStartStates wins. If none matches, the call either waits
     * for a full message to finish or throws IllegalStateException.
     */
    private void checkAndSetState(boolean atEnd, State newState, State... validStartStates) throws IOException {

        // Use for coordination since different threads are used to access
        // this method
        synchronized (this) {
            // Local snapshot of the state. After waiting, the code rereads the field because this
            // copy is stale.
            State currentState = this.currentState;
            // Check current state is valid
            for (State validState : validStartStates) {
                if (currentState == validState) {
                    this.currentState = newState;
                    if (atEnd) {
                        // Wake up a sender waiting for the endpoint to become free
                        notify();
                    }
                    if (traceRemoteEndpointUsageOfThreads) {
                        if (newState == State.OPEN) {
                            currentThreadInfo = null;
                        } else {
                            currentThreadInfo = new DebugTrace(Thread.currentThread().getName());
                        }
                    }
                    return;
                }
            }
            // The current state is not valid; while a full message is being
            // written, block until it completes or an exception is thrown.
            if (checkIfFullWritingState(currentState)) {
                if (atEnd) {
                    notify();
                } else {
                    try {
                        // A timeout of 0 or less, such as -1, waits with no limit. A timeout of
                        // 3000 waits at most 3 s.
                        if (blockingSendTimeout > 0) {
                            wait(blockingSendTimeout);
                        } else {
                            wait();
                        }
                        // Only OPEN counts as free. If the wait ends while another message still
                        // owns the endpoint, for example after the timeout, the send fails with
                        // IOException.
                        if (this.currentState != State.OPEN) {
                            throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0025,
                                    new Object[]{sessionId}));
                        }
                    } catch (InterruptedException e) {
                        throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0026,
                                new Object[]{sessionId}), e);
                    }
                    // State should now be one of the valid start states
                    this.currentState = newState;
                    if (traceRemoteEndpointUsageOfThreads)
                        currentThreadInfo = new DebugTrace(Thread.currentThread().getName());
                }
                return;
            }
        }
        // Reached when the state is neither a valid start state nor a full-writing state, for
        // example textFullStart while BINARY_PARTIAL_READY.
        if (traceRemoteEndpointUsageOfThreads && currentThreadInfo != null && logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0024_LEVEL))
            logger.log(JeusMessage_WebSocketRemoteEndpoint._0024_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0024, this.currentState, sessionId, currentThreadInfo);
        throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0024,
                new Object[]{this.currentState, sessionId}));
    }

    /**
     * Synchronized so the caller sees the latest transition made by another thread.
     */
    State getState() {
        synchronized (this) {
            return currentState;
        }
    }

    enum State {
        OPEN,
        STREAM_WRITING,
        WRITER_WRITING,
        BINARY_PARTIAL_WRITING,
        BINARY_PARTIAL_READY,
        BINARY_FULL_WRITING,
        TEXT_PARTIAL_WRITING,
        TEXT_PARTIAL_READY,
        TEXT_FULL_WRITING,
        BATCH_PROGRESSING
    }
}
