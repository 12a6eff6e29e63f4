package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.io.File;

/**
 * Converts a text parameter that holds a path to a File.
 */
public class FileConverter implements Converter
{
    static void registerConverters()
    {
        FMType.addConverter( new FileConverter() );
    }

    public boolean canConvertTo( Class targetClass )
    {
        return targetClass == File.class;
    }

    public Object convertData( FMData param, Class targetClass, PluginContext context )
    {
        return param.isEmpty( context ) ? null : new File( param.getStringData( context ) );
    }
}
