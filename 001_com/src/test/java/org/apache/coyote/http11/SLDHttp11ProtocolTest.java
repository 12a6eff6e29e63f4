/*
 * Generates a fresh RSA keystore per test with keytool, then hands Tomcat its path, a free port
 * and the encrypted store password through https.* system properties before starting the repo's
 * base. One test makes a real HTTPS request that trusts only that keystore; the other checks that
 * an encrypted wrong password leaves the SLDHttp11Protocol connector FAILED.
 */
package org.apache.coyote.http11;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Catalina;
import org.apache.catalina.startup.RepoTomcatBase;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sap.businessone.sld.cipher.dpapi.JdpaCipherImpl;

/**
 * Starts the repo's tomcat/ base with its SLDHttp11Protocol connector on a keystore made here,
 * its password given encrypted through the https.keystorePass property.
 */
class SLDHttp11ProtocolTest {

    @TempDir
    Path dir;

    private File keystore;
    private int port;
    private Catalina catalina;

    @BeforeEach
    void keystore() throws Exception {
        keystore = dir.resolve("sld.keystore").toFile();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "tomcat", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1", "-keystore", keystore.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        // keytool exits with 0 on success; any other code fails the test before Tomcat is touched.
        assertEquals(0, keytool.waitFor());
    }

    @AfterEach
    void stop() throws Exception {
        catalina.stop();
        // The properties are process-wide, so they are cleared to keep one test's port and
        // password from reaching the next.
        System.clearProperty("https.port");
        System.clearProperty("https.keystoreFile");
        System.clearProperty("https.keystorePass");
    }

    @Test
    void answersHttpsWithTheEncryptedPassword() throws Exception {
        start(JdpaCipherImpl.getInstance().encrypt("changeit"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The keystore doubles as the trust store, so its self-signed certificate is the only one
        // trusted.
        trust.init(KeyStore.getInstance(keystore, "changeit".toCharArray()));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/").openConnection();
        c.setSSLSocketFactory(tls.getSocketFactory());
        // Getting any HTTP status proves the TLS handshake went through; the test expects 404 for
        // the root path.
        assertEquals(404, c.getResponseCode());
    }

    @Test
    void aWrongPasswordKeepsTheConnectorFromStarting() throws Exception {
        assertEquals(LifecycleState.FAILED, start(JdpaCipherImpl.getInstance().encrypt("wrong")).getState());
    }

    private Connector start(String encryptedPassword) throws Exception {
        // Two free ports are taken: one for HTTPS through the property, and one passed to load.
        port = RepoTomcatBase.freePort();
        System.setProperty("https.port", String.valueOf(port));
        System.setProperty("https.keystoreFile", keystore.getAbsolutePath());
        System.setProperty("https.keystorePass", encryptedPassword);
        catalina = RepoTomcatBase.load(RepoTomcatBase.freePort());
        catalina.start();
        // Only the first service is searched, and the first connector whose handler is an
        // SLDHttp11Protocol is returned.
        for (Connector connector : catalina.getServer().findServices()[0].findConnectors()) {
            if (connector.getProtocolHandler() instanceof SLDHttp11Protocol) {
                return connector;
            }
        }
        throw new AssertionError("no SLDHttp11Protocol connector in tomcat/conf/server.xml");
    }
}
