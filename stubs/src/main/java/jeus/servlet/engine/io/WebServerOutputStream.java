// Stand-in for the application server's servlet output stream; hands on to the upgraded Tomcat
// stream, and in write-event mode gives the stream handler that writes the frames.
package jeus.servlet.engine.io;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import jeus.io.impl.nio.handler.NIOStreamHandler;

public class WebServerOutputStream extends ServletOutputStream {

    private final ServletOutputStream out;
    private NIOStreamHandler streamHandler;

    public WebServerOutputStream(ServletOutputStream out) {
        this.out = out;
    }

    /** Switches the stream to handler mode; the stand-in writes on the handler's thread either way. */
    public synchronized void prepareWriteEvent(boolean blocking) {
        if (streamHandler == null) {
            streamHandler = new NIOStreamHandler(out);
        }
    }

    /** The handler made by prepareWriteEvent, or null before it. */
    public synchronized NIOStreamHandler getNonBlockingModeStreamHandler() {
        return streamHandler;
    }

    public synchronized void closeHandler() {
        if (streamHandler != null) {
            streamHandler.close();
        }
    }

    @Override
    public boolean isReady() {
        return out.isReady();
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
        out.setWriteListener(writeListener);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
