package org.apache.catalina.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Test helper: loads the repo's tomcat/ base with its HTTP connector on a given port and no
 * shutdown port, as the README's start does with its defaults.
 */
public final class RepoTomcatBase {

    private RepoTomcatBase() {
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Loads (does not start) the server; the caller starts and stops it. */
    public static Catalina load(int httpPort) {
        System.setProperty("catalina.base", new File("tomcat").getAbsolutePath());
        System.setProperty("catalina.home", new File("tomcat").getAbsolutePath());
        System.setProperty("http.port", String.valueOf(httpPort));
        System.setProperty("shutdown.port", "-1");
        Catalina catalina = new Catalina();
        catalina.setAwait(false);
        catalina.load();
        return catalina;
    }

    /** POSTs a SOAP envelope to a router of the soap web app, checks the status, parses the reply. */
    public static Document postSoap(String router, String envelope, int status) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(router).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.setRequestProperty("SOAPAction", "\"\"");
        try (OutputStream out = c.getOutputStream()) {
            out.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(status, c.getResponseCode());
        byte[] body;
        try (InputStream in = status == 200 ? c.getInputStream() : c.getErrorStream()) {
            body = in.readAllBytes();
        }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
    }
}
