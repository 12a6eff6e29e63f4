/*
 * Runs a web container on loopback and exercises WebSocket endpoints end to end across three
 * modules. /app holds most endpoints, a Basic-authenticated area, a session servlet and
 * distributed user properties. /idle has a one-second idle limit, and /gone exists to be
 * undeployed while a session is open. Normal traffic goes through Client, which queues each JDK
 * client event as text for next() to poll. Raw writes handshakes and frames byte by byte where a
 * test needs input the JDK client will not produce. The static closes queue is filled by
 * Echo.close and shared across tests.
 */
package org.apache.tomcat.websocket.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Extension;
import javax.websocket.HandshakeResponse;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.PongMessage;
import javax.websocket.SendHandler;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.websocket.AsyncSendCompletionHandler;
import org.apache.tomcat.websocket.CaseInsensitiveHeaderNameMap;
import org.apache.tomcat.websocket.WebSocketRemoteEndpointImplBase;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jeus.io.buffer.Buffer;
import jeus.servlet.deployment.descriptor.WebSocketDescriptor;
import jeus.servlet.engine.WebContainer;
import jeus.servlet.engine.WebContainer.WebModule;

/**
 * The WebSocket server in the stand-in web container on 127.0.0.1, driven over loopback by the
 * JDK's WebSocket client, and by raw frames where the rules are under test.
 */
class WebSocketServerTest {

    /**
     * A fixed client key. The handshake test checks for the exact Sec-WebSocket-Accept value that
     * the server must derive from it.
     */
    private static final String KEY = "dGhlIHNhbXBsZSBub25jZQ==";
    /**
     * Credentials for the single user that TestRealm accepts.
     */
    private static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes());
    /**
     * Every Echo session across all tests adds its close reason here, so a test that reads it must
     * clear it first.
     */
    private static final BlockingQueue<String> closes = new LinkedBlockingQueue<>();

    private static WebContainer server;
    private static WebModule app;
    private static WebModule gone;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 is passed here, and the real port is read after start into port, from which every
        // client builds its URL.
        server = new WebContainer("127.0.0.1", 0);
        WebSocketDescriptor descriptor = new WebSocketDescriptor();
        // Text messages longer than 1024 bytes are refused; the frame-rules test sends 2000 bytes
        // to get close code 1009.
        descriptor.setMaxIncomingTextMessageBufferSize(1024);
        // The props test relies on this to find the user properties inside the HTTP session.
        descriptor.setDistributedSessionEnabled(true);
        // The initializer receives the listed classes. AppConfig then decides which programmatic
        // and annotated endpoints are actually deployed.
        app = server.deploy("/app", descriptor, new WebSocketServletContainerInitializer(), AppConfig.class,
                Echo.class, Room.class, Parts.class, Async.class, Closer.class, Private.class, Props.class,
                Chat.class, Hidden.class);
        Tomcat.addServlet(app, "session", new SessionServlet());
        app.addServletMappingDecoded("/session/*", "session");
        app.addServletMappingDecoded("/private/session/*", "session");
        SecurityConstraint constraint = new SecurityConstraint();
        SecurityCollection collection = new SecurityCollection();
        collection.addPattern("/private/*");
        constraint.addCollection(collection);
        // Only principals holding the role user get through; TestRealm gives alice exactly that
        // role.
        constraint.addAuthRole("user");
        app.addConstraint(constraint);
        app.addSecurityRole("user");
        app.setLoginConfig(new LoginConfig("BASIC", null, null, null));
        BasicAuthenticator authenticator = new BasicAuthenticator();
        // Keeping the id through authentication lets the id returned by the first GET stay valid
        // as the cookie on the later WebSocket handshake.
        authenticator.setChangeSessionIdOnAuthentication(false);
        app.getPipeline().addValve(authenticator);
        app.setRealm(new TestRealm());

        WebSocketDescriptor idle = new WebSocketDescriptor();
        // A one-second idle limit checked every second should close an untouched session within
        // about two seconds, inside the six-second wait of the idle test.
        idle.setMaxSessionIdleTimeoutInMillis(1000);
        idle.setMonitoringPeriodInMillis(1000);
        server.deploy("/idle", idle, new WebSocketServletContainerInitializer(), Echo.class);
        // Kept so that the undeploy test can remove this module while a session is still open on
        // it.
        gone = server.deploy("/gone", new WebSocketDescriptor(), new WebSocketServletContainerInitializer(), Echo.class);
        server.start();
        port = server.getPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    void deploymentRegistersTheContainerFilterAndListenersAndOnlyWhatTheConfigReturns() throws Exception {
        // The container is published under the attribute name that the javax.websocket API fixes.
        Object container = app.getServletContext().getAttribute("javax.websocket.server.ServerContainer");
        WebSocketServerContainer serverContainer = assertInstanceOf(WebSocketServerContainer.class, container);
        assertNotNull(app.getServletContext().getFilterRegistration(WebSocketFilter.FILTER_NAME));
        Set<Class<?>> listeners = new HashSet<>();
        for (Object listener : app.getApplicationLifecycleListeners()) {
            listeners.add(listener.getClass());
        }
        assertTrue(listeners.contains(WebSocketSessionListener.class));
        assertTrue(listeners.contains(WebSocketContextListener.class));
        // Adding an endpoint after deployment has finished is refused.
        assertThrows(IllegalStateException.class, () -> serverContainer.addEndpoint(Hidden.class));
        try (Raw raw = new Raw()) {
            // AppConfig removed Hidden, so an upgrade to its path finds no endpoint and ends in
            // 404.
            assertTrue(raw.request("/app/hidden", Raw.UPGRADE).startsWith("HTTP/1.1 404"));
        }

        WebModule dup = null;
        // Two endpoints on /echo must make the deployment fail.
        try {
            dup = server.deploy("/dup", new WebSocketDescriptor(), new WebSocketServletContainerInitializer(),
                    Echo.class, EchoTwin.class);
        } catch (IllegalStateException e) {
            // the module failed to start
        }
        if (dup != null) {
            // Either failure form is accepted: an exception from deploy, or a module left
            // unavailable.
            assertFalse(dup.getState().isAvailable());
        }
    }

    @Test
    void handshakeAcceptsWithSubprotocolExtensionAndTheConfiguratorsHeader() throws Exception {
        try (Raw raw = new Raw()) {
            // The client offers subprotocols x, then chat, and extensions x-other, then x-test
            // with a parameter. Chat supports only chat and installs only x-test.
            String head = raw.request("/app/chat", "Upgrade: websocket", "Connection: keep-alive, Upgrade",
                    "Sec-WebSocket-Key: " + KEY, "Sec-WebSocket-Version: 13", "Sec-WebSocket-Protocol: x, chat",
                    "Sec-WebSocket-Extensions: x-other, x-test; a=1");
            assertTrue(head.startsWith("HTTP/1.1 101"), head);
            // The accept value depends on KEY alone, so it can be checked exactly.
            assertTrue(head.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="), head);
            assertTrue(head.contains("Sec-WebSocket-Protocol: chat"), head);
            // Only the installed extension's name comes back; the client's a=1 is not echoed.
            assertTrue(head.contains("Sec-WebSocket-Extensions: x-test"), head);
            // Shows that HeaderConfigurator.modifyHandshake ran and that its header reached the
            // 101 response.
            assertTrue(head.contains("X-Configured: yes"), head);
            // 0x81 is a final text frame. It is masked because client frames must be, as the
            // frame-rules test shows.
            raw.frame(0x81, "hi".getBytes(), true);
            // readFrame skips frames with other opcodes until a text frame arrives.
            assertEquals("chat:hi", new String(raw.readFrame(0x1), StandardCharsets.UTF_8));
        }
    }

    @Test
    void echoAndPathParametersOfEachSession() throws Exception {
        Client echo = Client.connect("/app/echo");
        echo.ws.sendText("hello", true).join();
        assertEquals("text:hello:true", echo.next());
        echo.ws.sendBinary(ByteBuffer.wrap("bytes".getBytes()), true).join();
        assertEquals("binary:bytes:true", echo.next());

        // Two sessions of the same endpoint each receive their own {id} value.
        Client a = Client.connect("/app/room/a");
        Client b = Client.connect("/app/room/b");
        a.ws.sendText("x", true).join();
        b.ws.sendText("y", true).join();
        assertEquals("text:a:x:true", a.next());
        assertEquals("text:b:y:true", b.next());
    }

    @Test
    void badUpgradesGetTheirStatusAndOtherRequestsPassDownTheChain() throws Exception {
        try (Raw raw = new Raw()) {
            // The Sec-WebSocket-Key header is missing, so the server answers 400.
            assertTrue(raw.request("/app/echo", "Upgrade: websocket", "Connection: Upgrade",
                    "Sec-WebSocket-Version: 13").startsWith("HTTP/1.1 400"));
        }
        try (Raw raw = new Raw()) {
            String head = raw.request("/app/echo", "Upgrade: websocket", "Connection: Upgrade",
                    "Sec-WebSocket-Key: " + KEY, "Sec-WebSocket-Version: 8");
            // An unsupported version gets 426, with a header naming 13, the version the server
            // speaks.
            assertTrue(head.startsWith("HTTP/1.1 426"), head);
            assertTrue(head.contains("Sec-WebSocket-Version: 13"), head);
        }
        try (Raw raw = new Raw()) {
            // The Connection header is missing, so this is not a valid upgrade and the server
            // answers 400.
            assertTrue(raw.request("/app/echo", "Upgrade: websocket", "Sec-WebSocket-Key: " + KEY,
                    "Sec-WebSocket-Version: 13").startsWith("HTTP/1.1 400"));
        }
        try (Raw raw = new Raw()) {
            // A plain GET with no upgrade headers passes down the chain; nothing serves /app/echo
            // over HTTP, so the answer is 404.
            assertTrue(raw.request("/app/echo").startsWith("HTTP/1.1 404"));
        }
    }

    @Test
    void partialMessagesBothWaysWithAPingBetweenTheServersFragments() throws Exception {
        Client client = Client.connect("/app/parts");
        // The client sends ab and cd as two fragments of one message. Parts joins them and replies
        // with ab as a non-final fragment, then a ping, then |cd as the final fragment. This shows
        // a control frame may sit between the fragments of one message.
        client.ws.sendText("ab", false).join();
        client.ws.sendText("cd", true).join();
        assertEquals("text:ab:false", client.next());
        assertEquals("ping:p", client.next());
        assertEquals("text:|cd:true", client.next());
    }

    @Test
    void asyncSendsReportThroughTheFutureAndTheSendHandlerAndBatchesWaitForTheFlush() throws Exception {
        Client client = Client.connect("/app/async");
        // Three replies arrive in order: future: completes before handler: starts, and done: is
        // sent from the handler callback after handler: succeeds.
        client.ws.sendText("m", true).join();
        assertEquals("text:future:m:true", client.next());
        assertEquals("text:handler:m:true", client.next());
        assertEquals("text:done:m:true", client.next());
        // With batching on, one and two wait in the buffer until flushBatch, then arrive in send
        // order.
        client.ws.sendText("batch", true).join();
        assertEquals("text:one:true", client.next());
        assertEquals("text:two:true", client.next());
    }

    @Test
    void pingIsAnsweredAndAPongReachesItsHandler() throws Exception {
        Client client = Client.connect("/app/echo");
        // The server answers the ping with a pong carrying the same bytes.
        client.ws.sendPing(ByteBuffer.wrap("are you there".getBytes())).join();
        assertEquals("pong:are you there", client.next());
        // An unsolicited pong reaches Echo.pong, whose return value comes back as a text message.
        client.ws.sendPong(ByteBuffer.wrap("unasked".getBytes())).join();
        assertEquals("text:pong:unasked:true", client.next());
    }

    @Test
    void closeCodesTravelBothWays() throws Exception {
        Client client = Client.connect("/app/closer");
        // Closer closes with the code given in the message text, here 4000 with reason bye.
        client.ws.sendText("4000", true).join();
        assertEquals("close:4000:bye", client.next());

        // Earlier Echo sessions may already have left their reasons in the queue, so it is cleared
        // first.
        closes.clear();
        Client echo = Client.connect("/app/echo");
        echo.ws.sendClose(1000, "done").get(5, TimeUnit.SECONDS);
        // Echo's OnClose saw the client's code and reason.
        assertEquals("1000:done", closes.poll(5, TimeUnit.SECONDS));
        // The server's answering close frame reaches the client.
        assertTrue(echo.next().startsWith("close:1000"));
    }

    @Test
    void anIdleSessionExpiresOnTheBackgroundTick() throws Exception {
        Client client = Client.connect("/idle/echo");
        // Six seconds covers the one-second idle limit plus a monitoring period.
        assertTrue(client.next(6).startsWith("close:1001:"));
    }

    @Test
    void theEndOfTheHttpSessionClosesItsAuthenticatedSessions() throws Exception {
        // An authenticated GET through the protected route creates the HTTP session and returns
        // its id.
        String id = get("/app/private/session", "Authorization", BASIC);
        // The handshake carries the credentials, to pass the constraint, and the session cookie,
        // which ties the WebSocket session to that HTTP session.
        Client client = Client.connect("/app/private/ws", "Authorization", BASIC, "Cookie", "JSESSIONID=" + id);
        client.ws.sendText("who", true).join();
        assertEquals("text:alice:true", client.next());
        get("/app/private/session/invalidate", "Authorization", BASIC, "Cookie", "JSESSIONID=" + id);
        // Invalidating the HTTP session closes the tied WebSocket session with 1008.
        assertTrue(client.next().startsWith("close:1008:"));
    }

    @Test
    void distributedUserPropertiesKeepTheSerializableOnesInTheHttpSession() throws Exception {
        String id = get("/app/session");
        Client client = Client.connect("/app/props", "Cookie", "JSESSIONID=" + id);
        client.ws.sendText("get", true).join();
        // Inside the session both properties are visible: greeting, and the non-serializable local
        // object.
        assertEquals("text:hi,true:true", client.next());
        Object map = app.getManager().findSession(id).getSession().getAttribute("/app-jeus.websocket.DistributedMap");
        assertEquals("hi", ((Map<?, ?>) map).get("greeting"));
        // Object is not Serializable, so local is kept out of the copy stored in the HTTP session.
        assertFalse(((Map<?, ?>) map).containsKey("local"));
    }

    @Test
    void undeployDestroysTheContainerWhichClosesSessionsGoingAway() throws Exception {
        Client client = Client.connect("/gone/echo");
        client.ws.sendText("still here", true).join();
        assertEquals("text:still here:true", client.next());
        // Undeploying destroys the container through WebSocketContextListener, and the open
        // session is closed with 1001.
        server.undeploy(gone);
        assertTrue(client.next().startsWith("close:1001:"));
    }

    // ------------------------------------------------------------------ frame rules

    @Test
    void framesThatBreakTheRulesCloseTheSessionWithTheirCode() throws Exception {
        try (Raw raw = Raw.open("/app/echo")) {
            // An unmasked client text frame breaks the protocol, so the session closes with 1002.
            raw.frame(0x81, "unmasked".getBytes(), false);
            assertEquals(1002, raw.closeCode());
        }
        try (Raw raw = Raw.open("/app/echo")) {
            // 0x09 without the FIN bit is a fragmented ping. Control frames may not be fragmented,
            // so the close code is 1002.
            raw.frame(0x09, "ping".getBytes(), true);
            assertEquals(1002, raw.closeCode());
        }
        try (Raw raw = Raw.open("/app/echo")) {
            // 0xC3 starts a two-byte UTF-8 sequence, but 0x28 is not a continuation byte, so the
            // text is invalid UTF-8 and the close code is 1007.
            raw.frame(0x81, new byte[] { (byte) 0xC3, 0x28 }, true);
            assertEquals(1007, raw.closeCode());
        }
        try (Raw raw = Raw.open("/app/echo")) {
            // 2000 bytes exceeds the 1024-byte limit set in start, giving 1009; this also
            // exercises the 16-bit length form in frame.
            raw.frame(0x81, new byte[2000], true);
            assertEquals(1009, raw.closeCode());
        }
    }

    @Test
    void anOpenThatThrowsClosesTheSessionWith1011() throws Exception {
        // Failing.onOpen throws, so the server closes the session with 1011.
        try (Raw raw = Raw.open("/app/failing")) {
            assertEquals(1011, raw.closeCode());
        }
    }

    @Test
    void aMaskedFrameCarriesTheMaskedRemainingBytesItsHeaderCounts() throws Exception {
        ByteBuffer[] sent = new ByteBuffer[1];
        // Subclassing the remote endpoint directly captures the outgoing frame's first buffer with
        // no session or socket involved.
        WebSocketRemoteEndpointImplBase masked = new WebSocketRemoteEndpointImplBase(1000) {
            @Override
            protected Future<Void> writeByNIOStreamHandler(Buffer[] buffers, long timeout,
                    AsyncSendCompletionHandler handler) throws IOException {
                sent[0] = buffers[0].getByteBuffer();
                throw new IOException("captured"); // no session to update after the write
            }

            @Override
            protected boolean isMasked() {
                return true;
            }

            @Override
            protected int getBatchingBufferSize() {
                return 0;
            }

            @Override
            protected AsyncSendCompletionHandler generateCompletionHandler(SendHandler handler) {
                return null;
            }

            @Override
            protected void doClose() {
            }
        };
        ByteBuffer ping = ByteBuffer.wrap("-abc".getBytes());
        // Position 1 skips the leading dash, leaving three remaining bytes; the frame must carry
        // only those three.
        ping.position(1);
        assertThrows(IOException.class, () -> masked.sendPing(ping));
        byte[] frame = new byte[sent[0].remaining()];
        sent[0].get(frame);
        // 2 header bytes, 4 mask bytes and 3 payload bytes make 9.
        assertEquals(9, frame.length);
        // The second byte holds the mask bit 0x80 and the length 3.
        assertEquals(0x80 | 3, frame[1] & 0xFF);
        for (int i = 0; i < 3; i++) {
            // The mask sits at bytes 2 to 5. With fewer than four payload bytes, mask index i
            // equals i mod 4.
            frame[6 + i] ^= frame[2 + i];
        }
        assertEquals("abc", new String(frame, 6, 3, StandardCharsets.US_ASCII));
    }

    @Test
    void aHeaderRemovedByItsOwnSpellingIsGone() {
        // Puts and removes under the same spelling, then asks under another spelling to show the
        // name is really gone.
        Map<String, List<String>> headers = new CaseInsensitiveHeaderNameMap(new HashMap<>(), false);
        headers.put("X-Name", List.of("v"));
        headers.remove("X-Name");
        assertFalse(headers.containsKey("x-name"));
    }

    // ------------------------------------------------------------------ the web module

    public static class AppConfig implements ServerApplicationConfig {
        @Override
        public Set<ServerEndpointConfig> getEndpointConfigs(Set<Class<? extends Endpoint>> scanned) {
            // The programmatic endpoints are built here: Chat, with subprotocol chat, extension
            // x-test and HeaderConfigurator, and Failing.
            Extension extension = new Extension() {
                @Override
                public String getName() {
                    return "x-test";
                }

                @Override
                public List<Parameter> getParameters() {
                    return List.of();
                }
            };
            return Set.of(ServerEndpointConfig.Builder.create(Chat.class, "/chat").subprotocols(List.of("chat"))
                    .extensions(List.of(extension)).configurator(new HeaderConfigurator()).build(),
                    ServerEndpointConfig.Builder.create(Failing.class, "/failing").build());
        }

        @Override
        public Set<Class<?>> getAnnotatedEndpointClasses(Set<Class<?>> scanned) {
            Set<Class<?>> result = new HashSet<>(scanned);
            // Returns every scanned annotated class except Hidden, which is therefore never
            // deployed and its path gives 404.
            result.remove(Hidden.class);
            return result;
        }
    }

    public static class HeaderConfigurator extends ServerEndpointConfig.Configurator {
        @Override
        public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
            // Adds a header to the 101 response, which the handshake test checks for.
            response.getHeaders().put("X-Configured", List.of("yes"));
        }
    }

    public static class Chat extends Endpoint {
        @Override
        public void onOpen(Session session, EndpointConfig config) {
            session.addMessageHandler(String.class, message -> {
                try {
                    session.getBasicRemote().sendText("chat:" + message);
                } catch (IOException e) {
                    // The message handler cannot throw a checked exception, so the IOException is
                    // rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    public static class Failing extends Endpoint {
        @Override
        public void onOpen(Session session, EndpointConfig config) {
            // Thrown from onOpen so that the 1011 close can be tested.
            throw new IllegalStateException("open failed");
        }
    }

    @ServerEndpoint("/echo")
    public static class Echo {
        @OnMessage
        public String text(String message) {
            return message;
        }

        @OnMessage
        public ByteBuffer binary(ByteBuffer message) {
            return message;
        }

        @OnMessage
        public String pong(PongMessage pong) {
            // Decodes the pong's application data as UTF-8 and returns it as a text reply.
            return "pong:" + StandardCharsets.UTF_8.decode(pong.getApplicationData());
        }

        @OnClose
        public void close(CloseReason reason) {
            // Records the close as code:reason, for example 1000:done, for
            // closeCodesTravelBothWays.
            closes.add(reason.getCloseCode().getCode() + ":" + reason.getReasonPhrase());
        }
    }

    /**
     * Shares Echo's path, so deploying both in one module must fail.
     */
    @ServerEndpoint("/echo")
    public static class EchoTwin extends Echo {
    }

    @ServerEndpoint("/hidden")
    public static class Hidden extends Echo {
    }

    @ServerEndpoint("/room/{id}")
    public static class Room {
        @OnMessage
        public String text(String message, @PathParam("id") String id) {
            return id + ":" + message;
        }
    }

    @ServerEndpoint("/parts")
    public static class Parts {
        /**
         * The default configurator makes a new instance per connection, so this buffer holds only
         * one session's message.
         */
        private final StringBuilder received = new StringBuilder();

        @OnMessage
        public void part(String part, boolean last, Session session) throws IOException {
            received.append(part);
            if (last) {
                String message = received.toString();
                // Splits the reply after two characters so that the ping can be sent between the
                // two fragments.
                session.getBasicRemote().sendText(message.substring(0, 2), false);
                session.getBasicRemote().sendPing(ByteBuffer.wrap("p".getBytes()));
                session.getBasicRemote().sendText("|" + message.substring(2), true);
            }
        }
    }

    @ServerEndpoint("/async")
    public static class Async {
        @OnMessage
        public void text(String message, Session session) throws Exception {
            if ("batch".equals(message)) {
                // Once batching is allowed, both basic and async sends stay buffered until
                // flushBatch.
                session.getBasicRemote().setBatchingAllowed(true);
                session.getBasicRemote().sendText("one");
                session.getAsyncRemote().sendText("two");
                session.getBasicRemote().flushBatch();
                return;
            }
            // Waiting on the Future ensures future: is sent before handler:.
            session.getAsyncRemote().sendText("future:" + message).get(5, TimeUnit.SECONDS);
            session.getAsyncRemote().sendText("handler:" + message, result -> {
                if (result.isOK()) {
                    // done: is sent only after handler: has completed successfully.
                    session.getAsyncRemote().sendText("done:" + message);
                }
            });
        }
    }

    @ServerEndpoint("/closer")
    public static class Closer {
        @OnMessage
        public void text(String code, Session session) throws IOException {
            // The message text is parsed as the close code; the test sends 4000.
            session.close(new CloseReason(CloseReason.CloseCodes.getCloseCode(Integer.parseInt(code)), "bye"));
        }
    }

    @ServerEndpoint("/private/ws")
    public static class Private {
        @OnMessage
        public String text(String message, Session session) {
            // The principal is the one from the Basic login made on the handshake.
            return session.getUserPrincipal().getName();
        }
    }

    @ServerEndpoint("/props")
    public static class Props {
        @OnOpen
        public void open(Session session) {
            // greeting is a String, and therefore serializable.
            session.getUserProperties().put("greeting", "hi");
            // A bare Object is not serializable, so local must stay out of the distributed map.
            session.getUserProperties().put("local", new Object());
        }

        @OnMessage
        public String text(String message, Session session) {
            Map<String, Object> properties = session.getUserProperties();
            return properties.get("greeting") + "," + (properties.get("local") != null);
        }
    }

    /** GET creates the HTTP session and answers its id; GET …/invalidate ends it. */
    public static class SessionServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // /invalidate ends the session named by the cookie; any other path creates or reuses a
            // session and prints its id.
            if ("/invalidate".equals(req.getPathInfo())) {
                req.getSession().invalidate();
            } else {
                resp.getWriter().print(req.getSession(true).getId());
            }
        }
    }

    static class TestRealm extends RealmBase {
        @Override
        protected String getPassword(String username) {
            // alice with password secret is the only login that succeeds.
            return "alice".equals(username) ? "secret" : null;
        }

        @Override
        protected Principal getPrincipal(String username) {
            return new GenericPrincipal(username, "secret", List.of("user"));
        }
    }

    // ------------------------------------------------------------------ clients

    private static String get(String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        // Headers are given as name and value pairs, so the array must have an even length.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200, such as a failed Basic login, fails the test here.
        assertEquals(200, response.statusCode());
        return response.body();
    }

    /** The JDK client; each event it gets is queued as text. */
    static final class Client implements WebSocket.Listener {
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        private WebSocket ws;

        static Client connect(String path, String... headers) throws Exception {
            Client client = new Client();
            WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder();
            for (int i = 0; i < headers.length; i += 2) {
                builder.header(headers[i], headers[i + 1]);
            }
            // The handshake must finish within five seconds.
            client.ws = builder.buildAsync(URI.create("ws://127.0.0.1:" + port + path), client).get(5, TimeUnit.SECONDS);
            return client;
        }

        String next() throws InterruptedException {
            return next(5);
        }

        String next(int seconds) throws InterruptedException {
            // poll returns null on timeout, so a missing event fails the next assertion instead of
            // hanging.
            return events.poll(seconds, TimeUnit.SECONDS);
        }

        private CompletionStage<?> add(WebSocket webSocket, String event) {
            events.add(event);
            // The JDK client delivers one more message only after request(1); without it the
            // listener would stop after its first event.
            webSocket.request(1);
            // Returning null tells the JDK client that the data may be released at once.
            return null;
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            return add(webSocket, "text:" + data + ":" + last);
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            return add(webSocket, "binary:" + StandardCharsets.UTF_8.decode(data) + ":" + last);
        }

        @Override
        public CompletionStage<?> onPing(WebSocket webSocket, ByteBuffer message) {
            return add(webSocket, "ping:" + StandardCharsets.UTF_8.decode(message));
        }

        @Override
        public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message) {
            return add(webSocket, "pong:" + StandardCharsets.UTF_8.decode(message));
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // No request is made here, since nothing follows a close.
            events.add("close:" + statusCode + ":" + reason);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            events.add("error:" + error);
        }
    }

    /** A plain socket for handshakes and frames the JDK client will not send. */
    static final class Raw implements Closeable {
        /**
         * The minimum header set for a valid upgrade request.
         */
        static final String[] UPGRADE = { "Upgrade: websocket", "Connection: Upgrade", "Sec-WebSocket-Key: " + KEY,
                "Sec-WebSocket-Version: 13" };
        private final Socket socket;
        private final DataInputStream in;
        private final OutputStream out;

        Raw() throws IOException {
            socket = new Socket("127.0.0.1", port);
            // A read timeout makes a missing response fail after five seconds rather than block.
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        static Raw open(String path) throws IOException {
            Raw raw = new Raw();
            assertTrue(raw.request(path, UPGRADE).startsWith("HTTP/1.1 101"));
            return raw;
        }

        /** Sends a GET with these header lines and answers the response head. */
        String request(String path, String... headerLines) throws IOException {
            StringBuilder request = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n");
            for (String line : headerLines) {
                request.append(line).append("\r\n");
            }
            out.write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // Reads one byte at a time up to the blank line that ends the head, so no frame bytes
            // after a 101 are consumed.
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                head.write(in.readUnsignedByte());
            }
            return head.toString(StandardCharsets.ISO_8859_1);
        }

        void frame(int firstByte, byte[] payload, boolean masked) throws IOException {
            // A fixed mask key is enough for these tests.
            byte[] mask = { 1, 2, 3, 4 };
            out.write(firstByte);
            int maskBit = masked ? 0x80 : 0;
            // Lengths up to 125 fit in the second byte. Longer payloads, up to 65535, use marker
            // 126 followed by a 16-bit length.
            if (payload.length < 126) {
                out.write(maskBit | payload.length);
            } else {
                out.write(maskBit | 126);
                out.write(payload.length >> 8);
                out.write(payload.length & 0xFF);
            }
            if (masked) {
                out.write(mask);
            }
            for (int i = 0; i < payload.length; i++) {
                // Each payload byte is XORed with mask byte i mod 4.
                out.write(masked ? payload[i] ^ mask[i & 3] : payload[i]);
            }
            out.flush();
        }

        /** The payload of the next frame of this opcode, skipping others. */
        byte[] readFrame(int opCode) throws IOException {
            while (true) {
                int b0 = in.readUnsignedByte();
                // The mask bit is dropped because server frames carry no mask key.
                int length = in.readUnsignedByte() & 0x7F;
                if (length == 126) {
                    // Marker 126 means a 16-bit big-endian length follows.
                    length = in.readUnsignedShort();
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                // The low four bits hold the opcode: 0x1 is text and 0x8 is close.
                if ((b0 & 0x0F) == opCode) {
                    return payload;
                }
            }
        }

        int closeCode() throws IOException {
            byte[] payload = readFrame(0x8);
            // The first two payload bytes hold the close code, big-endian: 0x03 0xEA gives 1002.
            return ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
