package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A FileMaker timestamp (date and time of day).
 */
public class FMTimestamp extends FMType
{
    private final Date date;

    public FMTimestamp( Date date )
    {
        this.date = date;
    }

    static void registerConverters()
    {
        FMType.addConverter( new TimestampConverter() );
    }

    @Override
    public void writeToData( PluginContext ctx, FMData data )
    {
        ctx.callback( CodeToParent.setDataTimestamp, out -> {
            out.writeLong( data.cToken );
            out.writeLong( date.getTime() );
        }, null );
    }

    /**
     * @return the timestamp as yyyy-MM-dd HH:mm:ss in the default time zone
     */
    @Override
    public String getAsString( PluginContext ctx )
    {
        return new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( date );
    }

    /** Dates, times and timestamps as a Date. An empty value gives null. */
    static class TimestampConverter implements Converter
    {
        public boolean canConvertTo( Class targetClass )
        {
            return targetClass == Date.class;
        }

        public Object convertData( FMData param, Class targetClass, PluginContext context )
        {
            return param.isEmpty( context ) ? null : param.getTimestampData( context );
        }
    }
}
