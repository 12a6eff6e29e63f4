package com.nortetix.fmkit;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The host's side of the plug-in: the program that loads the plug-in implements this and hands it in.
 * Every call to FileMaker goes through {@link #callback}: the writer puts the request's arguments on
 * the stream, the host carries out the call named by the code, and the reader takes its answer off.
 */
public interface PluginContext
{
    /**
     * Makes one call to the host.
     *
     * @param code   what the host is asked to do
     * @param writer writes the arguments of the call
     * @param reader reads the answer, or null when the call answers nothing
     * @return what the reader returned, or null without a reader
     * @throws FMException if the host reports an error
     */
    Object callback( CodeToParent code, CallbackWriter writer, CallbackReader reader );

    interface CallbackWriter
    {
        void write( DataOutputStream out ) throws IOException;
    }

    interface CallbackReader
    {
        Object read( DataInputStream in ) throws IOException;
    }
}
