/*
 * Runs backgroundProcess on each registered process about once a second, on one daemon thread.
 * register starts the thread when none is running, and unregister interrupts it when the set
 * becomes empty. Both methods are synchronized, so the set and the thread field change together.
 */
package org.apache.tomcat.websocket;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import jeus.util.logging.JeusLogger;

import org.apache.tomcat.websocket.logger.WebSocketLoggers;
import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketContainer;

/**
 * Calls backgroundProcess on every registered process about once a second, on one daemon thread
 * that runs while anything is registered.
 */
public class BackgroundProcessManager {

    private static final JeusLogger logger = WebSocketLoggers.getLogger(WebSocketLoggers.DEFAULT);
    private static final BackgroundProcessManager instance = new BackgroundProcessManager();
    private static final long TICK_MILLIS = 1000;

    /**
     * A copy-on-write set lets tick iterate while register and unregister change it, and it
     * ignores duplicates.
     */
    private final Set<BackgroundProcess> processes = new CopyOnWriteArraySet<>();
    private Thread thread;

    public static BackgroundProcessManager getInstance() {
        return instance;
    }

    private BackgroundProcessManager() {
    }

    public synchronized void register(BackgroundProcess process) {
        processes.add(process);
        if (thread == null) {
            thread = new Thread(this::tick, "WebSocketBackgroundProcessManager");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void unregister(BackgroundProcess process) {
        processes.remove(process);
        // The field is cleared so that a later register starts a new thread.
        if (processes.isEmpty() && thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    private void tick() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // An interrupt during the sleep ends the thread. An interrupt during the loop ends
                // it at the next check.
                Thread.sleep(TICK_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            for (BackgroundProcess process : processes) {
                try {
                    process.backgroundProcess();
                } catch (Throwable t) {
                    logger.log(JeusMessage_WebSocketContainer._0015_LEVEL, JeusMessage_WebSocketContainer._0015, t);
                }
            }
        }
    }
}
