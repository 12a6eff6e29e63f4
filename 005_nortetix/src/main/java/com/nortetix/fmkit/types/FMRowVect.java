/*
 * Reads a vector of rows held by the parent process through the handle cToken, where each row is
 * itself an FMDataVect. size, isEmpty and get each make one context.callback round trip that sends
 * the token. The iterator walks indexes 0 to size-1 using get.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;

import java.io.DataInputStream;
import java.util.Iterator;

public class FMRowVect
implements Iterable<FMDataVect>
{
    private final long cToken;
    private final Thread filemakerThread;
    private final PluginContext context;

    public FMRowVect( PluginContext context, long cToken, Thread filemakerThread ){
        this.context = context;
        this.cToken = cToken;
        this.filemakerThread = filemakerThread;
    }

    public int size(){
        return (Integer) context.callback(CodeToParent.getRowVectSize, out -> out.writeLong(cToken), DataInputStream::readInt );
    }

    public boolean isEmpty(){
        // Emptiness is asked of the parent with its own request code, not worked out from size().
        return (Boolean) context.callback(CodeToParent.isRowVectEmpty, out -> out.writeLong(cToken), DataInputStream::readBoolean);
    }

    public FMDataVect get( int index ){
        return new FMDataVect(
                context,
                (Long) context.callback(CodeToParent.getRowVectData, out-> {
                        out.writeLong( cToken );
                        out.writeInt( index );
                    },
                    DataInputStream::readLong
                ),
                filemakerThread
        );
    }

    @Override
    public Iterator<FMDataVect> iterator()
    {
        return new Iterator<FMDataVect>(){
            int index = 0;
            final int size;
               
            {
                // The count is fetched once when the iterator is built, and hasNext compares
                // against this cached value.
                size = size();
            }

            @Override
            public boolean hasNext() {
                return index < size;
            }

            @Override
            public FMDataVect next() {
                return get( index++ );
            }

            public void remove(){
                throw new UnsupportedOperationException( "You cannot call remove on an FMRowVect" );
            }
        };
    }
}
