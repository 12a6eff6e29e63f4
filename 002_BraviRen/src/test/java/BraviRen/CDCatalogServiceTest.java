/*
 * Starts the repo's Tomcat base once on a free port for the class and sends hand-built SOAP RPC
 * envelopes to urn:cd-catalog. Each call wraps the method's parameters in an RPC-encoded body
 * element and passes the expected HTTP status, together with the envelope, to
 * RepoTomcatBase.postSoap, and the reply is read as a DOM Document.
 */
package BraviRen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.apache.catalina.startup.Catalina;
import org.apache.catalina.startup.RepoTomcatBase;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts the repo's tomcat/ base and calls urn:cd-catalog through the SOAP RPC router.
 */
class CDCatalogServiceTest {

    private static Catalina catalina;
    private static String router;

    @BeforeAll
    static void startTomcat() throws Exception {
        int port = RepoTomcatBase.freePort();
        catalina = RepoTomcatBase.load(port);
        catalina.start();
        router = "http://127.0.0.1:" + port + "/soap/servlet/rpcrouter";
    }

    @AfterAll
    static void stopTomcat() throws Exception {
        catalina.stop();
    }

    @Test
    void anAddedCdIsFoundByGetArtistAndListedByListCd() throws Exception {
        // addCD's reply is not inspected; only its 200 status matters.
        call(200, "addCD", string("title", "Blue Train") + string("artist", "John Coltrane"));

        Element artist = returnOf(call(200, "getArtist", string("title", "Blue Train")));
        assertEquals("John Coltrane", artist.getTextContent());

        // listCD returns a map encoded as item elements with key and value children; the loop
        // keeps the value whose key is the added title.
        NodeList items = returnOf(call(200, "listCD", "")).getElementsByTagName("item");
        String found = null;
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            if ("Blue Train".equals(item.getElementsByTagName("key").item(0).getTextContent())) {
                found = item.getElementsByTagName("value").item(0).getTextContent();
            }
        }
        assertEquals("John Coltrane", found);

        Element unknown = returnOf(call(200, "getArtist", string("title", "No Such Title")));
        // An unknown title comes back as a return element carrying xsi:nil="true", that is, a
        // null.
        assertEquals("true", unknown.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"));
    }

    @Test
    void aNilArtistIsRefusedWithAFaultAndNotStored() throws Exception {
        // The artist is sent as an explicit nil, so the service sees null and answers with a SOAP
        // fault and HTTP 500.
        Document fault = call(500, "addCD", string("title", "Silence")
                + "<artist xsi:type=\"xsd:string\" xsi:nil=\"true\"/>");
        assertTrue(fault.getElementsByTagName("faultstring").item(0).getTextContent()
                .contains("Title and artist cannot be null."));

        // A later lookup still finds nothing, which shows the refused CD was not stored.
        Element artist = returnOf(call(200, "getArtist", string("title", "Silence")));
        assertEquals("true", artist.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"));
    }

    private static String string(String name, String value) {
        // Values are inserted unescaped, so they must not contain XML markup characters.
        return "<" + name + " xsi:type=\"xsd:string\">" + value + "</" + name + ">";
    }

    private static Element returnOf(Document reply) {
        // Takes the first return element in the reply, however deeply it is nested.
        return (Element) reply.getElementsByTagName("return").item(0);
    }

    private static Document call(int status, String method, String params) throws Exception {
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><SOAP-ENV:Body>"
                + "<ns1:" + method + " xmlns:ns1=\"urn:cd-catalog\""
                + " SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + params + "</ns1:" + method + "></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        return RepoTomcatBase.postSoap(router, envelope, status);
    }
}
