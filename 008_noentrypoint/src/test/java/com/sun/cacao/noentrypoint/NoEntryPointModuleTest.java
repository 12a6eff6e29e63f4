/*
 * Runs Container.main in-process with a module descriptor resource path. It checks that stdout
 * shows the noentrypoint module started, with its class name, and then stopped. System.out is
 * swapped for a buffer, and both it and the default uncaught-exception handler are restored in
 * finally whatever main does to them.
 */
package com.sun.cacao.noentrypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.sun.cacao.Container;

class NoEntryPointModuleTest {

    @Test
    void theContainerBuildsTheModuleFromItsDescriptorAndStartsAndStopsIt() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Autoflush is on so each println lands in the buffer before it is read; the expected text
        // assumes "\n" line endings.
        System.setOut(new PrintStream(buffer, true));
        try {
            Container.main(new String[] {"com/sun/cacao/noentrypoint/noentrypoint.properties"});
        } finally {
            System.setOut(out);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("Module noentrypoint started (" + NoEntryPointModule.class.getName() + ")\n"
                + "Module noentrypoint stopped\n", buffer.toString());
    }
}
