package com.nortetix.fmkit.uievents;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal decoder for {@code ui_event} records.
 *
 * <p>Layout: {@code int32 count}, then repeat {@code [short type][int64 timestamp_ms][body]}.
 * Only type {@code 0x0003} (SCRIPT) is supported; any other type is rejected.
 * Numeric fields are big-endian, as read by {@link DataInput}.
 */
public final class UiEventDecoder {
    private UiEventDecoder() {}

    /** Decodes the event list from the given input. */
    public static List<UiEvent> decode(DataInput in) throws IOException {
        // A zero or negative count yields an empty list; no upper bound is checked.
        int count = in.readInt();
        List<UiEvent> events = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            short type = in.readShort();
            long timestamp = in.readLong();
            // 3 is the SCRIPT record type
            if (type != 3) {
                throw new IOException("Unknown ui_event type: " + type);
            }
            // Body fields follow in this order: id, depth, phase, then the file string.
            int scriptId = in.readInt();
            int depth = in.readInt();
            int phase = in.readInt();
            String file = readUnicode(in);
            events.add(new ScriptEvent(timestamp, scriptId, depth, phase, file));
        }
        return events;
    }

    // Reads an int32 byte length followed by that many bytes of UTF-16LE text.
    private static String readUnicode(DataInput in) throws IOException {
        int byteLength = in.readInt();
        if (byteLength < 0) {
            throw new IOException("Invalid string length: " + byteLength);
        }
        // Read in chunks so memory grows only with the data actually present.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(byteLength, 8192));
        byte[] chunk = new byte[Math.min(byteLength, 8192)];
        int remaining = byteLength;
        while (remaining > 0) {
            // For byteLength 20000 this reads chunks of 8192, 8192 and 3616 bytes.
            int n = Math.min(remaining, chunk.length);
            // readFully throws EOFException if the input ends early, so a truncated string fails
            // the whole decode.
            in.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        // An odd byte length leaves a lone trailing byte, which decoding replaces rather than
        // rejects.
        return new String(out.toByteArray(), "UTF-16LE");
    }
}
