package com.nortetix.servlet.admin;

import com.nortetix.io.IOUtils;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the JVM options of a legacy (Tomcat 9) installation, so that its memory settings can be carried forward.
 */
public class LegacyTomcatMemory {
    /** An assignment of JAVA_OPTS or CATALINA_OPTS in a shell file (export X="...") or a batch file (set "X=..."). */
    private static final Pattern OPTS_ASSIGNMENT = Pattern.compile(
            "(?m)^\\s*(?:export\\s+|set\\s+)?\"?(?:JAVA_OPTS|CATALINA_OPTS)=(.*)$");

    /** Returns the command line of the running Tomcat whose catalina.base is legacyBase, or null if none runs. */
    @Nullable
    public static String runningOptions(File legacyBase) {
        final String baseOption = "-Dcatalina.base=" + legacyBase.getAbsolutePath();
        final Optional<String> commandLine = ProcessHandle.allProcesses()
                .map(process -> process.info().commandLine().orElse(""))
                .filter(line -> line.contains(baseOption))
                .findFirst();
        return commandLine.orElse(null);
    }

    /** Returns the JAVA_OPTS and CATALINA_OPTS values set in the files that exist, in order, or null if none sets any. */
    @Nullable
    public static String configuredOptions(List<File> configFiles) throws IOException {
        final StringBuilder result = new StringBuilder();
        for (File file : configFiles) {
            if (!file.isFile()) continue;
            final Matcher matcher = OPTS_ASSIGNMENT.matcher(IOUtils.fileAsString(file));
            while (matcher.find()) {
                result.append(' ').append(matcher.group(1).replace("\"", "").replace("'", "").trim());
            }
        }
        return result.length() == 0 ? null : result.toString().trim();
    }

    /** Returns the value of the last occurrence of the flag (the one the JVM takes), e.g. "2g" for -Xmx, or null. */
    @Nullable
    public static String lastFlagValue(String options, String flag) {
        final Matcher matcher = Pattern.compile("(?:^|\\s)" + Pattern.quote(flag) + "(\\S+)").matcher(options);
        String value = null;
        while (matcher.find()) value = matcher.group(1);
        return value;
    }
}
