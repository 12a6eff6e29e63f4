/*
 * Builds WebSocket frames for a remote endpoint and sends them. Text is encoded as UTF-8 by
 * makeStringToByteBuffer, makeHeader writes the frame header (with a fresh mask when isMasked says
 * so), and sendFrame joins header and payload into one direct buffer. With batching on, frames
 * collect in batchingFrameList until getBatchingBufferSize is reached or flushBatch runs;
 * otherwise sendFrameFinal passes them to the subclass's writeByNIOStreamHandler and, for sync
 * sends, waits up to the blocking timeout. Sync senders wrap each send in EndpointStateMachine
 * start and complete calls, and the shared isFirst field tracks whether the next data frame begins
 * a message. Objects go through encoders registered by setEncoders; stream encoders write through
 * the nested Writer and OutputStream, which send one fragment per 8192-unit buffer.
 */
package org.apache.tomcat.websocket;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.websocket.DeploymentException;
import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;
import javax.websocket.RemoteEndpoint;
import javax.websocket.SendHandler;

import jeus.io.buffer.Buffer;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

import org.apache.tomcat.websocket.logger.WebSocketLoggers;
import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketRemoteEndpoint;

/**
 * This is the root of the implementation of the RemoteEndpoint interfaces.
 */
public abstract class WebSocketRemoteEndpointImplBase implements RemoteEndpoint{

    protected static final JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.remote");

    /**
     * Future that is already done, returned when a frame was only queued for batching: get returns
     * null at once and cancel always reports false.
     */
    protected static final Future<Void> FINISHED_FUTURE = new Future<Void>() {

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Void get() throws InterruptedException, ExecutionException {
            return null;
        }

        @Override
        public Void get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException,
                TimeoutException {
            return null;
        }
    };

	/**
	 * Milliseconds a sync send may wait, taken from a system property with a default of 10000;
	 * getBlockingSendTimeout returns it unless a subclass overrides that method.
	 */
	private static final long DEFAULT_BLOCKING_SEND_TIMEOUT = Long.getLong("jeus.websocket.client.blockingSendTimeout", 10 * 1000);

    private final EndpointStateMachine stateMachine;
    /**
     * Guards batchingFrameList and currentBatchingSize where async sends and flushBatch touch
     * them.
     */
    private final Object asyncLock = new Object();
    private final LinkedList<AsyncSendCompletionHandler> asyncSendList = new LinkedList<>(); // async send waiting list
    private final List<Buffer> batchingFrameList = new ArrayList<>();
    /**
     * One encoder reused by every makeStringToByteBuffer call, including those from
     * WebSocketWriter.
     */
    private final CharsetEncoder encoder = Constants.UTF_8.newEncoder();
    /**
     * Order matters: findEncoder returns the first entry whose type matches.
     */
    private final List<EncoderEntry> encoderEntries = new ArrayList<>();

    protected volatile boolean delegatedToSelector;
    /**
     * Timeout handed to writeByNIOStreamHandler for async writes; what -1 means is up to that
     * method.
     */
    private volatile long sendTimeout = -1;
    protected WebSocketSession webSocketSession;
    /**
     * Set once by close; sendFrameFinal refuses to write after that.
     */
    private volatile boolean closed;
    /**
     * True when the next data frame starts a new message; makeHeader updates it from each data
     * frame's last flag.
     */
    private volatile boolean isFirst = true;

    /**
     * Total bytes of queued frames, header plus payload, compared against getBatchingBufferSize.
     */
    private int currentBatchingSize;
    private volatile boolean batchingAllowed;

    /**
     * The timeout given here reaches only the state machine; frame writes and waits use
     * getBlockingSendTimeout.
     */
    public WebSocketRemoteEndpointImplBase(long blockingSendTimeout) {
        stateMachine = new EndpointStateMachine(blockingSendTimeout);
    }

    public long getSendTimeout() {
        return sendTimeout;
    }

    public void setSendTimeout(long sendTimeout) {
        this.sendTimeout = sendTimeout;
    }

    @Override
    public boolean getBatchingAllowed() {
        return batchingAllowed;
    }

    @Override
    public void setBatchingAllowed(boolean batchingAllowed) throws IOException {
        // Queued frames are flushed while the field is still true, because flushBatch does nothing
        // once batching is off; if the flush throws, the field keeps its old value.
        if (this.batchingAllowed && !batchingAllowed) {
            flushBatch();
        }
        this.batchingAllowed = batchingAllowed;
    }

    // sends all batched frames synchronously
    @Override
    public void flushBatch() throws IOException {
        if (getBatchingAllowed()) {
            // Only the frames copied below are removed afterwards, so frames that async senders
            // add during the write stay in the list for a later flush.
            stateMachine.batchStart();
            Buffer[] frames;
            synchronized (asyncLock) {
                frames = new Buffer[batchingFrameList.size()];
                batchingFrameList.toArray(frames);
            }
            // All queued frames go out in one synchronous write. The sent frames are removed from
            // the list and counter only after it succeeds, so on failure the frames stay queued.
            sendFrameFinal(frames, null, true);
            synchronized (asyncLock) {
                batchingFrameList.subList(0, frames.length).clear();
                for (Buffer frame : frames) {
                    currentBatchingSize -= frame.limit();
                }
            }
            stateMachine.complete(true);
        }
    }

    @Override
    public void sendPing(ByteBuffer applicationData) throws IOException, IllegalArgumentException {
        // Control frame with first and last both true; since its opcode is 8 or above, makeHeader
        // leaves isFirst alone, so it can go between fragments of a message.
        ByteBuffer headerbuffer = makeHeader(Constants.OPCODE_PING, applicationData, true, true);
        sendFrame(headerbuffer, applicationData, null, true);
    }

    @Override
    public void sendPong(ByteBuffer applicationData) throws IOException, IllegalArgumentException {
        ByteBuffer headerbuffer = makeHeader(Constants.OPCODE_PONG, applicationData, true, true);
        sendFrame(headerbuffer, applicationData, null, true);
    }

    /**
     * Picks the state machine start from isFirst and isLast: three fragments give partial,
     * partial, partial, and only the third call's complete(true) ends the message and makes
     * isFirst true again; a single call with isLast true gives a full start.
     */
    void sendTextSync(String text, boolean isLast) throws IOException {
        if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0018_LEVEL)) {
            logger.log(JeusMessage_WebSocketRemoteEndpoint._0018_LEVEL,
                    JeusMessage_WebSocketRemoteEndpoint._0018,
                    text.length(), isLast, webSocketSession.getLoggableId());
        }
        
        if (isFirst && isLast) {
            stateMachine.textFullStart();
        } else {
            stateMachine.textPartialStart();
        }

        sendText(text, null, isLast, true);
        stateMachine.complete(isLast);
    }

    void sendBinarySync(ByteBuffer data, boolean isLast) throws IOException {
        if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0012_LEVEL)) {
            logger.log(JeusMessage_WebSocketRemoteEndpoint._0012_LEVEL,
                    JeusMessage_WebSocketRemoteEndpoint._0012,
                    data, isLast, webSocketSession.getLoggableId());
        }

        if (isFirst && isLast) {
            stateMachine.binaryFullStart();
        } else {
            stateMachine.binaryPartialStart();
        }

        sendBinary(data, null, isLast, true);
        stateMachine.complete(isLast);
    }

    /**
     * Sends the whole text as one final frame without state machine calls; an IOException goes to
     * the handler, and the returned future is then null.
     */
    Future<Void> sendTextAsync(String text, SendHandler handler) {
        if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0011_LEVEL)) {
            logger.log(JeusMessage_WebSocketRemoteEndpoint._0011_LEVEL,
                    JeusMessage_WebSocketRemoteEndpoint._0011,
                    text.length(), handler == null ? null : handler.getClass(), webSocketSession.getLoggableId());
        }
        AsyncSendCompletionHandler sendCompletionHandler = generateCompletionHandler(handler);
        Future<Void> future = null;
        try {
            future = sendText(text, sendCompletionHandler, true, false);
        } catch (IOException e) {
            sendCompletionHandler.failed(e);
        }
        return future;
    }

    Future<Void> sendBinaryAsync(ByteBuffer data, SendHandler handler) {
        if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0013_LEVEL)) {
            logger.log(JeusMessage_WebSocketRemoteEndpoint._0013_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0013,
                    data, handler == null ? null : handler.getClass(), webSocketSession.getLoggableId());
        }

        AsyncSendCompletionHandler sendCompletionHandler = generateCompletionHandler(handler);
        Future<Void> future = null;
        try {
            future = sendBinary(data, sendCompletionHandler, true, false);
        } catch (IOException e) {
            sendCompletionHandler.failed(e);
        }
        return future;
    }

    /**
     * For async sends the first and last flags are forced true, so each async text is one
     * unfragmented frame whatever isFirst holds.
     */
    private Future<Void> sendText(String text, AsyncSendCompletionHandler sendCompletionHandler, boolean isLast, boolean isSync) throws IOException {
        CharBuffer message = CharBuffer.wrap(text);
        ByteBuffer encodedBuffer = makeStringToByteBuffer(message);
        if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0019_LEVEL)) {
            logger.log(JeusMessage_WebSocketRemoteEndpoint._0019_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0019, encodedBuffer);
        }
        ByteBuffer headerbuffer = makeHeader(Constants.OPCODE_TEXT, encodedBuffer, isFirst || !isSync, isLast || !isSync);
        return sendFrame(headerbuffer, encodedBuffer, sendCompletionHandler, isSync);
    }

    private Future<Void> sendBinary(ByteBuffer payload, AsyncSendCompletionHandler sendCompletionHandler, boolean isLast, boolean isSync) throws IOException {
        ByteBuffer headerbuffer = makeHeader(Constants.OPCODE_BINARY, payload, isFirst || !isSync, isLast || !isSync);
        return sendFrame(headerbuffer, payload, sendCompletionHandler, isSync);
    }

    /**
     * Returns true once queued bytes reach the limit: with a limit of 8192, frames of 5000 and
     * 4000 bytes make 9000 on the second add, which triggers flushBatch.
     */
    private boolean addToBatchList(Buffer frame) {
        batchingFrameList.add(frame);
        currentBatchingSize += frame.limit();
        return currentBatchingSize >= getBatchingBufferSize();
    }

    Future<Void> sendFrame(ByteBuffer headerBuffer, ByteBuffer payload, AsyncSendCompletionHandler sendCompletionHandler, boolean isSync) throws IOException {
        // The frame buffer is sized from the header and payload bytes remaining, so both must be
        // positioned at their start.
        Buffer singledFrame = Buffer.allocateDirect(headerBuffer.remaining() + payload.remaining());
        // Masking uses the key that makeHeader wrote into the last four header bytes, so header
        // and payload must come from the same makeHeader call.
        if (isMasked()) {
            payload = maskPayload(payload, headerBuffer);
        }
        singledFrame.put(headerBuffer).put(payload).flip();
        if (batchingAllowed) {
            boolean flush;
            if (isSync) {
                flush = addToBatchList(singledFrame);
            } else {
                synchronized (asyncLock) {
                    flush = addToBatchList(singledFrame);
                }
                // An async batched send reports success as soon as the frame is queued, before any
                // byte is written.
                sendCompletionHandler.completed(null);
            }
            if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0020_LEVEL)) {
                logger.log(JeusMessage_WebSocketRemoteEndpoint._0020_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0020, payload);
            }
            if (flush) {
                // A flush triggered here runs synchronously on the caller's thread, even for an
                // async send.
                flushBatch();
            }
            return FINISHED_FUTURE;
        }
        return sendFrameFinal(new Buffer[] { singledFrame }, sendCompletionHandler, isSync);
    }

    /**
     * Reads the key from the last four header bytes, where writeHeader puts it, and XORs payload
     * byte i with key byte i & 3, so a 5-byte payload uses key bytes 0, 1, 2, 3, 0. The payload's
     * position is advanced to its limit and a new heap buffer is returned.
     */
    private static ByteBuffer maskPayload(ByteBuffer payload, ByteBuffer headerBuffer) {
        int maskPos = headerBuffer.limit() - 4;
        ByteBuffer masked = ByteBuffer.allocate(payload.remaining());
        for (int i = 0; payload.hasRemaining(); i++) {
            masked.put((byte) (payload.get() ^ headerBuffer.get(maskPos + (i & 3))));
        }
        masked.flip();
        return masked;
    }

    Future<Void> sendFrameFinal(Buffer[] sendFrameBuffer, AsyncSendCompletionHandler sendCompletionHandler, boolean isSync)
            throws IOException {
        if (closed) {
            throw new IOException(
                    JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0003,
                            new Object[] { webSocketSession.getLoggableId() }));
        }

        // Sync writes use the blocking timeout and async writes use sendTimeout; async returns the
        // future without waiting.
        Future<Void> endFuture = writeByNIOStreamHandler(sendFrameBuffer, isSync ? getBlockingSendTimeout() : sendTimeout, sendCompletionHandler);

        if (isSync) {
            try {
                endFuture.get(getBlockingSendTimeout(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            } catch (ExecutionException e) {
                // The cause of a failed write is rethrown as the IOException the write raised.
                throw (IOException) e.getCause();
            } catch (CancellationException e) {
                throw new IOException(e);
            } catch (TimeoutException e) {
                throw new IOException(e);
            }
        }

        // Runs after a sync write has finished, or right after an async write has been handed off.
        webSocketSession.updateLastActive();
        return endFuture;
    }

    protected abstract int getBatchingBufferSize();

    protected abstract AsyncSendCompletionHandler generateCompletionHandler(SendHandler handler);

    protected abstract Future<Void> writeByNIOStreamHandler(Buffer[] buffers, long timeout, AsyncSendCompletionHandler handler) throws IOException;


    /**
     * Starts with 8192 bytes and, on overflow, copies the encoded part into a buffer of 8192 times
     * 2, 4, 8 and so on. For example, 20000 ASCII chars overflow at 8192 and at 16384, then fit in
     * 32768. Malformed or unmappable input reported by the first encode call raises
     * IllegalArgumentException.
     */
    private ByteBuffer makeStringToByteBuffer(CharBuffer message) {
        ByteBuffer encodedBuffer = ByteBuffer.allocate(8192);
        CoderResult cr = encoder.encode(message, encodedBuffer, true);
        if (cr.isError()) {
            throw new IllegalArgumentException(cr.toString());
        }

        int i = 2;
        while (cr.isOverflow()) {
            encodedBuffer.flip();
            ByteBuffer newEncoderBuffer = ByteBuffer.allocate(8192 * i);
            newEncoderBuffer.put(encodedBuffer);
            encodedBuffer = newEncoderBuffer;
            cr = encoder.encode(message, encodedBuffer, true);
            i *= 2;
        }
        encodedBuffer.flip();
        return encodedBuffer;
    }

    private ByteBuffer makeHeader(byte opcode, ByteBuffer encodedString, boolean isFirst, boolean isLast) {
        // Fourteen bytes fit the largest header: two fixed bytes, eight extended length bytes and
        // a four-byte mask.
        ByteBuffer headerBuffer = ByteBuffer.allocate(14);
        byte[] mask;
        if (isMasked()) {
            // Each frame gets its own mask key.
            mask = Util.generateMask();
        } else {
            mask = null;
        }
        writeHeader(headerBuffer, opcode, encodedString, isFirst, isLast, isMasked(), mask);
        // A data frame that ends a message means the next frame starts a new one, so isFirst
        // follows isLast. Control frames (opcode 8 and up) may come between fragments and leave it.
        // The sync text and binary paths read this field to pick the first flag and the state
        // machine start call for the next fragment.
        if (opcode < 8) {
            this.isFirst = isLast;
        }
        headerBuffer.flip();
        return headerBuffer;
    }

    protected abstract boolean isMasked();

    OutputStream getSendStream(AsyncSendCompletionHandler handler) throws IOException {
        // The state machine is told before the stream exists; each fragment the stream sends then
        // calls complete on it.
        stateMachine.streamStart();

        WebSocketOutputStream stream = new WebSocketOutputStream(this, stateMachine);
        if(handler != null){
            stream.setHandler(handler);
        }
        return stream;
    }

    Writer getSendWriter(AsyncSendCompletionHandler handler) throws IOException {
        // Same as getSendStream but for text, and the writer reaches the state machine through
        // this endpoint.
        stateMachine.writerStart();

        WebSocketWriter writer = new WebSocketWriter(this);
        if(handler != null){
            writer.setHandler(handler);
        }
        return writer;
    }

    protected long getBlockingSendTimeout(){
        return DEFAULT_BLOCKING_SEND_TIMEOUT;
    }

    public void sendCloseMessage(ByteBuffer message) throws IOException {
        try {
            // just flush last batched frames
            setBatchingAllowed(false);
        } catch (IOException e) {
            // If the flush failed, batching is still switched off so the close frame is written
            // directly and not queued.
            batchingAllowed = false;
            // when close problem may occur
            if(logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0001_LEVEL)){
                logger.log(JeusMessage_WebSocketRemoteEndpoint._0001_LEVEL, JeusMessage_WebSocketRemoteEndpoint._0001, e);
            }
        }
        ByteBuffer headerbuffer = makeHeader(Constants.OPCODE_CLOSE, message, true, true);
        sendFrame(headerbuffer, message, null, true);
    }

    public void sendObjectSync(Object object) throws IOException, EncodeException {
        sendObject(object, null, true);
    }

    public Future<Void> sendObjectAsync(Object obj, SendHandler handler) {
        // Any Throwable, including EncodeException and runtime errors from encoders, goes to the
        // handler, and null is then returned.
        AsyncSendCompletionHandler completion = generateCompletionHandler(handler);
        Future<Void> future = null;
        try {
            future = sendObject(obj, completion, false);
        } catch (Throwable e) {
            completion.failed(e);
        }
        return future;
    }

    public Future<Void> sendObject(Object obj, AsyncSendCompletionHandler completion, boolean isSync) throws IOException, EncodeException {
        Class<?> objClass = obj.getClass();
        if (logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0010_LEVEL)) {
            logger.log(JeusMessage_WebSocketRemoteEndpoint._0010_LEVEL,
                    JeusMessage_WebSocketRemoteEndpoint._0010,
                    objClass.getName(), isSync, webSocketSession.getLoggableId());
        }
        // Primitive types are sent as their toString text in one frame; only the sync path calls
        // the state machine here.
        if (Util.isPrimitive(objClass)) {
            String message = obj.toString();
            if (isSync) {
                stateMachine.textFullStart();
            }
            Future<Void> result = sendText(message, completion, true, isSync);
            if (isSync) {
                stateMachine.complete(true);
            }
            return result;
        }

        Encoder encoder = findEncoder(objClass);
        if (encoder instanceof Encoder.Text) {
            String message = ((Encoder.Text<Object>) encoder).encode(obj);
            return sendText(message, completion, true, isSync);
        } else if (encoder instanceof Encoder.TextStream) {
            // Stream encoders send every fragment synchronously through the writer or stream and
            // return null; closing in finally sends the final fragment even when encode throws.
            Writer w = getSendWriter(completion);
            try {
                ((Encoder.TextStream<Object>) encoder).encode(obj, w);
            } finally {
                w.close();
            }
        } else if (encoder instanceof Encoder.Binary) {
            ByteBuffer message = ((Encoder.Binary<Object>) encoder).encode(obj);
            return sendBinary(message, completion, true, isSync);
        } else if (encoder instanceof Encoder.BinaryStream) {
            OutputStream os = getSendStream(completion);
            try {
                ((Encoder.BinaryStream<Object>) encoder).encode(obj, os);
            } finally {
                os.close();
            }
        } else {
            // no encoder found for the object's class
            throw new EncodeException(obj, JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0007,
                    new Object[] { objClass.getName() }));
        }

        return null;
    }

    protected void setEncoders(EndpointConfig endpointConfig) throws DeploymentException {
        // Replaces all entries; if one encoder class fails to instantiate or init, a
        // DeploymentException is thrown and the entries added before it stay.
        encoderEntries.clear();

        List<Class<? extends Encoder>> encoders = endpointConfig.getEncoders();
        if (encoders == null) {
            return;
        }
        for (Class<? extends Encoder> encoderClazz : encoders) {
            Encoder instance;
            try {
                instance = encoderClazz.newInstance();
                instance.init(endpointConfig);
            } catch (Exception e) {
                throw new DeploymentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0008,
                        new Object[] { encoderClazz.getName(), e }));
            }

            // Util.getEncoderType gives the type that findEncoder matches objects against.
            EncoderEntry entry = new EncoderEntry(Util.getEncoderType(encoderClazz), instance);
            encoderEntries.add(entry);
        }
    }

    /**
     * The first entry whose type is the object's class or a supertype of it wins, so with
     * overlapping types the order of the config list decides.
     */
    private Encoder findEncoder(Class<?> objClass) {
        for (EncoderEntry entry : encoderEntries) {
            if (entry.getClazz().isAssignableFrom(objClass)) {
                return entry.getEncoder();
            }
        }
        return null;
    }

    public final void close() {
        // Repeat calls return here, so encoders are destroyed and doClose runs only once.
        if (closed) {
            return;
        }
        closed = true;

        for (EncoderEntry entry : encoderEntries) {
            if(logger.isLoggable(JeusMessage_WebSocketRemoteEndpoint._0023_LEVEL)){
                logger.log(JeusMessage_WebSocketRemoteEndpoint._0023_LEVEL,
                        JeusMessage_WebSocketRemoteEndpoint._0023,
                        getClass().getName(), webSocketSession.getId(), entry.getEncoder(), entry.getClass());
            }
            entry.getEncoder().destroy();
        }

        doClose();
    }

    protected abstract void doClose();
    
    public WebSocketSession getWebSocketSession() {
        return webSocketSession;
    }

    protected void setWebSocketSession(WebSocketSession webSocketSession) {
        this.webSocketSession = webSocketSession;
        // Must be set before sending, since sending, logging and closing read the session.
        stateMachine.setSessionId(webSocketSession.getLoggableId());
    }

    /**
     * Builds the header for a message using the given parameters and the length
     * of the payload found in the source byte buffer.
     * 
     * @param headerBuffer
     *            The buffer to write the header into
     * @param opCode
     *            The WebSocket op code for the header
     * @param source
     *            The message content that will follow the header
     * @param first
     *            Is this the first fragment of a new message?
     * @param last
     *            Is this the last fragment of a message?
     * @param masked
     *            Will the payload be masked?
     * @param mask
     *            The mask to use if the payload is to be masked
     */
    private void writeHeader(ByteBuffer headerBuffer, byte opCode, ByteBuffer source, boolean first, boolean last, boolean masked, byte[] mask) {
        // Subtracting 128 from 0 gives -128, byte 0x80, the FIN bit; a single text frame thus
        // starts with 0x80 | opcode, while continuations carry opcode 0.
        byte b = 0;

        if (last) {
            // Final fragment
            // final fragment byte: 1000 0000
            b -= 128;
        }
        if (first) {
            // op code only on the first fragment, continuation frames use 0
            b |= opCode;
        }
        headerBuffer.put(b);

        // The mask bit is ORed into the second byte, the one carrying the length.
        if (masked) {
            // mask is bit-1 : 1000 0000
            b = -128; 
        } else {
            // no mask
            b = 0;
        }

        // no extension

        int len = source.remaining();
        // Lengths under 126 fit in the second byte; 300 becomes 126 followed by 0x01 0x2C.
        if (len < 126) {
            headerBuffer.put((byte)((len | b) & 0xFF));
        } else if (len < 65536) {
            // 0111 1110
            headerBuffer.put((byte) ((126 | b) & 0xFF));
            // & (1111 1111)
            headerBuffer.put((byte) ((len >>> 8) & 0xFF));
            headerBuffer.put((byte) (len & 0xFF));
        } else {
            // 127
            headerBuffer.put((byte) (127 | b));
            // len is an int, so the upper four of the eight length bytes are zero; 70000 gives
            // 0x00 0x01 0x11 0x70 in the lower four.
            headerBuffer.put((byte) 0);
            headerBuffer.put((byte) 0);
            headerBuffer.put((byte) 0);
            headerBuffer.put((byte) 0);
            // & (1111 1111)
            headerBuffer.put((byte) ((len >>> 24) & 0xFF));
            headerBuffer.put((byte) ((len >>> 16) & 0xFF));
            headerBuffer.put((byte) ((len >>> 8) & 0xFF));
            headerBuffer.put((byte) (len & 0xFF));
        }

        // The key is placed last in the header, which is where maskPayload reads it.
        if (masked) {
            headerBuffer.put(mask[0]);
            headerBuffer.put(mask[1]);
            headerBuffer.put(mask[2]);
            headerBuffer.put(mask[3]);
        }
    }



    /**
     * Pairs the type an encoder handles with its initialized instance.
     */
    private static class EncoderEntry {

        private final Class<?> clazz;
        private final Encoder encoder;

        public EncoderEntry(Class<?> clazz, Encoder encoder) {
            this.clazz = clazz;
            this.encoder = encoder;
        }

        public Class<?> getClazz() {
            return clazz;
        }

        public Encoder getEncoder() {
            return encoder;
        }
    }

    /**
     * Buffers up to 8192 chars; each flush sends a non-final text fragment and close sends the
     * final one. Its own isFirst decides whether a fragment carries the text opcode or
     * continuation.
     */
    private static class WebSocketWriter extends Writer {

        private final WebSocketRemoteEndpointImplBase endpoint;
        private final CharBuffer buffer = CharBuffer.allocate(8192);
        private final AtomicBoolean closed = new AtomicBoolean();
        private boolean isFirst = true;
        private AsyncSendCompletionHandler handler;

        private WebSocketWriter(WebSocketRemoteEndpointImplBase endpoint) {
            this.endpoint = endpoint;
        }

        void setHandler(AsyncSendCompletionHandler handler){
            this.handler = handler;
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            if (closed.get()) {
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0006));
            }

            // Following the model of OutputStreamWriter, don't call doWrite()
            // if len == 0.
            if (len == 0) {
                return;
            }

            // Check the arguments
            if (off < 0 || off > cbuf.length || len < 0 || off + len > cbuf.length || off + len < 0) {
                throw new IndexOutOfBoundsException();
            }

            // A full buffer is sent before new chars are stored.
            if (buffer.remaining() == 0){
                flush();
            }

            int remaining = buffer.remaining();
            int written = 0;
            // Fills the buffer, sends it, and repeats: 20000 chars into an empty buffer send two
            // 8192-char fragments and leave 3616 chars buffered.
            while (remaining < len - written) {
                buffer.put(cbuf, off + written, remaining);
                written += remaining;
                flush();
                remaining = buffer.remaining();
            }
            buffer.put(cbuf, off + written, len - written);
        }

        @Override
        public void flush() throws IOException {
            if (closed.get()) {
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0006));
            }
            doWrite(false);
            isFirst = false;
        }

        @Override
        public void close() throws IOException {
            // compareAndSet makes sure the final fragment is sent only once; isFirst is reset
            // either way.
            if (closed.compareAndSet(false, true)) {
                doWrite(true);
            }
            isFirst = true;
        }

        /**
         * Each fragment is encoded, framed and sent synchronously, then complete is called with
         * its last flag; clearing the buffer readies it for the next fragment.
         */
        private void doWrite(boolean isLast) throws IOException {
            buffer.flip();
            ByteBuffer encodedString = endpoint.makeStringToByteBuffer(buffer);
            ByteBuffer headerbuffer = endpoint.makeHeader(Constants.OPCODE_TEXT, encodedString, isFirst, isLast);
            endpoint.sendFrame(headerbuffer, encodedString, handler, true);
            endpoint.stateMachine.complete(isLast);
            buffer.clear();
        }
    }


    /**
     * Binary counterpart of WebSocketWriter, with the same 8192-byte buffer, fragment order and
     * close rules.
     */
    private static class WebSocketOutputStream extends OutputStream {

        private final WebSocketRemoteEndpointImplBase endpoint;
        private final EndpointStateMachine stateMachine;
        private final ByteBuffer buffer = ByteBuffer.allocate(8192);
        private final AtomicBoolean closed = new AtomicBoolean();
        private boolean isFirst = true;
        private AsyncSendCompletionHandler handler;

        public WebSocketOutputStream(WebSocketRemoteEndpointImplBase endpoint,
                EndpointStateMachine stateMachine) {
            this.endpoint = endpoint;
            this.stateMachine = stateMachine;
        }

        void setHandler(AsyncSendCompletionHandler handler){
            this.handler = handler;
        }
        @Override
        public void write(int b) throws IOException {
            if (closed.get()) {
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0005));
            }

            // The 8193rd byte triggers sending the first 8192 bytes before it is stored.
            if (buffer.remaining() == 0){
                flush();
            }
            buffer.put((byte) b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (closed.get()) {
                throw new IOException(JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0005));
            }

            // Following the model of OutputStream, write nothing if
            // len == 0.
            if (len == 0) {
                return;
            }

            // Check the arguments
            if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
                throw new IndexOutOfBoundsException();
            }

            if(buffer.remaining() == 0){
                flush();
            }
            int remaining = buffer.remaining();
            int written = 0;
            // Same fill, send and repeat loop as the writer, counted in bytes.
            while (remaining < len - written) {
                buffer.put(b, off + written, remaining);
                written += remaining;
                flush();
                remaining = buffer.remaining();
            }
            buffer.put(b, off + written, len - written);
        }

        @Override
        public void flush() throws IOException {
            if (closed.get()) {
                // After close this throws IllegalStateException, not IOException.
                throw new IllegalStateException(JeusMessageBundles.getMessage(JeusMessage_WebSocketRemoteEndpoint._0005));
            }
            doWrite(false);
            isFirst = false;
        }

        @Override
        public void close() throws IOException {
            if (closed.compareAndSet(false, true)) {
                doWrite(true);
            }
            isFirst = true;
        }

        private void doWrite(boolean isLast) throws IOException {
            buffer.flip();
            // The buffer itself is passed as payload, so it is cleared only after sendFrame
            // returns.
            ByteBuffer headerbuffer = endpoint.makeHeader(Constants.OPCODE_BINARY, buffer, isFirst, isLast);
            endpoint.sendFrame(headerbuffer, buffer, handler, true);
            stateMachine.complete(isLast);
            buffer.clear();
        }
    }
}
