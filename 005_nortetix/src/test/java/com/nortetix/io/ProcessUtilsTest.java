/*
 * Runs real commands through ProcessUtils.doShellCommand, with null for both trailing arguments,
 * and needs /bin/sh. It checks that stdout and stderr come back as one byte array. It also checks
 * that a non-zero exit, or a program that cannot be started, raises ProcessExecutionException.
 */
package com.nortetix.io;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProcessUtilsTest {

    @Test
    void returnsTheOutputOfACommandThatSucceeds() throws Exception {
        // The expected "out\nerr\n" shows both streams merged in the order the shell wrote them.
        assertEquals("out\nerr\n", new String(ProcessUtils.doShellCommand(
                new String[]{"/bin/sh", "-c", "echo out; echo err >&2"}, null, null), UTF_8));
    }

    @Test
    void aNonZeroExitRaisesAnErrorCarryingTheOutput() {
        final ProcessExecutionException e = assertThrows(ProcessExecutionException.class, () -> ProcessUtils.doShellCommand(
                new String[]{"/bin/sh", "-c", "echo Failed to add duplicate collection element >&2; exit 3"}, null, null));
        // The message must carry both the exit status and the text the command wrote to stderr.
        assertTrue(e.getMessage().contains("status 3"), e.getMessage());
        assertTrue(e.getMessage().contains("Failed to add duplicate collection element"), e.getMessage());
    }

    @Test
    void aCommandThatCannotRunRaisesTheSameError() {
        // A missing executable surfaces as the same exception type as a failed command, not as a
        // plain IOException.
        assertThrows(ProcessExecutionException.class, () -> ProcessUtils.doShellCommand(
                new String[]{"/nonexistent/fmsadmin", "stop", "httpserver"}, null, null));
    }
}
