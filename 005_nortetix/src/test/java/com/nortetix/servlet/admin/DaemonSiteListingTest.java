/*
 * Feeds Daemon._parseIIS_siteListing byte listings of lines of the form SITE "name" (…,state:…).
 * It checks that the name of the site in state Started is returned, and that a listing with no
 * started site raises ApplicationException.
 */
package com.nortetix.servlet.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DaemonSiteListingTest {
    /**
     * Lines are joined with the platform separator, so the parser is tested with the line endings
     * of the host it runs on.
     */
    private static final String CR = System.lineSeparator();

    @Test
    void theStartedSiteIsTheActiveOne() throws Exception {
        final String listing = "SITE \"Default Web Site\" (id:1,bindings:http/*:80:,state:Stopped)" + CR
                + "SITE \"Intranet\" (id:2,bindings:http/*:80:intranet,state:Started)" + CR;
        assertEquals("Intranet", Daemon._parseIIS_siteListing(listing.getBytes()));
    }

    @Test
    void aListingWithoutAStartedSiteIsAnError() {
        assertThrows(ApplicationException.class, () -> Daemon._parseIIS_siteListing(
                ("SITE \"Default Web Site\" (id:1,bindings:http/*:80:,state:Stopped)" + CR).getBytes()));
    }
}
