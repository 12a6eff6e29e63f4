/*
 * Checks JdpaCipherImpl by running its main self-test with standard output captured, then
 * round-tripping text through the singleton's encrypt and decrypt.
 */
package com.sap.businessone.sld.cipher.dpapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sap.businessone.sld.cipher.exception.CipherException;

class JdpaCipherImplTest {

    @Test
    void theSelfTestDecryptsWhatItEncrypts() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Output is captured as UTF-8 and read back as UTF-8, so the comparison does not depend on
        // the platform charset; the finally block restores the real stream even if main throws.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            JdpaCipherImpl.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // main's output is expected as two lines: the first prefixed with encode: and holding the
        // cipher text, the second the decrypted plain text.
        String[] lines = out.toString(StandardCharsets.UTF_8).split("\\R");
        assertEquals("1233456", lines[1]);
        String encrypted = lines[0].substring("encode:".length());
        assertNotEquals("1233456", encrypted);

        JdpaCipherImpl cipher = JdpaCipherImpl.getInstance();
        assertEquals("1233456", cipher.decrypt(encrypted));
        // the plain text is UTF-8 on both ways, whatever the default charset
        assertEquals("Kennwort-ÄÖÜ-密码", cipher.decrypt(cipher.encrypt("Kennwort-ÄÖÜ-密码")));
        // text that is not cipher text is refused, not handed back as if decrypted
        assertThrows(CipherException.class, () -> cipher.decrypt("secret"));
    }
}
