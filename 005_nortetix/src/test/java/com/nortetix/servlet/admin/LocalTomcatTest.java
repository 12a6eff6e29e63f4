/*
 * Tests LocalTomcat.updateNginxConfigText as a pure string transform. A location block proxying
 * the path to the given URL is inserted at the top of the first server block only. Repeating the
 * same path returns the very same String. A new path adds its own block. Text with no server block
 * comes back untouched.
 */
package com.nortetix.servlet.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LocalTomcatTest {
    /**
     * Two server blocks, so the test can check that the second one (port 443) is left unchanged.
     */
    private static final String CONFIG = "http {\n    server {\n        listen 80;\n    }\n    server {\n        listen 443 ssl;\n    }\n}\n";

    @Test
    void theLocationBlockGoesIntoTheFirstServerBlockOnce() {
        final String updated = LocalTomcat.updateNginxConfigText(CONFIG, "/app/", "http://127.0.0.1:42524");
        assertTrue(updated.startsWith("http {\n    server {\n        location /app/ {\n            proxy_pass http://127.0.0.1:42524;\n"), updated);
        assertTrue(updated.endsWith("        }\n        listen 80;\n    }\n    server {\n        listen 443 ssl;\n    }\n}\n"), updated);
        // assertSame, not assertEquals: an already-present path must return the input instance
        // itself.
        assertSame(updated, LocalTomcat.updateNginxConfigText(updated, "/app/", "http://127.0.0.1:42524"));

        final String two = LocalTomcat.updateNginxConfigText(updated, "/other/", "http://127.0.0.1:42524");
        // Splitting on the header gives n + 1 parts for n occurrences, so length - 1 counts the
        // blocks; each path must appear exactly once.
        assertEquals(1, two.split("location /app/ \\{").length - 1);
        assertEquals(1, two.split("location /other/ \\{").length - 1);
    }

    @Test
    void aConfigWithoutServerBlockIsLeftAlone() {
        assertSame("events {}\n", LocalTomcat.updateNginxConfigText("events {}\n", "/app/", "http://127.0.0.1:42524"));
    }
}
