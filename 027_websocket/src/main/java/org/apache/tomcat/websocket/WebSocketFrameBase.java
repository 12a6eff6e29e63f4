/*
 * Turns the bytes of a servlet input stream into WebSocket frame events for a WebSocketSession.
 * processFrame fills inputBuffer, then alternates processHeader and processData. processHeader
 * sets the fields of the current frame, and for a new data frame it also sets the message fields
 * through startMessage. processData unmasks payload bytes and routes them to the control, text or
 * binary path. Frame and message fields persist between calls, so one message can span many frames
 * and one frame many reads. Subclasses supply only isMasked.
 */
package org.apache.tomcat.websocket;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

import javax.servlet.ServletInputStream;
import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.MessageHandler;
import javax.websocket.PongMessage;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

import org.apache.tomcat.websocket.logger.WebSocketLoggers;
import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketFrame;
import org.apache.tomcat.websocket.pojo.PojoMethodMapping;

/**
 * Reads the frames of one connection. Each processFrame does one read and handles every frame part
 * the bytes held then allow; a header or payload cut by the read waits for the next call. Data
 * frames make up text and binary messages for the session's handlers; control frames are answered
 * here. A frame that breaks the rules ends the session with a WebSocketIOException carrying the
 * close code.
 */
public abstract class WebSocketFrameBase {

    protected static final JeusLogger logger = WebSocketLoggers.getLogger(WebSocketLoggers.FRAME);

    /**
     * The session this reader feeds; its handlers and buffer sizes are looked up again for each
     * frame and message, so changes to them take effect without recreating the reader.
     */
    protected final WebSocketSession webSocketSession;
    private final ServletInputStream inputStream;
    /** Bytes read and not yet handled, kept in write mode between calls. */
    private final ByteBuffer inputBuffer = ByteBuffer.allocate(8192);
    /**
     * Collects one control frame's payload across reads; processHeader rejects a control length
     * field larger than this capacity.
     */
    private final ByteBuffer controlBuffer = ByteBuffer.allocate(Constants.MAX_CONTROL_PAYLOAD);
    /**
     * REPORT makes malformed bytes an error result rather than replacement characters.
     * processDataText turns that result into a NOT_CONSISTENT close. The same decoder also reads
     * close reasons.
     */
    private final CharsetDecoder utf8Decoder = Constants.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);

    // the frame being read
    private boolean readingPayload;
    /**
     * Whether the current frame ends its message; combined with frameDone to decide when a handler
     * gets the last part.
     */
    private boolean fin;
    /**
     * Opcode of the current frame; for a continuation frame it is 0, while messageOpCode keeps the
     * message type.
     */
    private byte opCode;
    private boolean masked;
    private final byte[] mask = new byte[4];
    /**
     * Position in the 4-byte key. It is kept across processData calls, so a payload split between
     * reads stays aligned with the key.
     */
    private int maskIndex;
    /**
     * Declared payload length of the current frame; payloadRead counts how much of it has been
     * handled so far.
     */
    private long payloadLength;
    private long payloadRead;

    // the message being read
    private boolean continuationExpected;
    /**
     * TEXT or BINARY of the message in progress, set only by startMessage, so continuation frames
     * are routed by their first frame's type.
     */
    private byte messageOpCode;
    /**
     * Sum of the declared payload lengths of the message's frames so far, checked against
     * getMaxMessageSize as each header is read.
     */
    private long messageSize;
    /**
     * Bytes of a UTF-8 sequence cut by a frame or read boundary, prepended to the next text chunk.
     */
    private ByteBuffer undecodedText = ByteBuffer.allocate(0);
    private CharBuffer messageBufferText;
    private ByteBuffer messageBufferBinary;

    /**
     * Volatile so isOpen sees the flag set by processDataControl without locking.
     */
    private volatile boolean closeReceived;

    protected WebSocketFrameBase(WebSocketSession webSocketSession, ServletInputStream inputStream) {
        this.webSocketSession = webSocketSession;
        this.inputStream = inputStream;
    }

    /** True while frames may still come: until the peer's close frame arrived. */
    protected boolean isOpen() {
        return !closeReceived;
    }

    /** True when the frames read here must be masked (frames from a client). */
    protected abstract boolean isMasked();

    /** One read of what the stream holds, then every frame part those bytes complete. */
    protected void processFrame() throws IOException {
        // Reads straight into the array behind the buffer, starting at its write position. When
        // the loop stops for want of bytes, at most an incomplete header of under 14 bytes is
        // left, so the next read has room.
        int read = inputStream.read(inputBuffer.array(), inputBuffer.position(), inputBuffer.remaining());
        // End of stream before the peer's close frame reaches the caller as an EOFException.
        if (read == -1) {
            throw new EOFException(JeusMessageBundles.getMessage(JeusMessage_WebSocketFrame._0027,
                    new Object[] { webSocketSession.getLoggableId() }));
        }
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0029_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0029_LEVEL, JeusMessage_WebSocketFrame._0029, read,
                    hex(inputBuffer.array(), inputBuffer.position(), read));
        }
        // The read wrote to the array, bypassing the buffer, so the position is advanced by hand.
        inputBuffer.position(inputBuffer.position() + read);
        webSocketSession.updateLastActive();
        // Switches to read mode for parsing; the finally block below switches back.
        inputBuffer.flip();
        try {
            // Each pass completes at most one header and one payload chunk. The loop stops on an
            // incomplete header, on a payload that needs more bytes, or after a close frame has
            // set closeReceived.
            while (isOpen()) {
                if (!readingPayload && !processHeader()) {
                    break;
                }
                if (readingPayload && !processData()) {
                    break;
                }
            }
        } finally {
            // Runs even when a frame error is thrown: it moves unread bytes to the front and
            // restores write mode, the state the next read expects.
            inputBuffer.compact();
        }
    }

    /** Reads a whole frame header, or returns false and reads nothing when it is not all here. */
    private boolean processHeader() throws IOException {
        // The first two bytes are read with absolute gets, so an incomplete header leaves the
        // position untouched and is parsed again whole on the next call.
        int start = inputBuffer.position();
        if (inputBuffer.remaining() < 2) {
            return false;
        }
        byte b0 = inputBuffer.get(start);
        byte b1 = inputBuffer.get(start + 1);
        int lengthField = b1 & 0x7F;
        boolean frameMasked = (b1 & 0x80) != 0;
        // Example: b1 = 0xFE has the mask bit set and length field 126, so the header is 2 + 2 + 4
        // = 8 bytes.
        int headerLength = 2 + (lengthField == 126 ? 2 : lengthField == 127 ? 8 : 0) + (frameMasked ? 4 : 0);
        if (inputBuffer.remaining() < headerLength) {
            return false;
        }
        // Moves past the two fixed bytes; the extended length and mask key below are read relative
        // to this point.
        inputBuffer.position(start + 2);
        fin = (b0 & 0x80) != 0;
        // No extension bits are accepted, so any RSV bit set is a protocol error.
        int rsv = (b0 & 0x70) >>> 4;
        opCode = (byte) (b0 & 0x0F);
        masked = frameMasked;
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0017_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0017_LEVEL, JeusMessage_WebSocketFrame._0017,
                    webSocketSession.getLoggableId(), Integer.toHexString(b0 & 0xFF), fin, opCode);
        }
        if (rsv != 0) {
            throw protocolError(JeusMessage_WebSocketFrame._0001, rsv);
        }
        // When isMasked is true, an unmasked frame is rejected. A masked frame is accepted either
        // way and unmasked in processData.
        if (isMasked() && !masked) {
            throw protocolError(JeusMessage_WebSocketFrame._0005);
        }
        // Control frames may only be close, ping or pong, must not be fragmented, and must have a
        // short payload.
        if (isControl(opCode)) {
            if (opCode != Constants.OPCODE_CLOSE && opCode != Constants.OPCODE_PING && opCode != Constants.OPCODE_PONG) {
                throw protocolError(JeusMessage_WebSocketFrame._0003, opCode);
            }
            if (!fin) {
                throw protocolError(JeusMessage_WebSocketFrame._0008);
            }
            if (lengthField > Constants.MAX_CONTROL_PAYLOAD) {
                throw protocolError(JeusMessage_WebSocketFrame._0007, lengthField);
            }
        } else if (opCode == Constants.OPCODE_CONTINUATION) {
            // A continuation frame is only valid while a fragmented message is open.
            if (!continuationExpected) {
                throw protocolError(JeusMessage_WebSocketFrame._0003, opCode);
            }
        } else if (opCode == Constants.OPCODE_TEXT || opCode == Constants.OPCODE_BINARY) {
            // A new TEXT or BINARY frame may not start while a fragmented message still awaits
            // continuations.
            if (continuationExpected) {
                throw protocolError(JeusMessage_WebSocketFrame._0004);
            }
        } else {
            throw protocolError(JeusMessage_WebSocketFrame._0003, opCode);
        }
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0021_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0021_LEVEL, JeusMessage_WebSocketFrame._0021,
                    webSocketSession.getLoggableId(), masked, lengthField);
        }
        if (lengthField == 126) {
            // The 16-bit length is read unsigned: bytes 0x80 0x00 give getShort() = -32768, and &
            // 0xFFFF turns that into 32768.
            payloadLength = inputBuffer.getShort() & 0xFFFF;
        } else if (lengthField == 127) {
            // Big-endian 64-bit length, combined by byteArrayToLong.
            byte[] bytes = new byte[8];
            inputBuffer.get(bytes);
            payloadLength = byteArrayToLong(bytes);
        } else {
            payloadLength = lengthField;
        }
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0022_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0022_LEVEL, JeusMessage_WebSocketFrame._0022,
                    webSocketSession.getLoggableId(), payloadLength);
        }
        if (masked) {
            inputBuffer.get(mask);
        }
        // Each frame has its own key, and unmasking always starts at key byte 0.
        maskIndex = 0;
        payloadRead = 0;
        // Only data frames touch message state, so a ping or pong arriving between the fragments
        // of a message leaves that message intact.
        if (!isControl(opCode)) {
            if (opCode != Constants.OPCODE_CONTINUATION) {
                startMessage(opCode);
            }
            continuationExpected = !fin;
            // The limit is checked against declared lengths before any payload is read. Example:
            // with a limit of 1000 and two frames of 600, the second header gives 1200 > 1000 and
            // the session closes with TOO_BIG.
            messageSize += payloadLength;
            long limit = getMaxMessageSize();
            if (limit > 0 && messageSize > limit) {
                throw closeError(CloseCodes.TOO_BIG, JeusMessage_WebSocketFrame._0015, messageSize, limit);
            }
        }
        // Set even for a zero-length payload, so processData still runs once with count 0 and
        // reports the frame as done.
        readingPayload = true;
        return true;
    }

    /**
     * Resets message state for a new TEXT or BINARY frame. A buffer is reallocated only when its
     * size differs from the session's current maximum, so a new size applies from the next message
     * on. Resetting the decoder drops any state left by a previous message.
     */
    private void startMessage(byte opCode) {
        messageOpCode = opCode;
        messageSize = 0;
        utf8Decoder.reset();
        undecodedText = ByteBuffer.allocate(0);
        if (opCode == Constants.OPCODE_TEXT) {
            int size = webSocketSession.getMaxTextMessageBufferSize();
            if (messageBufferText == null || messageBufferText.capacity() != size) {
                messageBufferText = CharBuffer.allocate(size);
            }
            messageBufferText.clear();
        } else {
            int size = webSocketSession.getMaxBinaryMessageBufferSize();
            if (messageBufferBinary == null || messageBufferBinary.capacity() != size) {
                messageBufferBinary = ByteBuffer.allocate(size);
            }
            messageBufferBinary.clear();
        }
    }

    /** The limit an annotated message method sets on the whole message, or -1. */
    private long getMaxMessageSize() {
        // Chooses the handler by messageOpCode, because a continuation frame carries opcode 0.
        MessageHandler handler = messageOpCode == Constants.OPCODE_TEXT
                ? webSocketSession.getTextMessageHandler() : webSocketSession.getBinaryMessageHandler();
        return handler instanceof PojoMethodMapping.MessageMethodHandler
                ? ((PojoMethodMapping.MessageMethodHandler) handler).getMaxMessageSize() : -1;
    }

    /** Handles the payload bytes held; true when the frame is complete. */
    private boolean processData() throws IOException {
        // Takes whatever is held or whatever the frame still needs, whichever is smaller, so bytes
        // of the next frame's header stay in the buffer. The value fits an int because it is
        // bounded by remaining().
        int count = (int) Math.min(inputBuffer.remaining(), payloadLength - payloadRead);
        byte[] bytes = new byte[count];
        inputBuffer.get(bytes);
        if (masked) {
            for (int i = 0; i < count; i++) {
                // XOR with the key byte; & 3 wraps maskIndex through 0..3. Example: after 6 bytes
                // of a frame maskIndex is 2, so the next read continues with mask[2].
                bytes[i] ^= mask[maskIndex];
                maskIndex = (maskIndex + 1) & 3;
            }
        }
        payloadRead += count;
        boolean frameDone = payloadRead == payloadLength;
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0018_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0018_LEVEL, JeusMessage_WebSocketFrame._0018, count, hex(bytes, 0, count));
        }
        if (isControl(opCode)) {
            // Control payloads are gathered until the frame is complete, because
            // processDataControl needs the whole payload at once.
            controlBuffer.put(bytes);
            if (!frameDone) {
                return false;
            }
            controlBuffer.flip();
            try {
                processDataControl();
            } finally {
                // Cleared in finally, so a rejected close frame leaves no bytes behind for the
                // next control frame.
                controlBuffer.clear();
            }
        } else if (messageOpCode == Constants.OPCODE_TEXT) {
            // Text and binary paths get each chunk as it arrives; frameDone tells them whether the
            // chunk ends the frame.
            processDataText(ByteBuffer.wrap(bytes), frameDone);
        } else {
            processDataBinary(ByteBuffer.wrap(bytes), frameDone);
        }
        if (frameDone) {
            // The next loop pass in processFrame will parse a header.
            readingPayload = false;
        }
        return frameDone;
    }

    private void processDataControl() throws IOException {
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0024_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0024_LEVEL, JeusMessage_WebSocketFrame._0024,
                    webSocketSession.getLoggableId(), opCode);
        }
        if (opCode == Constants.OPCODE_CLOSE) {
            CloseReason closeReason;
            // A close payload needs two bytes for its code, so exactly one byte is a protocol
            // error. An empty payload means a normal closure with no reason.
            if (controlBuffer.remaining() == 1) {
                throw protocolError(JeusMessage_WebSocketFrame._0009);
            } else if (controlBuffer.remaining() == 0) {
                closeReason = new CloseReason(CloseCodes.NORMAL_CLOSURE, null);
            } else {
                // The code is read unsigned; the rest of the payload is the reason, decoded as
                // strict UTF-8 with the decoder reset first.
                int code = controlBuffer.getShort() & 0xFFFF;
                String reason;
                try {
                    reason = utf8Decoder.reset().decode(controlBuffer).toString();
                } catch (CharacterCodingException e) {
                    throw protocolError(JeusMessage_WebSocketFrame._0010);
                }
                closeReason = new CloseReason(CloseCodes.getCloseCode(code), reason);
            }
            // Set before onClose so the processFrame loop stops after this frame.
            closeReceived = true;
            webSocketSession.onClose(closeReason);
        } else if (opCode == Constants.OPCODE_PING) {
            // Once a local close has moved the session out of OPEN, pings are no longer answered.
            if (webSocketSession.isOpen()) {
                webSocketSession.getBasicRemote().sendPong(controlBuffer);
            }
        } else {
            MessageHandler.Whole<PongMessage> handler = webSocketSession.getPongMessageHandler();
            if (handler != null) {
                // The handler gets its own copy of the payload, because controlBuffer is cleared
                // and reused as soon as this returns.
                ByteBuffer data = ByteBuffer.wrap(Arrays.copyOf(controlBuffer.array(), controlBuffer.limit()));
                PongMessage pong = () -> data;
                try {
                    handler.onMessage(pong);
                } catch (Throwable t) {
                    // A handler failure goes to the endpoint's onError instead of ending the read
                    // loop.
                    webSocketSession.getLocal().onError(webSocketSession, t);
                }
            }
        }
    }

    private void processDataText(ByteBuffer bytes, boolean frameDone) throws IOException {
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0025_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0025_LEVEL, JeusMessage_WebSocketFrame._0025, webSocketSession.getLoggableId());
        }
        MessageHandler handler = webSocketSession.getTextMessageHandler();
        // True only for the chunk that completes the final frame of the message.
        boolean last = frameDone && fin;
        // With no handler or a zero-size buffer, the bytes are dropped without being decoded, so
        // their UTF-8 is not checked. Only the message end is logged.
        if (handler == null || messageBufferText.capacity() == 0) {
            if (last) {
                int code = handler == null ? JeusMessage_WebSocketFrame._0030 : JeusMessage_WebSocketFrame._0031;
                if (logger.isLoggable(JeusMessage_WebSocketFrame._0030_LEVEL)) {
                    logger.log(JeusMessage_WebSocketFrame._0030_LEVEL, code, webSocketSession.getLoggableId());
                }
            }
            return;
        }
        ByteBuffer in = bytes;
        // A sequence cut at a boundary is joined here. Example: a 3-byte character split 1 + 2
        // across frames leaves 1 byte in undecodedText after the first frame, and the next call
        // decodes all 3 together.
        if (undecodedText.hasRemaining()) {
            in = ByteBuffer.allocate(undecodedText.remaining() + bytes.remaining());
            in.put(undecodedText).put(bytes).flip();
        }
        while (true) {
            // endOfInput is only true on the last chunk. Earlier, an incomplete trailing sequence
            // is an UNDERFLOW and stays in `in`; on the last chunk it is an error.
            CoderResult cr = utf8Decoder.decode(in, messageBufferText, last);
            if (cr.isError()) {
                throw closeError(CloseCodes.NOT_CONSISTENT, JeusMessage_WebSocketFrame._0011);
            }
            // Underflow means all decodable input was consumed; overflow means messageBufferText
            // is full.
            if (!cr.isOverflow()) {
                break;
            }
            // A Whole handler cannot take text in parts, so a message larger than the buffer
            // closes with TOO_BIG. A Partial handler gets the buffer with last = false, and
            // decoding continues into the cleared buffer.
            if (!(handler instanceof MessageHandler.Partial)) {
                throw closeError(CloseCodes.TOO_BIG, JeusMessage_WebSocketFrame._0012, messageBufferText.capacity());
            }
            sendMessageText(handler, false);
        }
        if (last && utf8Decoder.flush(messageBufferText).isOverflow()) {
            throw closeError(CloseCodes.TOO_BIG, JeusMessage_WebSocketFrame._0012, messageBufferText.capacity());
        }
        // Keeps only what decode left unconsumed, an incomplete sequence at most, for the next
        // chunk.
        undecodedText = ByteBuffer.allocate(in.remaining()).put(in).flip();
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0028_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0028_LEVEL, JeusMessage_WebSocketFrame._0028,
                    undecodedText, messageBufferText.position(), messageBufferText.limit());
        }
        // Whole handlers receive text only at message end. Partial handlers also receive it at the
        // end of every frame.
        if (last || (frameDone && handler instanceof MessageHandler.Partial)) {
            sendMessageText(handler, last);
        }
    }

    @SuppressWarnings("unchecked")
    private void sendMessageText(MessageHandler handler, boolean last) {
        // Flips to read the decoded chars, copies them to a String, then clears the buffer for the
        // next part. The cast below relies on the session's text handler taking String.
        messageBufferText.flip();
        String text = messageBufferText.toString();
        messageBufferText.clear();
        boolean partial = handler instanceof MessageHandler.Partial;
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0034_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0034_LEVEL, JeusMessage_WebSocketFrame._0034, handler,
                    webSocketSession.getLoggableId(), partial, last);
        }
        try {
            if (partial) {
                ((MessageHandler.Partial<String>) handler).onMessage(text, last);
            } else {
                ((MessageHandler.Whole<String>) handler).onMessage(text);
            }
        } catch (Throwable t) {
            webSocketSession.getLocal().onError(webSocketSession, t);
        }
    }

    private void processDataBinary(ByteBuffer bytes, boolean frameDone) throws IOException {
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0026_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0026_LEVEL, JeusMessage_WebSocketFrame._0026, webSocketSession.getLoggableId());
        }
        MessageHandler handler = webSocketSession.getBinaryMessageHandler();
        boolean last = frameDone && fin;
        if (handler == null || messageBufferBinary.capacity() == 0) {
            if (last) {
                int code = handler == null ? JeusMessage_WebSocketFrame._0032 : JeusMessage_WebSocketFrame._0033;
                if (logger.isLoggable(JeusMessage_WebSocketFrame._0032_LEVEL)) {
                    logger.log(JeusMessage_WebSocketFrame._0032_LEVEL, code, webSocketSession.getLoggableId());
                }
            }
            return;
        }
        // Copies the chunk into messageBufferBinary and flushes it when full. Example: buffer 4,
        // chunk 10, Partial handler: put 4, flush, put 4, flush, put 2, and the frame end sends
        // the last 2.
        while (bytes.hasRemaining()) {
            if (!messageBufferBinary.hasRemaining()) {
                if (!(handler instanceof MessageHandler.Partial)) {
                    throw closeError(CloseCodes.TOO_BIG, JeusMessage_WebSocketFrame._0013, messageBufferBinary.capacity(), messageSize);
                }
                sendMessageBinary(handler, false);
            }
            int count = Math.min(bytes.remaining(), messageBufferBinary.remaining());
            // Reads from the wrapped array at its position, then advances the position by the
            // amount copied.
            messageBufferBinary.put(bytes.array(), bytes.position(), count);
            bytes.position(bytes.position() + count);
        }
        if (last || (frameDone && handler instanceof MessageHandler.Partial)) {
            sendMessageBinary(handler, last);
        }
    }

    @SuppressWarnings("unchecked")
    private void sendMessageBinary(MessageHandler handler, boolean last) {
        // Copies only the filled part, so the handler keeps its data after the buffer is cleared
        // and refilled.
        ByteBuffer message = ByteBuffer.wrap(Arrays.copyOf(messageBufferBinary.array(), messageBufferBinary.position()));
        messageBufferBinary.clear();
        boolean partial = handler instanceof MessageHandler.Partial;
        if (logger.isLoggable(JeusMessage_WebSocketFrame._0035_LEVEL)) {
            logger.log(JeusMessage_WebSocketFrame._0035_LEVEL, JeusMessage_WebSocketFrame._0035, handler,
                    webSocketSession.getLoggableId(), partial, last);
        }
        try {
            if (partial) {
                ((MessageHandler.Partial<ByteBuffer>) handler).onMessage(message, last);
            } else {
                ((MessageHandler.Whole<ByteBuffer>) handler).onMessage(message);
            }
        } catch (Throwable t) {
            webSocketSession.getLocal().onError(webSocketSession, t);
        }
    }

    private static boolean isControl(byte opCode) {
        // Opcodes 8 to 15 have bit 3 set, which makes them control frames; close 0x8, ping 0x9 and
        // pong 0xA are among them, while data opcodes 0x0 to 0x7 are not.
        return (opCode & 0x08) != 0;
    }

    private static WebSocketIOException protocolError(int code, Object... args) {
        // Shorthand for the common case, a close with code PROTOCOL_ERROR.
        return closeError(CloseCodes.PROTOCOL_ERROR, code, args);
    }

    /** The error that closes the session with this code and message, cut to a close frame's 123 bytes. */
    private static WebSocketIOException closeError(CloseCodes closeCode, int code, Object... args) {
        String reason = JeusMessageBundles.getMessage(code, args);
        // 123 is the 125-byte control payload minus the 2-byte code. One char is removed per pass
        // until the UTF-8 form fits.
        while (reason.getBytes(Constants.UTF_8).length > 123) {
            reason = reason.substring(0, reason.length() - 1);
        }
        return new WebSocketIOException(new CloseReason(closeCode, reason));
    }

    /** The big-endian value of up to 8 bytes. */
    protected static long byteArrayToLong(byte[] bytes) {
        if (bytes.length > 8) {
            throw new IllegalArgumentException(JeusMessageBundles.getMessage(JeusMessage_WebSocketFrame._0006,
                    new Object[] { bytes.length }));
        }
        long result = 0;
        for (byte b : bytes) {
            // Each byte is shifted in from the right. Example: {0x01, 0x00} gives 256; an empty
            // array gives 0.
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    private static String hex(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Two hex digits per byte and 16 bytes per line. Example: byte 0x0A becomes "0a ".
            sb.append(String.format("%02x", bytes[offset + i])).append((i + 1) % 16 == 0 ? '\n' : ' ');
        }
        return sb.append('\n').toString();
    }
}
