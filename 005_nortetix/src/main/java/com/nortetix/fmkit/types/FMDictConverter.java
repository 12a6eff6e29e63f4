package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts a FileMaker dictionary, text of entries {@code <:key:=value:>}, to a Map in the entries' order.
 * Text outside the entries is ignored.
 */
public class FMDictConverter implements Converter
{
    private static final Pattern ENTRY = Pattern.compile( "<:(.*?):=(.*?):>", Pattern.DOTALL );

    static void registerConverters()
    {
        FMType.addConverter( new FMDictConverter() );
    }

    public boolean canConvertTo( Class targetClass )
    {
        return targetClass == Map.class;
    }

    public Object convertData( FMData param, Class targetClass, PluginContext context )
    {
        Map<String, String> result = new LinkedHashMap<>();
        Matcher entry = ENTRY.matcher( param.getStringData( context ) );
        while( entry.find() )
            result.put( entry.group( 1 ), entry.group( 2 ) );
        return result;
    }
}
