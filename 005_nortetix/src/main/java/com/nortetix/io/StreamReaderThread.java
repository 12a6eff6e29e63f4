/*
 * Drains an input stream on a daemon thread, 8192 bytes at a time, and passes each read's buffer
 * and byte count to the subclass's receivedChunk until end of stream. An IOException from either
 * step is logged at FINE and ends the thread.
 */
package com.nortetix.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a stream to its end on its own thread, handing each chunk that it reads to receivedChunk.
 */
public abstract class StreamReaderThread extends Thread {
    private static final Logger log = Logger.getLogger(StreamReaderThread.class.getName());

    private final InputStream in;

    public StreamReaderThread(InputStream in) {
        super("StreamReaderThread");
        this.in = in;
        setDaemon(true);
    }

    public void run() {
        final byte[] buffer = new byte[8192];
        try {
            int read;
            // The same buffer is reused for every read, so receivedChunk must use the first
            // readSize bytes before returning.
            while ((read = in.read(buffer)) != -1) {
                receivedChunk(buffer, read);
            }
        } catch (IOException e) {
            log.log(Level.FINE, "Stopped reading stream", e);
        }
    }

    protected abstract void receivedChunk(byte[] buffer, int readSize) throws IOException;
}
