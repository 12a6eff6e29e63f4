/*
 * Plays the host in the fmkit tests. Each callback code maps to an Answer that reads the plug-in's
 * request and writes a reply. callback serializes the request, runs the answer, then gives the
 * reply to the plug-in's reader, asserting that each side consumed exactly what the other wrote.
 * Strings travel as an int byte count followed by UTF-16LE bytes, with -1 for null. values is the
 * store that data, rows and the set answers change, and calls records each code in order.
 */
package com.nortetix.fmkit.types;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.FMException;
import com.nortetix.fmkit.PluginContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part in the tests: answers each callback from a table of handlers, one per code, over the
 * handles it hands out (handle n is values.get(n)). A data handle holds its value: a String, BigDecimal,
 * Date or Container; a row or data vector handle holds a List of handles.
 */
class TableContext implements PluginContext
{
    interface Answer
    {
        void answer( DataInputStream request, DataOutputStream answer ) throws IOException;
    }

    /**
     * Record equality compares arrays by reference, so tests check the bytes with
     * assertArrayEquals.
     */
    record Container( String name, String contentType, byte[] bytes ) {}

    /**
     * A code with no entry here makes callback throw FMException with code 3.
     */
    final Map<CodeToParent, Answer> table = new EnumMap<>( CodeToParent.class );
    final List<Object> values = new ArrayList<>();
    final List<CodeToParent> calls = new ArrayList<>();

    TableContext()
    {
        // Shared by every getDataAs answer and getText. A Container goes as name, type, length and
        // bytes; a Date as epoch milliseconds; anything else as its toString text, with null sent
        // as empty text rather than the -1 null marker.
        Answer read = ( in, out ) -> {
            Object v = value( in.readLong() );
            if( v instanceof Container c ) { writeString( out, c.name() ); writeString( out, c.contentType() ); out.writeInt( c.bytes().length ); out.write( c.bytes() ); }
            else if( v instanceof Date d ) out.writeLong( d.getTime() );
            else writeString( out, v == null ? "" : v.toString() );
        };
        table.put( CodeToParent.getRowVectSize, ( in, out ) -> out.writeInt( ((List<?>) value( in.readLong() )).size() ) );
        table.put( CodeToParent.isRowVectEmpty, ( in, out ) -> out.writeBoolean( ((List<?>) value( in.readLong() )).isEmpty() ) );
        // The request carries the vector handle, then the index; the reply is the element's own
        // handle.
        table.put( CodeToParent.getRowVectData, ( in, out ) -> out.writeLong( (Long) ((List<?>) value( in.readLong() )).get( in.readInt() ) ) );
        // Data vectors reuse the row vector answers, since both hold a List of handles.
        table.put( CodeToParent.getDataVectSize, table.get( CodeToParent.getRowVectSize ) );
        table.put( CodeToParent.getDataVectData, table.get( CodeToParent.getRowVectData ) );
        // Empty means no value or the empty string, so a BigDecimal zero is not empty.
        table.put( CodeToParent.isDataEmpty, ( in, out ) -> { Object v = value( in.readLong() ); out.writeBoolean( v == null || "".equals( v ) ); } );
        table.put( CodeToParent.getDataType, ( in, out ) -> {
            Object v = value( in.readLong() );
            writeString( out, v instanceof BigDecimal ? "number" : v instanceof Date ? "timestamp" : v instanceof Container ? "container" : "text" );
        } );
        table.put( CodeToParent.getDataAsText, read );
        table.put( CodeToParent.getDataAsNumber, read );
        table.put( CodeToParent.getDataAsTimestamp, read );
        table.put( CodeToParent.getDataAsBinary, read );
        table.put( CodeToParent.getText, read );
        table.put( CodeToParent.newText, ( in, out ) -> out.writeLong( data( readString( in ) ) ) );
        table.put( CodeToParent.newBinary, ( in, out ) -> {
            String name = readString( in ), contentType = readString( in );
            byte[] bytes = new byte[in.readInt()];
            in.readFully( bytes );
            out.writeLong( data( new Container( name, contentType, bytes ) ) );
        } );
        // The request gives the target handle, then the source handle; the target slot receives
        // the source's value object itself.
        Answer setFromHandle = ( in, out ) -> values.set( (int) in.readLong(), value( in.readLong() ) );
        table.put( CodeToParent.setDataText, setFromHandle );
        table.put( CodeToParent.setDataBinary, setFromHandle );
        // Numbers arrive as text and are parsed into BigDecimal, so a scale such as 12.50 is kept.
        table.put( CodeToParent.setDataNumber, ( in, out ) -> values.set( (int) in.readLong(), new BigDecimal( readString( in ) ) ) );
        table.put( CodeToParent.setDataTimestamp, ( in, out ) -> values.set( (int) in.readLong(), new Date( in.readLong() ) ) );
    }

    /** @return a new handle holding value */
    long data( Object value )
    {
        values.add( value );
        // Handles are list indexes, so the first handle is 0 and each new value gets the next
        // index.
        return values.size() - 1;
    }

    /** @return a row vector handle over rows of values, each value behind its own data handle */
    long rows( Object[][] rows )
    {
        List<Long> rowHandles = new ArrayList<>();
        for( Object[] row : rows )
        {
            List<Long> dataHandles = new ArrayList<>();
            for( Object value : row )
                dataHandles.add( data( value ) );
            // For two rows of two values, handles 0–1 and 3–4 hold the values, 2 and 5 the rows,
            // and 6 the table.
            rowHandles.add( data( dataHandles ) );
        }
        return data( rowHandles );
    }

    Object value( long handle )
    {
        return values.get( (int) handle );
    }

    @Override
    public Object callback( CodeToParent code, CallbackWriter writer, CallbackReader reader )
    {
        // Recorded before the lookup, so an unsupported code also appears in calls.
        calls.add( code );
        Answer answer = table.get( code );
        if( answer == null )
            throw new FMException( (short) 3, "Unsupported callback " + code );
        try
        {
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            writer.write( new DataOutputStream( request ) );
            DataInputStream requestIn = new DataInputStream( new ByteArrayInputStream( request.toByteArray() ) );
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            answer.answer( requestIn, new DataOutputStream( reply ) );
            assertEquals( 0, requestIn.available(), code + ": request longer than the host reads" );
            // Without a reader, nothing the answer wrote is decoded or checked.
            if( reader == null )
                return null;
            DataInputStream replyIn = new DataInputStream( new ByteArrayInputStream( reply.toByteArray() ) );
            Object result = reader.read( replyIn );
            assertEquals( 0, replyIn.available(), code + ": answer longer than the plug-in reads" );
            return result;
        }
        catch( IOException e )
        {
            // An IOException from the in-memory streams or from an answer is rethrown unchecked,
            // with the original as its cause.
            throw new UncheckedIOException( e );
        }
    }

    static void writeString( DataOutputStream out, String s ) throws IOException
    {
        if( s == null )
        {
            out.writeInt( -1 );
            return;
        }
        // The length is a byte count, so "ab" is written with length 4.
        byte[] bytes = s.getBytes( StandardCharsets.UTF_16LE );
        out.writeInt( bytes.length );
        out.write( bytes );
    }

    static String readString( DataInputStream in ) throws IOException
    {
        int length = in.readInt();
        if( length < 0 )
            return null;
        byte[] bytes = new byte[length];
        in.readFully( bytes );
        return new String( bytes, StandardCharsets.UTF_16LE );
    }
}
