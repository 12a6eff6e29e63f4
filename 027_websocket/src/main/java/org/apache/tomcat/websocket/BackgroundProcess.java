package org.apache.tomcat.websocket;

/**
 * Processes that execute periodically should implement this interface.
 */
public interface BackgroundProcess {

    /**
     * Called periodically; the interval is set by the caller.
     */
    void backgroundProcess();

}
