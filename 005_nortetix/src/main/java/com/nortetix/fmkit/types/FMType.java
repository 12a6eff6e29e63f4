package com.nortetix.fmkit.types;

import com.nortetix.fmkit.FMException;
import com.nortetix.fmkit.FMTypeConverter;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.StringUtils;

import jakarta.activation.DataSource;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Abstract base class for all the FileMaker types.
 * To use the FileMaker API you will deal with subclasses like {@link FMBinary}, {@link FMNumber}, {@link FMTimestamp} or {@link FMText}.
 * To create an FMType from a Java object use {@link #bestTypeForJavaObject}, and to do the reverse you can use one of the converters.
 * The converters are looked up via {@link #converterForClass}.
 */
public abstract class FMType
{
    /**
     * In which environment is this code being run.
     */
    public static Environment ENVIRONMENT = Environment.Plugin;

    private static List converters = new LinkedList();
    private static final Logger log = Logger.getLogger(FMType.class.getName());

    /**
     * Registration order is lookup order, because converterForClass returns the first converter
     * that claims a class. Reordering these calls can change which converter handles a shared
     * target such as Object.
     */
    static
    {
        FMNumber.registerConverters();
        FMText.registerConverters();
        FMTimestamp.registerConverters();
        FMBinary.registerConverters();
        FMDictConverter.registerConverters();
        FMData.registerConverters();
        FMType.registerConverters();
        FileConverter.registerConverters();
        InputStreamInfo.registerConverters();
    }

    /**
     * These general-purpose converters are added after the type-specific ones, so those get the
     * first chance at any class.
     */
    private static void registerConverters()
    {
        addConverter(new FMTypeConverter());
        addConverter(new ColorConverter());
        addConverter(new InetAddressConverter());
        addConverter(new ListConverter());
        addConverter(new PointConverter());
    }

    //<editor-fold desc="Abstract interface">

    /**
     * Internal function.
     * Write this FMType to a {@link FMData} element so it can be returned to FileMaker.
     *
     * @param data Target FMData object
     */
    public abstract void writeToData(PluginContext ctx, FMData data );

    /**
     * Returns this value as a Java String.
     *
     * @return the string representation of this value
     */
    public abstract String getAsString(PluginContext ctx );
    //</editor-fold>

    //<editor-fold desc="Converters">

    /**
     * Adds a new converter to the converter list.
     * Converters are checked in the order they are added; the first one that can convert to the requested class is used.
     *
     * @param theConverter the converter to add
     */
    public static void addConverter(Converter theConverter)
    {
        // New converters are appended after the built-ins. They cannot take over a target class
        // that an earlier converter already claims.
        converters.add(theConverter);
    }

    /**
     * Given a class find the converter that can handle converting from an {@link FMType} to the given class.
     *
     * @param targetClass target class for which a converter will be returned
     * @return a converter from FMType to targetClass
     * @throws UnsupportedTypeConversionException if no converter can be found for the given class
     */
    public static Converter converterForClass(Class targetClass) throws UnsupportedTypeConversionException
    {
        Iterator it = converters.iterator();
        while (it.hasNext())
        {
            Converter eachConverter = (Converter)it.next();
            if (eachConverter.canConvertTo(targetClass))
            {
                return eachConverter;
            }
        }

        // Nothing is cached, so every lookup walks the whole list and a miss throws every time.
        throw new UnsupportedTypeConversionException(targetClass);
    }

    public static class UnsupportedTypeConversionException
        extends FMException
    {
        public UnsupportedTypeConversionException(Class whichClass)
        {
            // Reported with code -2.
            super((short)-2, "No conversion capability for class " + whichClass.getName());
        }
    }

    //</editor-fold>

    //<editor-fold desc="Public Static functions">

    /**
     * Given a FileMaker type name gets the corresponding Java Class.
     *
     * @param typeName a FileMaker type name, case-insensitive (text, number, date, time, timestamp, container)
     * @throws IllegalArgumentException if typeName is null or unknown
     * @return The Java class that represent the type for Java
     */
    public static Class classForFMType( String typeName )
    {
        if (typeName == null)
            throw new IllegalArgumentException("typeName must not be null.");

        // The check is case-insensitive, so "Text" and "TEXT" both map to String. Date, time and
        // timestamp all collapse to Date.
        typeName = typeName.toLowerCase();

        if ("text".equals(typeName))
            return String.class;

        else if ("number".equals(typeName))
            return BigDecimal.class;

        else if ("date".equals(typeName)
            ||   "time".equals(typeName)
            ||   "timestamp".equals(typeName))
            return Date.class;

        else if ("container".equals(typeName))
            return FMData.class;
        else
            throw new IllegalArgumentException( "Unknown FM type '" + typeName + "'" );
    }

    /**
     * From a Java object, whatever that is, try to generate an appropriately typed FMType.
     * Objects of unknown type are converted to text via String.valueOf().
     *
     * @param in incoming object from Java
     * @return FMType, or null if the object is null
     */
    public static FMType bestTypeForJavaObject(PluginContext context, Object in )
    {
        if (in == null)
            return null;

        // Early returns below skip the unknown-type fallback and the closing FINER log. Branches
        // that only set result fall through to both.
        FMType result = null;
        Class inClass = in.getClass();

        // If it's already an FMType, return it
        if (in instanceof FMType)
        {
            result = (FMType)in;
        }

        else if (String.class == inClass)
        {
            result = new FMText(context, (String)in);
        }

        else if (in instanceof Reader)
        {
            try
            {
                return new FMText(context, (Reader)in);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

        // FMNumber: covers every numeric type
        else if (Number.class.isAssignableFrom(inClass))
        {
            result = new FMNumber((Number)in);
        }

        // Boolean: converted to either 0 or 1
        else if (in instanceof Boolean)
        {
            return ((Boolean)in).booleanValue() ? new FMNumber(1) : new FMNumber(0);
        }

        else if (in instanceof File)
        {
            try
            {
                result = FMBinary.fmBinaryForFile((File)in, context);
            }
            catch (IOException e)
            {
                log.log(Level.WARNING, "Unable to convert file " + in + " to FMBinary", e);
                throw new RuntimeException(e);
            }
        }

        else if (in instanceof URL)
        {
            try
            {
                result = FMBinary.fmBinaryForUrl((URL)in, context);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

        else if (in instanceof Color )
        {
            // Colors are returned as an unsigned RGB number without the alpha channel
            int unsigned = ColorConverter.convertToUnsignedInt( (Color) in );
            result = new FMNumber( unsigned );
        }

        // An image, which likes to be treated like a raw byte array.
        else if (in instanceof BufferedImage)
        {
            try
            {
                return FMBinary.fmBinaryForImage((BufferedImage)in, null, context);
            }
            catch (IOException e)
            {
                log.log(Level.INFO, "Unable to convert " + in + " to image", e);
            }
        }

        else if (in instanceof RenderedImage)
        {
            // The image is always encoded as JPEG and named "image.jpg". On IOException, result
            // stays null and the text fallback applies.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
            try
            {
                String format = "jpg";
                ImageIO.write((RenderedImage)in, format, baos);
                byte[] bytes = baos.toByteArray();
                result = FMBinary.fmBinaryForData(bytes, "image." + format, null, context);
            }
            catch (IOException e)
            {
                log.log(Level.INFO, "Unable to convert " + in + " to byte array", e);
            }
        }

        else if (in instanceof DataSource)
        {
            DataSource ds = (DataSource)in;
            try
            {
                // The whole stream is read into memory. Name and content type come from the
                // DataSource.
                return FMBinary.fmBinaryForData(IOUtils.inputStreamAsBytes(ds.getInputStream()), ds.getName(), ds.getContentType(), context);

            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

        else if (in instanceof InputStreamInfo)
        {
            InputStreamInfo info = (InputStreamInfo)in;

            try
            {
                return FMBinary.fmBinaryForData(IOUtils.inputStreamAsBytes(info.getStream()), info.getName(), info.getContentType(), context);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

        else if (in instanceof Object[])
        {
            String stringValue = arrayToString((Object[])in);
            result = new FMText(context, stringValue);
        }

        else if (in instanceof Collection)
        {
            // Entries are joined with CR, the FileMaker line separator, and null entries appear as
            // "null". Example: [1, "a", null] gives "1\ra\rnull".
            StringBuilder sb = new StringBuilder();
            Iterator it = ((Collection)in).iterator();
            while( it.hasNext() )
            {
                Object o = it.next();
                if (sb.length() != 0)
                    sb.append("\r");

                sb.append(o);
            }

            result = new FMText(context,sb.toString());
        }

        // Converters for date like objects
        else if (in instanceof Date)
        {
            return new FMTimestamp((Date)in);
        }

        else if (in instanceof XMLGregorianCalendar)
        {
            // Convert calendar to date
            Date time = ((XMLGregorianCalendar)in).toGregorianCalendar().getTime();
            return new FMTimestamp(time);
        }

        // Unknown type
        if (result == null)
        {
            log.log(Level.FINE, "Unknown object type {0}, will use String.valueOf()", in.getClass().getName());
            result = new FMText(context, String.valueOf(in));
        }

        log.log(Level.FINER, "best type for {0} \"{1}\" is {2}", new Object[] {in.getClass().getName(), in, result});
        return result;
    }

    /**
     * Outer elements are joined with CR and one nested level with tab, which gives rows and
     * columns. Example: {{"a","b"},"c"} gives "a\tb\rc". Deeper arrays are appended via their
     * toString().
     */
    private static String arrayToString(Object[] array)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; i++)
        {
            if (i != 0)
                sb.append("\r");

            Object eachValue = array[i];
            if (eachValue instanceof Object[])
            {
                Object[] subArray = (Object[])eachValue;
                for (int j = 0; j < subArray.length; j++)
                {
                    Object eachSubValue = subArray[j];
                    if (j != 0)
                        sb.append("\t");

                    sb.append(eachSubValue);
                }
            }
            else
            {
                sb.append(eachValue);
            }
        }
        return sb.toString();
    }

    //</editor-fold>

    //<editor-fold desc="Converter implementations">

    static class ListConverter implements Converter
    {
        public boolean canConvertTo(Class targetClass)
        {
            // The check runs in reverse: any supertype of List (Collection, Iterable, Object) also
            // matches, so registration order decides who gets those targets.
            return targetClass.isAssignableFrom(List.class);
        }

        public Object convertData(FMData param, Class targetClass, PluginContext context)
        {
            String stringData = param.getStringData(context);
            // Accepts CRLF, LF or CR line breaks. Example: "a\r\nb\rc" gives [a, b, c].
            // String.split drops trailing empty lines, and the returned list is fixed-size.
            return Arrays.asList(stringData.split("\\r?\\n|\\r"));
        }
    }

    public static final class ColorConverter implements Converter
    {
        @Override
        public boolean canConvertTo( Class targetClass )
        {
            return targetClass == Color.class;
        }

        @Override
        public Object convertData( FMData param, Class targetClass, PluginContext context )
        {
            // This value is NULL in FileMaker,
            // if in doubt, return NULL instead of a default color
            if( param.isEmpty( context ) ) return null;

            String stringData = param.getStringData( context );
            return convertString( stringData );
        }

        public Color convertString( String stringData )
        {
            return convertObjectToColor( stringData, true );
        }
        
        /**
         * Convert an arbitrary object to a java.awt.Color
         *
         * Allowed formats:
         *   #rgb
         *   #rrggbb
         *   a number as accepted by Color.decode()
         *   rgb(r, g, b)
         *   the name of a Color constant, case-insensitive (e.g. red, LIGHT_GRAY)
         * 
         * @param input Any arbitrary object that needs to be converted to a color.
         * @param nullable Whether to return null when no color is specified (or given), which in FileMaker can be a valid value.
         * @return the Color that resembles the input
         */
        public static Color convertObjectToColor( Object input, boolean nullable )
        {
            String stringData = StringUtils.nullableValueOf( input );
            
            // Check if the color string is empty
            // Return null if thats allowed, else default to gray
            if( StringUtils.isEmptyOrWhitespace( stringData ) )
            {
                return nullable ? null : Color.GRAY;
            }

            // Compare the string to any Color constants
            String comparable = stringData.toUpperCase();

            if( stringData.charAt( 0 ) == '#' )
            {
                // Color.decode() does not support the "#RGB" shorthand,
                // expand it to "#RRGGBB"
                if( stringData.length() == 4 )
                {
                    // Example: "#f0a" becomes "#ff00aa". Only a length of exactly 4 is expanded,
                    // and any other length goes to Color.decode() unchanged.
                    stringData = "#"
                        + stringData.charAt( 1 ) + stringData.charAt( 1 )
                        + stringData.charAt( 2 ) + stringData.charAt( 2 )
                        + stringData.charAt( 3 ) + stringData.charAt( 3 );
                }

                try
                {
                    return Color.decode( stringData );
                }
                catch( NumberFormatException e )
                {
                    throw new IllegalArgumentException( stringData + " is not a valid color format", e );
                }
            }
            else if( Character.isDigit( stringData.charAt(0) ) )
            {
                // Read a value from the numeric color value
                try
                {
                    return Color.decode( stringData );
                }
                catch( NumberFormatException e )
                {
                    throw new IllegalArgumentException( stringData + " is not a valid color format", e );
                }
            }
            else if( stringData.toLowerCase().startsWith( "rgb" ) )
            {
                // Extract the red/green/blue value as an integer
                String[] parts = stringData.split("[^0-9]+");

                return new Color( 
                    Integer.parseInt( parts[1] ),
                    Integer.parseInt( parts[2] ),
                    Integer.parseInt( parts[3] ),
                    255 // alpha
                );
            } 
            else
            {
                // Check the constants
                Field[] fields = Color.class.getFields();
                for( Field eachField : fields )
                {
                    if( eachField.getType() == Color.class
                        && Modifier.isStatic( eachField.getModifiers() )
                        && eachField.getName().equals( comparable ) )
                    {
                        // Get the Color instance
                        try
                        {
                            return (Color)eachField.get( Color.class );
                        }
                        catch( IllegalAccessException e )
                        {
                            throw new RuntimeException( e );
                        }
                    }
                }

                throw new IllegalArgumentException( "Unable to convert '" + stringData + "' to a Color" );
            }
        }

        /**
         * Masking keeps the lower 24 bits, so the result is always in 0..16777215 and never
         * negative.
         */
        public static int convertToUnsignedInt( Color color )
        {
            // Color.getRGB() returns a signed int that includes the alpha channel.
            // FileMaker however expects an unsigned number,
            // so only the lower 3 bytes (the RGB colour) are kept.
            int rgb = color.getRGB();
            return rgb & 0xffffff; // RGB minus the Alpha channel
        }


    }

    public static final class PointConverter implements Converter<Point>
    {
        @Override
        public boolean canConvertTo( Class<Point> targetClass )
        {
            return targetClass.isAssignableFrom(Point.class);
        }

        @Override
        public Point convertData( FMData param, Class<Point> targetClass, PluginContext context )
        {
            String stringData = param.getStringData( context );

            return getPoint( stringData );
        }

        /**
         * Example: " 3, 4" gives Point(3, 4). Null or empty input gives null. Anything without
         * exactly one comma, including whitespace-only input, throws IllegalArgumentException.
         */
        public static Point getPoint( String stringData )
        {
            if (stringData != null && !stringData.isEmpty())
            {
                String[] coords = stringData.split(",");
                if (coords.length != 2)
                    throw new IllegalArgumentException("Expected xy coordinates of the form x,y");

                int x = Integer.parseInt(coords[0].trim());
                int y = Integer.parseInt(coords[1].trim());
                return new Point(x, y);
            }
            else
                return null;
        }
    }

    static class InetAddressConverter implements Converter
    {
        @Override
        public boolean canConvertTo(Class targetClass) {
            // Checked in the forward direction, so Inet4Address and Inet6Address targets match
            // too.
            return InetAddress.class.isAssignableFrom(targetClass);
        }

        @Override
        public Object convertData(FMData param, Class targetClass, PluginContext context)
        {
            String stringData = param.getStringData(context);
            try
            {
                // Host names are resolved here, so the call can block on DNS.
                return InetAddress.getByName(stringData);
            }
            catch (UnknownHostException e)
            {
                throw new IllegalArgumentException("Unknown/invalid host name or IP address: " + stringData);
            }
        }
    }

    //</editor-fold>
}
