/*
 * Holds one script start or end boundary as an immutable SCRIPT-typed event, with the id, nesting
 * depth, phase and file stored as public final fields.
 */
package com.nortetix.fmkit.uievents;

/** Marks the start or end of a script. */
public final class ScriptEvent extends UiEvent {
    public static final int PHASE_START = 0;
    public static final int PHASE_END = 1;
    public final int scriptId;
    public final int depth;
    public final int phase;
    public final String file;

    public ScriptEvent(long timestampMs, int scriptId, int depth, int phase, String file) {
        super(UiEventType.SCRIPT, timestampMs);
        this.scriptId = scriptId;
        this.depth = depth;
        this.phase = phase;
        this.file = file;
    }

    /**
     * Only phase 0 counts as a start, so any other value, not just PHASE_END, reads as an end here
     * and in toString.
     */
    public boolean isStart() { return phase == PHASE_START; }

    @Override
    public String toString() {
        return "ScriptEvent{id=" + scriptId + ", depth=" + depth + ", phase=" + (isStart() ? "start" : "end")
                + ", file='" + file + "', t=" + timestampMs + "}";
    }
}
