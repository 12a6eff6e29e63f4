package com.nortetix.fmkit.uievents;

/**
 * Receives decoded ui events.
 */
public interface UiEventListener {
    /**
     * Script events are the only kind with a callback, matching UiEventType.
     */
    void onScript(ScriptEvent event);
}
