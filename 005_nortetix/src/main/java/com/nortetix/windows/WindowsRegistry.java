package com.nortetix.windows;

import com.nortetix.exception.CanceledException;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;

import java.io.IOException;

/**
 * Reads the Windows registry through the reg command.
 */
public class WindowsRegistry {

    /** Returns the data of the named value under the key, such as "HKLM\SOFTWARE\Vendor". */
    public static String readRegistry(String key, String valueName) throws NoSuchRegistryEntryException, IOException {
        final String output;
        try {
            output = new String(ProcessUtils.doShellCommand(new String[]{"reg", "query", key, "/v", valueName}, null, null));
        } catch (ProcessExecutionException e) {
            throw new NoSuchRegistryEntryException("No registry value " + valueName + " under " + key, e);
        } catch (CanceledException e) {
            throw new IOException("Interrupted while reading the registry", e);
        }
        // A value line reads: <name> <type> <data>, separated by runs of spaces
        for (String line : output.split("\\R")) {
            final String[] parts = line.trim().split("\\s{2,}|\\t", 3);
            if (parts.length == 3 && parts[0].equalsIgnoreCase(valueName)) {
                return parts[2];
            }
        }
        throw new NoSuchRegistryEntryException("No registry value " + valueName + " under " + key + " in: " + output, null);
    }
}
