package org.apache.catalina.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.ServletException;

import org.apache.catalina.Service;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.startup.Catalina;
import org.apache.catalina.startup.RepoTomcatBase;
import org.apache.catalina.valves.ValveBase;
import org.junit.jupiter.api.Test;

/**
 * Starts the repo's tomcat/ base, whose HTTP connector runs on AgeLimitedThreadExecutor.
 */
class AgeLimitedThreadExecutorTest {

    @Test
    void theConnectorServesRequestsOnTheAgeLimitedExecutor() throws Exception {
        int port = RepoTomcatBase.freePort();
        Catalina catalina = RepoTomcatBase.load(port);
        Service service = catalina.getServer().findServices()[0];
        String[] threadName = new String[1];
        service.getContainer().getPipeline().addValve(new ValveBase() {
            @Override
            public void invoke(Request request, Response response) throws java.io.IOException, ServletException {
                threadName[0] = Thread.currentThread().getName();
                getNext().invoke(request, response);
            }
        });
        catalina.start();
        try {
            AgeLimitedThreadExecutor executor = assertInstanceOf(AgeLimitedThreadExecutor.class,
                    service.findExecutors()[0]);
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            assertEquals(404, c.getResponseCode());
            assertTrue(threadName[0].startsWith(executor.getNamePrefix()), threadName[0]);
        } finally {
            catalina.stop();
        }
    }
}
