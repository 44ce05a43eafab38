/*
 * Checks that DebugLog writes to its file only while velvovio.log.file.enabled is true, and that
 * an error line carries its [ERROR] [main] prefix and the text of its cause.
 */
package dev.velvovio.music.client.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DebugLogTest {
    @Test
    void linesReachTheLogFileOnlyWithThePropertySet() throws Exception {
        String before = System.getProperty("velvovio.log.file.enabled");
        // Random suffixes keep these lines from matching text left in the log by earlier runs or
        // other tests.
        String hidden = "hidden-" + UUID.randomUUID();
        String shown = "shown-" + UUID.randomUUID();
        try {
            System.setProperty("velvovio.log.file.enabled", "false");
            DebugLog.info(hidden);
            System.setProperty("velvovio.log.file.enabled", "true");
            DebugLog.error(shown, new IllegalStateException("cause-" + shown));
        } finally {
            // An unset property is restored as "false", so file logging stays off after this test.
            System.setProperty("velvovio.log.file.enabled", before == null ? "false" : before);
        }
        // The tests run in a working directory named run, so the log lands beside it.
        assertTrue(DebugLog.getLogPath().endsWith("target/velvovio-debug.log"));
        String log = Files.readString(DebugLog.getLogPath());
        assertTrue(log.contains("[ERROR] [main] " + shown));
        assertTrue(log.contains("IllegalStateException: cause-" + shown));
        // The hidden line was logged while the property was false, so it must be absent.
        assertFalse(log.contains(hidden));
    }
}
