// Stand-in start of the application server: the web container on 127.0.0.1 with one web module,
// /echo, whose @ServerEndpoint "/echo" answers every text message with the same text. The module
// is deployed through the project's WebSocketServletContainerInitializer.
package jeus.servlet.engine;

import javax.websocket.OnMessage;
import javax.websocket.server.ServerEndpoint;

import org.apache.tomcat.websocket.server.WebSocketServletContainerInitializer;

import jeus.servlet.deployment.descriptor.WebSocketDescriptor;

public class EchoServer {

    /** Usage: EchoServer [port] (default 8080; 0 picks a free one). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        WebContainer container = new WebContainer("127.0.0.1", port);
        container.start();
        container.deploy("/echo", new WebSocketDescriptor(), new WebSocketServletContainerInitializer(), Echo.class);
        System.out.println("echo endpoint at ws://127.0.0.1:" + container.getPort() + "/echo/echo");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                container.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        Thread.currentThread().join();
    }

    @ServerEndpoint("/echo")
    public static class Echo {

        @OnMessage
        public String echo(String message) {
            return message;
        }
    }
}
