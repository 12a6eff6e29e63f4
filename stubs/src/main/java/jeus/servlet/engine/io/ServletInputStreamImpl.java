// Stand-in for the application server's servlet input stream; hands on to the upgraded Tomcat
// stream, which reads without blocking once a read listener is set.
package jeus.servlet.engine.io;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

public class ServletInputStreamImpl extends ServletInputStream {

    private final ServletInputStream in;

    public ServletInputStreamImpl(ServletInputStream in) {
        this.in = in;
    }

    @Override
    public boolean isFinished() {
        return in.isFinished();
    }

    @Override
    public boolean isReady() {
        return in.isReady();
    }

    @Override
    public void setReadListener(ReadListener readListener) {
        in.setReadListener(readListener);
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }
}
