// Stand-in for the application server's string helpers (the members the WebSocket code calls).
package jeus.util;

import java.util.Locale;

public final class StringUtil {

    private StringUtil() {
    }

    public static String toLowerCase(String s) {
        return s.toLowerCase(Locale.ENGLISH);
    }
}
