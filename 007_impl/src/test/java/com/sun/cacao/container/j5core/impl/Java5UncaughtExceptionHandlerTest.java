/*
 * Checks what Java5UncaughtExceptionHandler.init installs as the default uncaught-exception
 * handler. In-process, a thread dying of a RuntimeException yields three log records under
 * com.sun.cacao, and the VM keeps running. In a child JVM, an OutOfMemoryError in a worker thread
 * makes the VM exit with status 1 and print its VM-error text. The in-process test restores the
 * previous default handler and removes its log handler afterwards.
 */
package com.sun.cacao.container.j5core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class Java5UncaughtExceptionHandlerTest {

    @Test
    void anUncaughtRuntimeExceptionIsLoggedAndReachesTheContainersHandler() throws Exception {
        // Records are published on the dying thread and read later on the test thread, so a
        // concurrent list is used.
        List<LogRecord> records = new CopyOnWriteArrayList<>();
        Handler capture = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Records from child loggers such as com.sun.cacao.container.impl reach this handler too,
        // because by default records pass to parent loggers' handlers.
        Logger root = Logger.getLogger("com.sun.cacao");
        root.addHandler(capture);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Java5UncaughtExceptionHandler.init();
            Thread t = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "dying");
            t.start();
            // The uncaught handler runs on the dying thread before it terminates, so after join
            // all its records are already captured.
            t.join();
        } finally {
            // Restored in finally, so a failure in init or join cannot leave the handler installed
            // for later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
            root.removeHandler(capture);
        }
        // Expected order: a SEVERE record with the exception text, then "STACK TRACE" carrying the
        // throwable, then a container.impl record naming the thread.
        assertEquals("THREAD DEATH - UNCAUGHT THROWABLE : boom", records.get(0).getMessage());
        assertEquals(Level.SEVERE, records.get(0).getLevel());
        assertEquals("STACK TRACE", records.get(1).getMessage());
        assertEquals("boom", records.get(1).getThrown().getMessage());
        assertTrue(records.get(2).getLoggerName().startsWith("com.sun.cacao.container.impl"));
        assertTrue(records.get(2).getMessage().contains("dying"), records.get(2).getMessage());
        // Exactly three records; any more would mean the handler took its VM-error path.
        assertEquals(3, records.size(), "a RuntimeException is no VM error");
    }

    @Test
    void anUncaughtOutOfMemoryErrorEndsTheVmWithStatusOne() throws Exception {
        // The child uses the same java binary and classpath, so OutOfMemoryChild and the handler
        // class resolve there.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), OutOfMemoryChild.class.getName())
                .redirectErrorStream(true).start();
        // Output is read to the end before waitFor so the child cannot stall on a full pipe; it
        // then serves as the assertion message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue(), out);
        assertTrue(out.contains("VM ERROR - WILL EXIT VM"), out);
    }

    /** Main thread ends normally; only the handler can make the VM's status 1. */
    public static class OutOfMemoryChild {
        public static void main(String[] args) throws InterruptedException {
            Java5UncaughtExceptionHandler.init();
            Thread t = new Thread(() -> {
                // The error is thrown directly rather than caused by real allocation, so the child
                // fails at once.
                throw new OutOfMemoryError("simulated");
            });
            t.start();
            // main returns normally after join, so without the handler the VM would exit with
            // status 0.
            t.join();
        }
    }
}
