/*
 * Stand-in for the agent container's own uncaught-exception handler, to which
 * Java5UncaughtExceptionHandler forwards every throwable that does not end the VM.
 */
package com.sun.cacao.container.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UncaughtExceptionHandler {

    private static final Logger logger = Logger.getLogger(UncaughtExceptionHandler.class.getName());

    public static void uncaughtException(Thread t, Throwable e) {
        logger.log(Level.WARNING, "Container: thread " + t.getName() + " ended by " + e);
    }
}
