package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;

/**
 * Turns an {@link FMData} parameter into a Java object of a given class.
 * Converters are registered with {@link FMType#addConverter} and looked up with {@link FMType#converterForClass}.
 */
public interface Converter<T>
{
    /**
     * @return whether this converter can produce objects of the given class
     */
    boolean canConvertTo( Class<T> targetClass );

    /**
     * @return the value of param as targetClass
     */
    T convertData( FMData param, Class<T> targetClass, PluginContext context );
}
