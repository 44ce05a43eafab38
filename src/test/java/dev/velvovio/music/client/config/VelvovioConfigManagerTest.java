/*
 * Checks VelvovioConfigManager's save, reload and fallback to defaults inside a temporary game
 * directory. Before each test user.dir points at a JUnit temp folder and the cached config is
 * cleared, and both are restored afterwards, so the config path resolves under the temp folder and
 * other tests keep their own config.
 */
package dev.velvovio.music.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VelvovioConfigManagerTest {
    @TempDir
    Path gameDir;
    private String userDir;

    @BeforeEach
    void useGameDir() throws Exception {
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", gameDir.toString());
        // Clearing the cache right after moving user.dir makes the next get() read from the new
        // folder.
        restart();
    }

    @AfterEach
    void restoreUserDir() throws Exception {
        System.setProperty("user.dir", userDir);
        restart();
    }

    // A new start of the game: the config is read again on the next get().
    private static void restart() throws Exception {
        Field config = VelvovioConfigManager.class.getDeclaredField("config");
        config.setAccessible(true);
        // The field is private, so it is cleared by reflection, with a null target because it is
        // static.
        config.set(null, null);
    }

    @Test
    void savedValuesComeBackAtTheNextStart() throws Exception {
        VelvovioConfig config = VelvovioConfigManager.get();
        config.volume = 0.25f;
        config.lastService = "yt";
        config.youtubeRefreshToken = "1//saved";
        VelvovioConfigManager.save();
        restart();

        VelvovioConfig read = VelvovioConfigManager.get();
        assertEquals(0.25f, read.volume);
        assertEquals("1//saved", read.youtubeRefreshToken);
        assertEquals(gameDir.resolve("config/velvovio.json"), VelvovioConfigManager.getPath());
    }

    @Test
    void missingOrBrokenFileGivesDefaults() throws Exception {
        // With no file present, get() yields the defaults, here a volume of 0.5.
        assertEquals(0.5f, VelvovioConfigManager.get().volume);
        restart();
        Files.createDirectories(gameDir.resolve("config"));
        // Malformed JSON makes Gson throw inside load, which logs a warning and falls back to the
        // defaults.
        Files.writeString(gameDir.resolve("config/velvovio.json"), "{ volume: [broken");
        VelvovioConfig read = VelvovioConfigManager.get();
        assertEquals(0.5f, read.volume);
        assertEquals("yt", read.lastService);
    }
}
