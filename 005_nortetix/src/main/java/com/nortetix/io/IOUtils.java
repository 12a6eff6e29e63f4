package com.nortetix.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream and file helpers.
 */
public final class IOUtils
{
    private IOUtils()
    {
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] inputStreamAsBytes( InputStream in ) throws IOException
    {
        try( in )
        {
            return in.readAllBytes();
        }
    }
}
