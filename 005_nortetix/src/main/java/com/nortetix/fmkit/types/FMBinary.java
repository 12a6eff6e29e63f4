package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.io.IOUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * FileMaker container data, held by the host behind a native binary handle.
 */
public class FMBinary extends FMType
{
    private final long cToken;
    private final String name;

    private FMBinary( long cToken, String name )
    {
        this.cToken = cToken;
        this.name = name;
    }

    /**
     * @param data        the content
     * @param name        the file name that FileMaker shows for the container
     * @param contentType the MIME type of the content, may be null
     */
    public static FMBinary fmBinaryForData( byte[] data, String name, String contentType, PluginContext context )
    {
        long cToken = (Long) context.callback( CodeToParent.newBinary, out -> {
            FMData.writeString( out, name );
            FMData.writeString( out, contentType );
            FMData.writeBytes( out, data );
        }, DataInputStream::readLong );
        return new FMBinary( cToken, name );
    }

    public static FMBinary fmBinaryForFile( File file, PluginContext context ) throws IOException
    {
        return fmBinaryForData( Files.readAllBytes( file.toPath() ), file.getName(), URLConnection.guessContentTypeFromName( file.getName() ), context );
    }

    public static FMBinary fmBinaryForUrl( URL url, PluginContext context ) throws IOException
    {
        URLConnection connection = url.openConnection();
        byte[] data = IOUtils.inputStreamAsBytes( connection.getInputStream() );
        String path = url.getPath();
        return fmBinaryForData( data, path.substring( path.lastIndexOf( '/' ) + 1 ), connection.getContentType(), context );
    }

    /**
     * @param format an ImageIO format name, null for png
     */
    public static FMBinary fmBinaryForImage( BufferedImage image, String format, PluginContext context ) throws IOException
    {
        if( format == null )
            format = "png";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream( 4096 );
        if( !ImageIO.write( image, format, bytes ) )
            throw new IOException( "No image writer for " + format );
        String name = "image." + format;
        return fmBinaryForData( bytes.toByteArray(), name, URLConnection.guessContentTypeFromName( name ), context );
    }

    static void registerConverters()
    {
        FMType.addConverter( new BytesConverter() );
    }

    @Override
    public void writeToData( PluginContext ctx, FMData data )
    {
        ctx.callback( CodeToParent.setDataBinary, out -> {
            out.writeLong( data.cToken );
            out.writeLong( cToken );
        }, null );
    }

    /**
     * @return the container's file name, which is what FileMaker gives for it as text
     */
    @Override
    public String getAsString( PluginContext ctx )
    {
        return name;
    }

    /** The content of a container as a byte array. */
    static class BytesConverter implements Converter
    {
        public boolean canConvertTo( Class targetClass )
        {
            return targetClass == byte[].class;
        }

        public Object convertData( FMData param, Class targetClass, PluginContext context )
        {
            try
            {
                return IOUtils.inputStreamAsBytes( param.getBinaryData( context ).getStream() );
            }
            catch( IOException e )
            {
                throw new RuntimeException( e );
            }
        }
    }
}
