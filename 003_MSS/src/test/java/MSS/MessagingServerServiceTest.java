/*
 * Starts the repo's Tomcat base once for the class and posts document-style envelopes, each
 * holding a jeeps element, to urn:vehicles through the SOAP message router. One test checks that
 * the reply rewrites every jeep's user to military while keeping its colour, and that the service
 * printed each colour; the other checks that a jeep without a user yields a server fault.
 */
package MSS;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.startup.Catalina;
import org.apache.catalina.startup.RepoTomcatBase;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts the repo's tomcat/ base and posts vehicles envelopes to urn:vehicles through the SOAP
 * message router.
 */
class MessagingServerServiceTest {

    private static Catalina catalina;
    private static String router;

    @BeforeAll
    static void startTomcat() throws Exception {
        int port = RepoTomcatBase.freePort();
        catalina = RepoTomcatBase.load(port);
        catalina.start();
        router = "http://127.0.0.1:" + port + "/soap/servlet/messagerouter";
    }

    @AfterAll
    static void stopTomcat() throws Exception {
        catalina.stop();
    }

    @Test
    void everyJeepComesBackWithTheMilitaryUserAndItsColourIsPrinted() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The service runs in this JVM, so replacing System.out captures what it prints; the
        // finally block restores the real stream even if the post fails.
        System.setOut(new PrintStream(printed, true));
        Document reply;
        try {
            reply = post(200, "<jeep colour=\"green\" user=\"civilian\"/><jeep colour=\"sand\" user=\"farmer\"/>");
        } finally {
            System.setOut(stdout);
        }
        // The Body is found by its namespace, and its first descendant element is expected to be
        // the jeeps element.
        Element body = (Element) reply.getElementsByTagNameNS(
                "http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
        Element jeeps = (Element) body.getElementsByTagName("*").item(0);
        assertEquals("jeeps", jeeps.getTagName());
        NodeList jeep = jeeps.getElementsByTagName("jeep");
        assertEquals(2, jeep.getLength());
        assertEquals("green", ((Element) jeep.item(0)).getAttribute("colour"));
        assertEquals("military", ((Element) jeep.item(0)).getAttribute("user"));
        assertEquals("sand", ((Element) jeep.item(1)).getAttribute("colour"));
        assertEquals("military", ((Element) jeep.item(1)).getAttribute("user"));
        // Both colours must appear, in any order, and the whole output is shown if either
        // assertion fails.
        String out = printed.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("Printing jeep colour from within DOM: green"), out);
        assertTrue(out.contains("Printing jeep colour from within DOM: sand"), out);
    }

    @Test
    void aJeepWithoutAUserGivesAFault() throws Exception {
        Document fault = post(500, "<jeep colour=\"green\"/>");
        // The fault code is compared with its SOAP-ENV prefix, as written in the reply.
        assertEquals("SOAP-ENV:Server", fault.getElementsByTagName("faultcode").item(0).getTextContent());
    }

    private static Document post(int status, String jeeps) throws Exception {
        // No namespace is declared on jeeps or jeep, so they are unqualified inside the
        // s:vehiclesSOAP element.
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Body><s:vehiclesSOAP xmlns:s=\"urn:vehicles\"><jeeps>" + jeeps
                + "</jeeps></s:vehiclesSOAP></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        return RepoTomcatBase.postSoap(router, envelope, status);
    }
}
