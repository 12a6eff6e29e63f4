/*
 * Tests FMRowVect against the TableContext host. A three-row table with rows of unequal length is
 * walked with nested for-each loops, and each value is read back as text; indexed access and row
 * size are checked as well. An empty table must report no rows through size, isEmpty and its
 * iterator.
 */
package com.nortetix.fmkit.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FMRowVectTest
{
    @Test
    void iteratesTheRowsAndTheirValuesThroughTheHost()
    {
        TableContext host = new TableContext();
        // The rows are uneven, the last holding one value, so the expected lists show that each
        // row keeps its own length.
        FMRowVect rows = new FMRowVect( host, host.rows( new Object[][] { { "a", "1" }, { "b", "2" }, { "c" } } ), Thread.currentThread() );

        assertEquals( 3, rows.size() );
        assertFalse( rows.isEmpty() );
        List<List<String>> seen = new ArrayList<>();
        for( FMDataVect row : rows )
        {
            List<String> values = new ArrayList<>();
            for( FMData data : row )
                values.add( data.getStringData( host ) );
            seen.add( values );
        }
        assertEquals( List.of( List.of( "a", "1" ), List.of( "b", "2" ), List.of( "c" ) ), seen );
        assertEquals( "2", rows.get( 1 ).getData( 1 ).getStringData( host ) );
        assertEquals( 2, rows.get( 0 ).size() );
    }

    @Test
    void anEmptyResultHasNoRows()
    {
        TableContext host = new TableContext();
        FMRowVect empty = new FMRowVect( host, host.rows( new Object[0][] ), Thread.currentThread() );
        assertTrue( empty.isEmpty() );
        assertEquals( 0, empty.size() );
        assertFalse( empty.iterator().hasNext() );
    }
}
