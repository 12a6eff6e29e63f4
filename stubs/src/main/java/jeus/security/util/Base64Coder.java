// Stand-in for the application server's Base64 helper; hands on to java.util.Base64.
package jeus.security.util;

import java.util.Base64;

public final class Base64Coder {

    private Base64Coder() {
    }

    public static String byteArrayToBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
