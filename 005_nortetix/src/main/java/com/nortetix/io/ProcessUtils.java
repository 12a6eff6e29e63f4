package com.nortetix.io;

import com.nortetix.exception.CanceledException;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs commands and finds processes.
 */
public class ProcessUtils {

    /**
     * Runs the command and returns its output (stdout and stderr together).
     *
     * @param envp extra environment variables as name=value, or null
     * @param dir  the working directory, or null for the current one
     * @throws ProcessExecutionException if the command cannot be started or exits with a non-zero status;
     *                                   the message holds the output
     * @throws CanceledException         if this thread is interrupted while waiting for the command
     */
    public static byte[] doShellCommand(String[] command, @Nullable String[] envp, @Nullable File dir)
            throws ProcessExecutionException, CanceledException {
        final ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        if (envp != null) {
            for (String each : envp) {
                final int eq = each.indexOf('=');
                builder.environment().put(each.substring(0, eq), each.substring(eq + 1));
            }
        }
        final Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            throw new ProcessExecutionException("Could not run " + Arrays.asList(command) + ": " + e, e);
        }
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final StreamReaderThread reader = new StreamReaderThread(process.getInputStream()) {
            protected void receivedChunk(byte[] buffer, int readSize) {
                output.write(buffer, 0, readSize);
            }
        };
        reader.start();
        try {
            final int exitStatus = process.waitFor();
            reader.join();
            if (exitStatus != 0) {
                throw new ProcessExecutionException(Arrays.asList(command) + " exited with status " + exitStatus + ": "
                        + output.toString(UTF_8));
            }
            return output.toByteArray();
        } catch (InterruptedException e) {
            process.destroy();
            throw new CanceledException("Interrupted while waiting for " + Arrays.asList(command), e);
        }
    }

    /** Returns the ids of the running processes of the named program whose command line contains the given text. */
    public static Collection<String> findPids(String programName, String commandLineContains) {
        final List<String> result = new ArrayList<>();
        ProcessHandle.allProcesses().forEach(process -> {
            final ProcessHandle.Info info = process.info();
            final String command = info.command().orElse("");
            if (new File(command).getName().equals(programName)
                    && info.commandLine().orElse("").contains(commandLineContains)) {
                result.add(String.valueOf(process.pid()));
            }
        });
        return result;
    }
}
