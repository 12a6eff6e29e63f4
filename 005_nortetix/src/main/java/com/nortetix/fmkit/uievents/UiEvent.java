package com.nortetix.fmkit.uievents;

/**
 * Base class for a decoded {@code ui_event} record.
 */
public abstract class UiEvent {
    /**
     * Fixed at construction; ScriptEvent always passes SCRIPT here.
     */
    public final UiEventType type;
    public final long timestampMs;

    protected UiEvent(UiEventType type, long timestampMs) {
        this.type = type;
        this.timestampMs = timestampMs;
    }
}
