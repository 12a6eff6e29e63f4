// Stand-in for the application server's upgraded connection: Tomcat's WebConnection with the
// server's stream types (non-blocking input, output with a stream handler).
package jeus.servlet.std31.http;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;

import jeus.servlet.engine.io.ServletInputStreamImpl;
import jeus.servlet.engine.io.WebServerOutputStream;

public class WebConnection implements javax.servlet.http.WebConnection {

    private final javax.servlet.http.WebConnection connection;
    private ServletInputStreamImpl in;
    private WebServerOutputStream out;

    public WebConnection(javax.servlet.http.WebConnection connection) {
        this.connection = connection;
    }

    @Override
    public synchronized ServletInputStream getInputStream() throws IOException {
        if (in == null) {
            in = new ServletInputStreamImpl(connection.getInputStream());
        }
        return in;
    }

    @Override
    public synchronized ServletOutputStream getOutputStream() throws IOException {
        if (out == null) {
            out = new WebServerOutputStream(connection.getOutputStream());
        }
        return out;
    }

    @Override
    public void close() throws Exception {
        synchronized (this) {
            if (out != null) {
                out.closeHandler();
            }
        }
        connection.close();
    }
}
