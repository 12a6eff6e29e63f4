/*
 * Reads a vector of data items held by the parent process, known here only by the handle cToken.
 * Each call to size or getData is a round trip through context.callback that writes a request code
 * and the token and reads back either an int or a long handle. The iterator builds on both calls.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;

import java.io.DataInputStream;
import java.util.Iterator;

public class FMDataVect
implements Iterable<FMData>
{
    private final long cToken;
    private final Thread filemakerThread;
    private final PluginContext context;

    FMDataVect( PluginContext context, long cToken, Thread filemakerThread ){
        this.context = context;
        this.cToken = cToken;
        this.filemakerThread = filemakerThread;
    }

    public int size(){
        return (Integer) context.callback(CodeToParent.getDataVectSize, (out) -> out.writeLong(cToken), DataInputStream::readInt );
    }

    public FMData getData( int position ){
        return new FMData(
                ((Long) context.callback(
                        CodeToParent.getDataVectData,
                        out -> {
                            out.writeLong( cToken );
                            // The position is sent after the token, and the reply is a handle for
                            // a single item, wrapped in FMData together with the thread.
                            out.writeInt( position );
                        },
                        DataInputStream::readLong
                )).longValue(),
                filemakerThread
        );
    }

    @Override
    public Iterator<FMData> iterator()
    {
        return new Iterator<FMData>(){
            int index = 0;
            int size;
               
            {
                // The size is fetched once, so hasNext makes no callback and any later change to
                // the vector's length goes unnoticed.
                size = size();
            }

            @Override
            public boolean hasNext() {
                return index < size;
            }

            @Override
            public FMData next() {
                return getData( index++ );
            }

            public void remove(){
                throw new UnsupportedOperationException( "You cannot call remove on an FMDataVect" );
            }
        };
    }
}
