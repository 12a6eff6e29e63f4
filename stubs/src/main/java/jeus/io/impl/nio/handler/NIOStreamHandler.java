// Stand-in for the application server's non-blocking stream handler of a connection. Writes run
// one after another on the connection's own writer thread, onto the upgraded Tomcat stream, so
// frames keep their order; the caller gets a Future and, when it passes one, a completion callback.
package jeus.io.impl.nio.handler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import jeus.io.buffer.Buffer;
import jeus.util.ThreadPoolThreadFactory;
import jeus.util.concurrent.CompletionHandler;

public class NIOStreamHandler {

    private final OutputStream out;
    private final ExecutorService writer =
            Executors.newSingleThreadExecutor(new ThreadPoolThreadFactory("NIOStreamHandler-writer", true));

    public NIOStreamHandler(OutputStream out) {
        this.out = out;
    }

    /**
     * Writes the buffers in order and flushes. The timeout (ms) is the caller's to enforce through
     * the Future; closeAfter closes the stream once written.
     */
    public Future<Void> write(Buffer[] buffers, int timeout, boolean closeAfter,
                              CompletionHandler<Void> handler) {
        FutureTask<Void> task = new FutureTask<>(() -> {
            try {
                for (Buffer buffer : buffers) {
                    ByteBuffer bb = buffer.getByteBuffer();
                    byte[] bytes = new byte[bb.remaining()];
                    bb.get(bytes);
                    out.write(bytes);
                }
                out.flush();
                if (closeAfter) {
                    out.close();
                }
            } catch (IOException | RuntimeException e) {
                if (handler != null) {
                    handler.failed(e);
                }
                throw e instanceof IOException ? e : new IOException(e);
            }
            if (handler != null) {
                handler.completed(null);
            }
            return null;
        });
        try {
            writer.execute(task);
        } catch (java.util.concurrent.RejectedExecutionException e) {
            task.cancel(false);
            if (handler != null) {
                handler.failed(new IOException("connection closed", e));
            }
        }
        return task;
    }

    public void close() {
        writer.shutdown();
    }
}
