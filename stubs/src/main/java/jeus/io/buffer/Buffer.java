// Stand-in for the application server's I/O buffer: a java.nio.ByteBuffer with chained puts.
package jeus.io.buffer;

import java.nio.ByteBuffer;

public class Buffer {

    private final ByteBuffer buffer;

    private Buffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static Buffer allocateDirect(int capacity) {
        return new Buffer(ByteBuffer.allocateDirect(capacity));
    }

    public Buffer put(ByteBuffer src) {
        buffer.put(src);
        return this;
    }

    public Buffer flip() {
        buffer.flip();
        return this;
    }

    public int remaining() {
        return buffer.remaining();
    }

    public int limit() {
        return buffer.limit();
    }

    /** The bytes between position and limit, for the stream handler to write. */
    public ByteBuffer getByteBuffer() {
        return buffer;
    }
}
