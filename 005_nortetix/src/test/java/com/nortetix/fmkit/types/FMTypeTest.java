/*
 * Tests how FMType turns Java values into host data and back, with TableContext as the host. The
 * returned helper picks a type with bestTypeForJavaObject, writes it into a fresh empty handle and
 * reads what the host then holds. The convert helper wraps a raw value in a data handle and runs
 * the converter chosen for the target class. Outgoing cases cover text, numbers, timestamps and
 * containers. Incoming cases cover colours, points, addresses, collections and a registered
 * converter, including the logging and exceptions on bad input.
 */
package com.nortetix.fmkit.types;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.types.TableContext.Container;

import jakarta.activation.DataSource;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.imageio.ImageIO;
import javax.xml.datatype.DatatypeFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FMTypeTest
{
    /**
     * Tag has no built-in converter, so it shows the lookup failing, then succeeding once a
     * converter is added.
     */
    record Tag( String name ) {}

    /**
     * JUnit creates a new instance for each test method by default, so every test starts with an
     * empty host.
     */
    final TableContext host = new TableContext();

    /** @return what the host holds after the plug-in returned value to it */
    Object returned( Object value )
    {
        return host.value( writeBack( FMType.bestTypeForJavaObject( host, value ) ) );
    }

    long writeBack( FMType type )
    {
        // The handle starts with no value, so whatever it holds afterwards came from writeToData.
        long handle = host.data( null );
        type.writeToData( host, new FMData( handle, Thread.currentThread() ) );
        return handle;
    }

    Object convert( Object value, Class<?> targetClass )
    {
        Converter converter = FMType.converterForClass( targetClass );
        // The converter reads the value back through the host's callbacks, and the host asserts
        // that each request and reply is consumed exactly.
        return converter.convertData( new FMData( host.data( value ), Thread.currentThread() ), targetClass, host );
    }

    @Test
    void textsListsArraysAndUnknownObjectsBecomeText() throws Exception
    {
        FMType text = FMType.bestTypeForJavaObject( host, "grüße" );
        assertInstanceOf( FMText.class, text );
        assertEquals( "grüße", text.getAsString( host ) );
        assertEquals( "grüße", returned( "grüße" ) );
        String longText = "x".repeat( 5000 ) + "y";
        // A Reader is read to its end: all 5001 characters come back.
        assertEquals( longText, returned( new StringReader( longText ) ) );
        // Nested arrays join inner items with tab and rows with CR. Lists join with CR, and a null
        // item becomes the text null.
        assertEquals( "a\tb\rc", returned( new Object[] { new Object[] { "a", "b" }, "c" } ) );
        assertEquals( "1\ra\rnull", returned( Arrays.asList( 1, "a", null ) ) );
        // An object with no closer type falls back to its toString.
        assertEquals( "class java.lang.Object", returned( Object.class ) );
        // An FMType passed in comes back as the same instance, and null gives null rather than
        // empty text.
        assertSame( text, FMType.bestTypeForJavaObject( host, text ) );
        assertNull( FMType.bestTypeForJavaObject( host, null ) );
    }

    @Test
    void numbersBooleansAndColoursBecomeNumbers()
    {
        assertInstanceOf( FMNumber.class, FMType.bestTypeForJavaObject( host, 42 ) );
        assertEquals( new BigDecimal( "42" ), returned( 42 ) );
        // The scale is kept: 12.50 comes back as 12.50, which BigDecimal.equals tells apart from
        // 12.5.
        assertEquals( new BigDecimal( "12.50" ), returned( new BigDecimal( "12.50" ) ) );
        assertEquals( BigDecimal.ONE, returned( true ) );
        assertEquals( BigDecimal.ZERO, returned( false ) );
        // unsigned RGB, the alpha channel dropped
        assertEquals( new BigDecimal( 0xff8000 ), returned( new Color( 255, 128, 0, 10 ) ) );
    }

    @Test
    void datesAndCalendarsBecomeTimestamps() throws Exception
    {
        Date date = new Date( 1700000000123L );
        assertInstanceOf( FMTimestamp.class, FMType.bestTypeForJavaObject( host, date ) );
        assertEquals( date, returned( date ) );
        // Compared as epoch milliseconds, so the calendar's Z zone is applied rather than the
        // local one.
        assertEquals( new Date( 1714979289000L ), returned( DatatypeFactory.newInstance().newXMLGregorianCalendar( "2024-05-06T07:08:09Z" ) ) );
    }

    @Test
    void filesUrlsImagesAndStreamsBecomeContainers( @TempDir File dir ) throws Exception
    {
        File file = new File( dir, "notes.txt" );
        Files.write( file.toPath(), new byte[] { 1, 2, 3 } );
        FMType binary = FMType.bestTypeForJavaObject( host, file );
        assertInstanceOf( FMBinary.class, binary );
        // As text, a file binary gives its bare file name, not its path.
        assertEquals( "notes.txt", binary.getAsString( host ) );
        Container fromFile = (Container) returned( file );
        assertEquals( "text/plain", fromFile.contentType() );
        assertArrayEquals( new byte[] { 1, 2, 3 }, fromFile.bytes() );

        // A file: URL gives the same bytes as the file, and the file's name.
        Container fromUrl = (Container) returned( file.toURI().toURL() );
        assertEquals( "notes.txt", fromUrl.name() );
        assertArrayEquals( new byte[] { 1, 2, 3 }, fromUrl.bytes() );

        // The image comes back as PNG bytes named image.png; decoding them and reading pixel (1,
        // 2) checks that the ARGB value, alpha included, survives.
        BufferedImage image = new BufferedImage( 2, 3, BufferedImage.TYPE_INT_ARGB );
        image.setRGB( 1, 2, 0xff123456 );
        Container fromImage = (Container) returned( image );
        assertEquals( "image.png", fromImage.name() );
        assertEquals( "image/png", fromImage.contentType() );
        assertEquals( 0xff123456, ImageIO.read( new ByteArrayInputStream( fromImage.bytes() ) ).getRGB( 1, 2 ) );

        // The DataSource's own name and content type are kept; its throwing getOutputStream shows
        // that only reading is used here.
        DataSource source = new DataSource()
        {
            public InputStream getInputStream() { return new ByteArrayInputStream( new byte[] { 9 } ); }
            public OutputStream getOutputStream() { throw new UnsupportedOperationException(); }
            public String getContentType() { return "application/x-test"; }
            public String getName() { return "source.bin"; }
        };
        Container fromSource = (Container) returned( source );
        assertEquals( "source.bin", fromSource.name() );
        assertEquals( "application/x-test", fromSource.contentType() );
        assertArrayEquals( new byte[] { 9 }, fromSource.bytes() );

        Container fromInfo = (Container) returned( new InputStreamInfo( new ByteArrayInputStream( new byte[] { 7, 8 } ), "s.pdf", "application/pdf" ) );
        assertEquals( "s.pdf", fromInfo.name() );
        assertArrayEquals( new byte[] { 7, 8 }, fromInfo.bytes() );
    }

    @Test
    void anUnreadableFileFailsAndItsNameIsLogged( @TempDir File dir )
    {
        File missing = new File( dir, "missing.txt" );
        List<LogRecord> records = new ArrayList<>();
        // Captures the records that FMType's logger publishes, so the message can be checked after
        // the throw.
        Handler handler = new Handler()
        {
            public void publish( LogRecord record ) { records.add( record ); }
            public void flush() {}
            public void close() {}
        };
        Logger log = Logger.getLogger( FMType.class.getName() );
        log.addHandler( handler );
        try
        {
            assertThrows( RuntimeException.class, () -> FMType.bestTypeForJavaObject( host, missing ) );
        }
        finally
        {
            // Removed in finally, so the handler does not stay attached to the shared logger when
            // the assertion fails.
            log.removeHandler( handler );
        }
        // formatMessage fills in any parameters, so the check holds whether the file name is
        // passed as a parameter or concatenated.
        assertEquals( "Unable to convert file " + missing + " to FMBinary", new SimpleFormatter().formatMessage( records.get( 0 ) ) );
    }

    @Test
    void coloursFromHexNamesAndRgb()
    {
        // A three-digit hex value doubles each digit: f0a reads as ff00aa.
        assertEquals( new Color( 0xff, 0x00, 0xaa ), convert( "#f0a", Color.class ) );
        assertEquals( new Color( 0xff8000 ), convert( "#FF8000", Color.class ) );
        // Plain decimal text is an RGB integer: 255 is 0x0000ff, pure blue.
        assertEquals( new Color( 0x0000ff ), convert( "255", Color.class ) );
        // Names match Color constants without regard to case, underscores included.
        assertEquals( Color.LIGHT_GRAY, convert( "light_gray", Color.class ) );
        assertEquals( Color.RED, convert( "Red", Color.class ) );
        assertEquals( new Color( 10, 20, 30 ), convert( "rgb(10, 20, 30)", Color.class ) );
        // Empty data gives null, while a bad hex digit or an unknown name throws.
        assertNull( convert( "", Color.class ) );
        assertThrows( IllegalArgumentException.class, () -> convert( "#12345z", Color.class ) );
        assertThrows( IllegalArgumentException.class, () -> convert( "mauve", Color.class ) );
        // Called directly with false, blank input gives gray rather than null.
        assertEquals( Color.GRAY, FMType.ColorConverter.convertObjectToColor( " ", false ) );
    }

    @Test
    void pointsAndAddressesFromData() throws Exception
    {
        // Surrounding spaces are tolerated, but exactly two comma-separated numbers are required.
        assertEquals( new Point( 3, 4 ), convert( " 3, 4", Point.class ) );
        assertNull( convert( "", Point.class ) );
        assertThrows( IllegalArgumentException.class, () -> convert( "3", Point.class ) );
        assertThrows( IllegalArgumentException.class, () -> convert( "3,4,5", Point.class ) );

        assertEquals( InetAddress.getByName( "127.0.0.1" ), convert( "127.0.0.1", InetAddress.class ) );
        assertInstanceOf( Inet4Address.class, convert( "127.0.0.2", Inet4Address.class ) );
    }

    @Test
    void eachTargetClassGetsItsConverterInRegistrationOrder( @TempDir File dir ) throws Exception
    {
        // text claims Object ahead of the list converter, which also would
        assertEquals( "a\r\nb", convert( "a\r\nb", Object.class ) );
        // The text splits on CRLF or a lone CR, giving three items.
        assertEquals( Arrays.asList( "a", "b", "c" ), convert( "a\r\nb\rc", List.class ) );
        // The fraction is dropped: 42.7 becomes 42.
        assertEquals( 42, convert( new BigDecimal( "42.7" ), int.class ) );
        assertEquals( new BigDecimal( "42.7" ), convert( new BigDecimal( "42.7" ), Number.class ) );
        assertEquals( Boolean.TRUE, convert( new BigDecimal( "-1" ), boolean.class ) );
        assertNull( convert( "", Integer.class ) );
        assertEquals( new Date( 5000 ), convert( new Date( 5000 ), Date.class ) );
        // Map entries are written as <:key:=value:> and separated by CR; a CR inside a value stays
        // part of that value.
        assertEquals( Map.of( "a", "1", "b", "x\ry" ), convert( "<:a:=1:>\r<:b:=x\ry:>", Map.class ) );
        assertEquals( new File( dir, "f.txt" ), convert( new File( dir, "f.txt" ).getPath(), File.class ) );
        Container container = new Container( "c.bin", "application/octet-stream", new byte[] { 4, 5 } );
        // A container gives its raw bytes for byte[], or an InputStreamInfo carrying its name and
        // type.
        assertArrayEquals( new byte[] { 4, 5 }, (byte[]) convert( container, byte[].class ) );
        InputStreamInfo info = (InputStreamInfo) convert( container, InputStreamInfo.class );
        assertEquals( "c.bin", info.getName() );
        assertEquals( "application/octet-stream", info.getContentType() );

        FMData data = new FMData( host.data( "raw" ), Thread.currentThread() );
        // An FMData target gets the same instance back, unconverted.
        assertSame( data, FMType.converterForClass( FMData.class ).convertData( data, FMData.class, host ) );

        // to an FMType by the kind the data holds
        assertEquals( new BigDecimal( "3" ), host.value( writeBack( (FMType) convert( new BigDecimal( "3" ), FMType.class ) ) ) );
        assertEquals( "t", ((FMText) convert( "t", FMText.class )).getAsString( host ) );
        assertEquals( container.name(), ((FMBinary) convert( container, FMType.class )).getAsString( host ) );
        // Asking for FMNumber from text data fails with ClassCastException instead of converting.
        assertThrows( ClassCastException.class, () -> convert( "t", FMNumber.class ) );

        // The lookup fails before addConverter, with error code -2.
        FMType.UnsupportedTypeConversionException e = assertThrows( FMType.UnsupportedTypeConversionException.class, () -> FMType.converterForClass( Tag.class ) );
        assertEquals( -2, e.getErrorCode() );
        // addConverter is static, so the Tag converter stays registered for any later test in the
        // same JVM.
        FMType.addConverter( new Converter<Tag>()
        {
            public boolean canConvertTo( Class<Tag> targetClass ) { return targetClass == Tag.class; }
            public Tag convertData( FMData param, Class<Tag> targetClass, PluginContext context ) { return new Tag( param.getStringData( context ) ); }
        } );
        assertEquals( new Tag( "worker" ), convert( "worker", Tag.class ) );
    }
}
