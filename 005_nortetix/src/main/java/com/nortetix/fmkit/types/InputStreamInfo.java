package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.io.InputStream;

/**
 * A stream with the file name and content type that go with it: container data going to or coming from FileMaker.
 */
public class InputStreamInfo
{
    private final InputStream stream;
    private final String name;
    private final String contentType;

    public InputStreamInfo( InputStream stream, String name, String contentType )
    {
        this.stream = stream;
        this.name = name;
        this.contentType = contentType;
    }

    static void registerConverters()
    {
        FMType.addConverter( new Converter()
        {
            public boolean canConvertTo( Class targetClass )
            {
                return targetClass == InputStreamInfo.class;
            }

            public Object convertData( FMData param, Class targetClass, PluginContext context )
            {
                return param.getBinaryData( context );
            }
        } );
    }

    public InputStream getStream()
    {
        return stream;
    }

    public String getName()
    {
        return name;
    }

    public String getContentType()
    {
        return contentType;
    }
}
