package com.nortetix.fmkit.uievents;

/** Kinds of {@code ui_event}. */
public enum UiEventType {
    /**
     * The only kind the decoder accepts, read as record type 3.
     */
    SCRIPT,
}
