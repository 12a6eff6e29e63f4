package com.nortetix.servlet.admin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Web server settings for the Tomcat on this machine.
 */
public class LocalTomcat {
    private static final Pattern SERVER_BLOCK = Pattern.compile("(?m)^[ \\t]*server[ \\t]*\\{[ \\t]*\\R");

    /**
     * Returns the nginx configuration with a location block that forwards applicationPath (such as "/app/") to
     * tomcatUrl, placed at the top of the first server block. The text comes back unchanged if it already has a
     * location block for that path, or has no server block.
     */
    public static String updateNginxConfigText(String config, String applicationPath, String tomcatUrl) {
        if (Pattern.compile("(?m)^\\s*location\\s+" + Pattern.quote(applicationPath) + "\\s*\\{").matcher(config).find()) {
            return config;
        }
        final Matcher server = SERVER_BLOCK.matcher(config);
        if (!server.find()) return config;
        final String block = "        location " + applicationPath + " {\n"
                + "            proxy_pass " + tomcatUrl + ";\n"
                + "            proxy_set_header Host $host;\n"
                + "            proxy_read_timeout 7200s;\n"
                + "        }\n";
        return config.substring(0, server.end()) + block + config.substring(server.end());
    }
}
