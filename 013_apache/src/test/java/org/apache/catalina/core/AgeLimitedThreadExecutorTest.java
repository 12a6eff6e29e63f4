/*
 * Checks that AgeLimitedThreadExecutor is the executor that the tomcat/ base's HTTP connector runs
 * requests on, and that it does not keep a task reachable after running it. RepoTomcatBase loads
 * the server on a free port, and a valve records which thread serves the request.
 */
package org.apache.catalina.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
        // A one-element array lets the anonymous valve hand the thread name back, since the local
        // variable itself must be effectively final.
        String[] threadName = new String[1];
        // The valve is added before start, so the first request already passes through it.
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
            // The status is asserted as 404 for "/". What counts is that the request went through
            // the pipeline.
            assertEquals(404, c.getResponseCode());
            // The serving thread's name must start with the executor's prefix.
            assertTrue(threadName[0].startsWith(executor.getNamePrefix()), threadName[0]);
        } finally {
            catalina.stop();
        }
    }

    @Test
    void aCommandThatRanIsNotKeptReachable() throws Exception {
        AgeLimitedThreadExecutor executor = new AgeLimitedThreadExecutor();
        executor.start();
        try {
            // runOnce keeps the only strong reference to the task in its own frame, so after it
            // returns only the executor could still hold the task.
            WeakReference<Runnable> ran = runOnce(executor);
            // The test allows up to 50 rounds of gc plus 100 ms, about 5 s, before asserting the
            // task was collected.
            for (int i = 0; i < 50 && ran.get() != null; i++) {
                System.gc();
                Thread.sleep(100);
            }
            assertNull(ran.get());
        } finally {
            executor.stop();
        }
    }

    private static WeakReference<Runnable> runOnce(AgeLimitedThreadExecutor executor) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Runnable task = done::countDown;
        executor.execute(task);
        assertTrue(done.await(15, TimeUnit.SECONDS));
        return new WeakReference<Runnable>(task);
    }
}
