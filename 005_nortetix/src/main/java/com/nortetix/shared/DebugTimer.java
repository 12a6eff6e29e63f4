/*
 * Times an operation in stages. Each markTime call logs, at FINE, how long the previously named
 * stage ran, then starts the next one; the first stage carries the timer's own name. close logs
 * the last stage and the total since construction, so the timer fits try-with-resources.
 */
package com.nortetix.shared;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs how long each marked stage of an operation took, and the total when it is closed.
 */
public class DebugTimer implements AutoCloseable {
    private static final Logger log = Logger.getLogger(DebugTimer.class.getName());

    private final String name;
    private final long start;
    private long lastMark;
    private String lastStage;

    public DebugTimer(String name) {
        this.name = name;
        this.start = System.currentTimeMillis();
        this.lastMark = start;
        this.lastStage = name;
    }

    public void markTime(String stage) {
        final long now = System.currentTimeMillis();
        log.log(Level.FINE, name + ": " + lastStage + " took " + (now - lastMark) + " ms");
        lastMark = now;
        lastStage = stage;
    }

    @Override
    public void close() {
        // Passing null closes the last open stage; lastStage stays null after close.
        markTime(null);
        log.log(Level.FINE, name + ": finished after " + (System.currentTimeMillis() - start) + " ms");
    }
}
