package com.nortetix.infrastructure;

import java.util.Map;
import java.util.TreeMap;

/**
 * Describes the running system for the log.
 */
public class LogUtils {

    public static String getSystemInfo(boolean includeSystemProperties, boolean includeMemory, boolean includeOs) {
        final StringBuilder result = new StringBuilder("System info:");
        result.append("\n  Java ").append(System.getProperty("java.version"))
                .append(" (").append(System.getProperty("java.vendor")).append(") at ").append(System.getProperty("java.home"));
        if (includeOs) {
            result.append("\n  OS ").append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version"))
                    .append(" (").append(System.getProperty("os.arch")).append("), user ").append(System.getProperty("user.name"));
        }
        if (includeMemory) {
            final Runtime runtime = Runtime.getRuntime();
            result.append("\n  Memory: max ").append(runtime.maxMemory() / (1024 * 1024)).append(" MB, total ")
                    .append(runtime.totalMemory() / (1024 * 1024)).append(" MB, free ")
                    .append(runtime.freeMemory() / (1024 * 1024)).append(" MB; processors ").append(runtime.availableProcessors());
        }
        if (includeSystemProperties) {
            for (Map.Entry<Object, Object> entry : new TreeMap<>(System.getProperties()).entrySet()) {
                result.append("\n  ").append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        return result.toString();
    }
}
