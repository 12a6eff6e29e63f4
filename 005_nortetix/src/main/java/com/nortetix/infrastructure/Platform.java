package com.nortetix.infrastructure;

/**
 * Tells which operating system the program runs on.
 */
public class Platform {
    private static final String OS_NAME = System.getProperty("os.name", "");

    public static boolean isMac() {
        return OS_NAME.startsWith("Mac");
    }

    public static boolean isLin() {
        return OS_NAME.startsWith("Linux");
    }

    public static boolean isWin() {
        return OS_NAME.startsWith("Windows");
    }
}
