package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Reader;

/**
 * A FileMaker text, held by the host behind a native text handle.
 */
public class FMText extends FMType
{
    private final long cToken;

    public FMText( PluginContext context, String text )
    {
        cToken = (Long) context.callback( CodeToParent.newText, out -> FMData.writeString( out, text ), DataInputStream::readLong );
    }

    /**
     * Reads the reader to its end; it is not closed.
     */
    public FMText( PluginContext context, Reader reader ) throws IOException
    {
        this( context, readAll( reader ) );
    }

    private static String readAll( Reader reader ) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        int n;
        while( (n = reader.read( buffer )) != -1 )
            sb.append( buffer, 0, n );
        return sb.toString();
    }

    static void registerConverters()
    {
        FMType.addConverter( new TextConverter() );
    }

    @Override
    public void writeToData( PluginContext ctx, FMData data )
    {
        ctx.callback( CodeToParent.setDataText, out -> {
            out.writeLong( data.cToken );
            out.writeLong( cToken );
        }, null );
    }

    @Override
    public String getAsString( PluginContext ctx )
    {
        return (String) ctx.callback( CodeToParent.getText, out -> out.writeLong( cToken ), FMData::readString );
    }

    /**
     * Any class that a String is (String, CharSequence, Object…): every FileMaker value can be had as text.
     */
    static class TextConverter implements Converter
    {
        public boolean canConvertTo( Class targetClass )
        {
            return targetClass.isAssignableFrom( String.class );
        }

        public Object convertData( FMData param, Class targetClass, PluginContext context )
        {
            return param.getStringData( context );
        }
    }
}
