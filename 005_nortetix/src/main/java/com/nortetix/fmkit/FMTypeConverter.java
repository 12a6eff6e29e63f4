package com.nortetix.fmkit;

import com.nortetix.fmkit.types.Converter;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.fmkit.types.InputStreamInfo;

/**
 * Converts an {@link FMData} to the {@link FMType} of the kind that the data holds: the host names its
 * type, its value is read as the Java class for that type and turned into an FMType again.
 */
public class FMTypeConverter implements Converter
{
    public boolean canConvertTo( Class targetClass )
    {
        return FMType.class.isAssignableFrom( targetClass );
    }

    public Object convertData( FMData param, Class targetClass, PluginContext context )
    {
        Class javaClass = FMType.classForFMType( param.getTypeName( context ) );
        if( javaClass == FMData.class ) // a container
            javaClass = InputStreamInfo.class;

        Object value = FMType.converterForClass( javaClass ).convertData( param, javaClass, context );
        return targetClass.cast( FMType.bestTypeForJavaObject( context, value ) );
    }
}
