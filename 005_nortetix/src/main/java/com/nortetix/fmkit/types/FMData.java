package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Wraps a native data handle: a parameter handed in by FileMaker, or a value handed back to it.
 * Every method makes a round trip through the plugin context.
 */
public class FMData
{
    final long cToken;
    private final Thread filemakerThread;

    public FMData( long cToken, Thread filemakerThread )
    {
        this.cToken = cToken;
        this.filemakerThread = filemakerThread;
    }

    static void registerConverters()
    {
        FMType.addConverter( new DataConverter() );
    }

    public boolean isEmpty( PluginContext context )
    {
        return (Boolean) context.callback( CodeToParent.isDataEmpty, out -> out.writeLong( cToken ), DataInputStream::readBoolean );
    }

    /**
     * @return the FileMaker type name of this data: text, number, date, time, timestamp or container
     */
    public String getTypeName( PluginContext context )
    {
        return (String) context.callback( CodeToParent.getDataType, out -> out.writeLong( cToken ), FMData::readString );
    }

    public String getStringData( PluginContext context )
    {
        return (String) context.callback( CodeToParent.getDataAsText, out -> out.writeLong( cToken ), FMData::readString );
    }

    /**
     * @return the number, or null if the data holds none
     */
    public BigDecimal getNumberData( PluginContext context )
    {
        String number = (String) context.callback( CodeToParent.getDataAsNumber, out -> out.writeLong( cToken ), FMData::readString );
        return number == null || number.isEmpty() ? null : new BigDecimal( number );
    }

    public Date getTimestampData( PluginContext context )
    {
        return new Date( (Long) context.callback( CodeToParent.getDataAsTimestamp, out -> out.writeLong( cToken ), DataInputStream::readLong ) );
    }

    /**
     * @return the container's content, with its name and content type
     */
    public InputStreamInfo getBinaryData( PluginContext context )
    {
        return (InputStreamInfo) context.callback( CodeToParent.getDataAsBinary, out -> out.writeLong( cToken ), in -> {
            String name = readString( in );
            String contentType = readString( in );
            return new InputStreamInfo( new ByteArrayInputStream( readBytes( in ) ), name, contentType );
        } );
    }

    //<editor-fold desc="Wire format of the callbacks">

    static void writeString( DataOutputStream out, String s ) throws IOException
    {
        if( s == null )
        {
            out.writeInt( -1 );
            return;
        }
        writeBytes( out, s.getBytes( StandardCharsets.UTF_16LE ) );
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

    static void writeBytes( DataOutputStream out, byte[] bytes ) throws IOException
    {
        out.writeInt( bytes.length );
        out.write( bytes );
    }

    static byte[] readBytes( DataInputStream in ) throws IOException
    {
        byte[] bytes = new byte[in.readInt()];
        in.readFully( bytes );
        return bytes;
    }

    //</editor-fold>

    /** Hands the parameter on as it is, for plug-in functions that take the raw data (containers). */
    static class DataConverter implements Converter
    {
        public boolean canConvertTo( Class targetClass )
        {
            return targetClass == FMData.class;
        }

        public Object convertData( FMData param, Class targetClass, PluginContext context )
        {
            return param;
        }
    }
}
