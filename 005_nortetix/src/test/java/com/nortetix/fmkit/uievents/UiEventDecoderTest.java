/*
 * Tests UiEventDecoder.decode against hand-built big-endian streams. Each stream is a 4-byte
 * record count followed by records of a short type, a long timestamp, three ints (id, depth,
 * phase) and a UTF-16LE name prefixed by its byte length. One test round-trips two script records.
 * The other checks that an unknown type, a truncated stream and a negative name length fail, and
 * that a count of zero gives an empty list.
 */
package com.nortetix.fmkit.uievents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class UiEventDecoderTest
{
    /**
     * Writes one record in the layout decode reads: 2 + 8 + 4 + 4 + 4 = 22 fixed bytes, then the
     * name's byte count and its bytes. The caller must write the record count first.
     */
    static void writeScript( DataOutputStream out, short type, long time, int id, int depth, int phase, String file ) throws IOException
    {
        out.writeShort( type );
        out.writeLong( time );
        out.writeInt( id );
        out.writeInt( depth );
        out.writeInt( phase );
        // UTF-16LE takes two bytes per char here, so "Contacts.fmp12" (14 chars) is written with
        // length 28.
        byte[] name = file.getBytes( StandardCharsets.UTF_16LE );
        out.writeInt( name.length );
        out.write( name );
    }

    static DataInputStream stream( byte[] bytes )
    {
        return new DataInputStream( new ByteArrayInputStream( bytes ) );
    }

    @Test
    void decodesTwoScriptRecords() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        // The count must match the records written below; the test expects decode to return
        // exactly that many events.
        out.writeInt( 2 );
        // 11 chars × 800 = 8800 chars, which encode to 17600 bytes, so the name cannot be read in
        // a single 8 KB chunk.
        String longName = "Invoices — ".repeat( 800 ); // over one 8 KB read chunk
        writeScript( out, (short) 3, 1000L, 7, 1, ScriptEvent.PHASE_START, "Contacts.fmp12" );
        writeScript( out, (short) 3, 1250L, 8, 2, ScriptEvent.PHASE_END, longName );

        List<UiEvent> events = UiEventDecoder.decode( stream( bytes.toByteArray() ) );

        assertEquals( 2, events.size() );
        ScriptEvent start = (ScriptEvent) events.get( 0 );
        assertEquals( UiEventType.SCRIPT, start.type );
        assertEquals( 1000L, start.timestampMs );
        assertEquals( 7, start.scriptId );
        assertEquals( 1, start.depth );
        assertTrue( start.isStart() );
        assertEquals( "Contacts.fmp12", start.file );
        ScriptEvent end = (ScriptEvent) events.get( 1 );
        assertEquals( 1250L, end.timestampMs );
        assertEquals( 8, end.scriptId );
        assertEquals( 2, end.depth );
        assertFalse( end.isStart() );
        assertEquals( longName, end.file );
        // Pins the toString format, with the phase rendered as the word start.
        assertEquals( "ScriptEvent{id=7, depth=1, phase=start, file='Contacts.fmp12', t=1000}", start.toString() );
    }

    @Test
    void rejectsUnknownTypesBadLengthsAndTruncatedStreams() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        out.writeInt( 1 );
        // Type 4 is not a known event type; the expected message names the rejected value.
        writeScript( out, (short) 4, 0L, 1, 0, 0, "x" );
        IOException unknown = assertThrows( IOException.class, () -> UiEventDecoder.decode( stream( bytes.toByteArray() ) ) );
        assertEquals( "Unknown ui_event type: 4", unknown.getMessage() );

        // reset empties the buffer while out keeps writing into it, so this record's bytes start
        // again at offset 0.
        bytes.reset();
        out.writeInt( 1 );
        writeScript( out, (short) 3, 0L, 1, 0, 0, "file" );
        byte[] whole = bytes.toByteArray();
        // Dropping the last byte cuts the name short, so decode must hit the end of the stream
        // mid-string and raise EOFException.
        assertThrows( EOFException.class, () -> UiEventDecoder.decode( stream( java.util.Arrays.copyOf( whole, whole.length - 1 ) ) ) );

        byte[] negative = whole.clone();
        // Offset 4 (count) + 2 (type) + 8 (time) + 12 (three ints) = 26 is the first byte of the
        // big-endian length, so 8 for "file" becomes 0xFF000008, a negative int.
        negative[4 + 2 + 8 + 12] = (byte) 0xff; // the string length's high byte
        assertThrows( IOException.class, () -> UiEventDecoder.decode( stream( negative ) ) );

        // A bare count of zero with no records yields an empty list.
        assertTrue( UiEventDecoder.decode( stream( new byte[] { 0, 0, 0, 0 } ) ).isEmpty() );
    }
}
