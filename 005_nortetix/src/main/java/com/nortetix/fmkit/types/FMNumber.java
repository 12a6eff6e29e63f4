package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/**
 * A FileMaker number.
 */
public class FMNumber extends FMType
{
    private final Number number;

    public FMNumber( Number number )
    {
        this.number = number;
    }

    static void registerConverters()
    {
        FMType.addConverter( new NumberConverter() );
    }

    @Override
    public void writeToData( PluginContext ctx, FMData data )
    {
        ctx.callback( CodeToParent.setDataNumber, out -> {
            out.writeLong( data.cToken );
            FMData.writeString( out, getAsString( ctx ) );
        }, null );
    }

    @Override
    public String getAsString( PluginContext ctx )
    {
        return String.valueOf( number );
    }

    /**
     * Numbers and booleans (0 is false, anything else true, as FileMaker reads them). An empty value gives null.
     */
    static class NumberConverter implements Converter
    {
        private static final List<Class> TARGETS = Arrays.asList( Number.class, BigDecimal.class,
            Integer.class, int.class, Long.class, long.class, Double.class, double.class, Boolean.class, boolean.class );

        public boolean canConvertTo( Class targetClass )
        {
            return TARGETS.contains( targetClass );
        }

        public Object convertData( FMData param, Class targetClass, PluginContext context )
        {
            BigDecimal value = param.getNumberData( context );
            if( value == null )
                return null;
            if( targetClass == Integer.class || targetClass == int.class )
                return value.intValue();
            if( targetClass == Long.class || targetClass == long.class )
                return value.longValue();
            if( targetClass == Double.class || targetClass == double.class )
                return value.doubleValue();
            if( targetClass == Boolean.class || targetClass == boolean.class )
                return value.signum() != 0;
            return value;
        }
    }
}
