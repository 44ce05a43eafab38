/*
 * Keeps a single VelvovioConfig for the client, read lazily from velvovio.json in the Fabric
 * config directory on the first get() and written back by save(). Both methods are synchronized on
 * the class, so the lazy load and a write cannot run at the same time. save() calls get() itself,
 * so saving before any read first loads the file and then writes it back. Read, parse and write
 * failures are logged as warnings, not thrown.
 */
package dev.velvovio.music.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.velvovio.music.VelvoVio;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Holds the one config, read from velvovio.json in the loader's config folder on first use.
 */
@Environment(EnvType.CLIENT)
public final class VelvovioConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until the first get(); the config tests set it back to null through reflection to force
     * a fresh read.
     */
    private static VelvovioConfig config;

    private VelvovioConfigManager() {}

    public static synchronized VelvovioConfig get() {
        if (config == null) {
            config = load();
        }
        return config;
    }

    public static synchronized void save() {
        Path path = getPath();
        try {
            // Creates the config folder when it is absent, so the first save on a new install does
            // not fail.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(get(), writer);
            }
        } catch (IOException ex) {
            VelvoVio.LOGGER.warn("Could not save config " + path, ex);
        }
    }

    public static Path getPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("velvovio.json");
    }

    // A missing or unreadable file gives the defaults.
    private static VelvovioConfig load() {
        Path path = getPath();
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file, which falls through to the defaults below;
                // malformed JSON throws and is caught instead.
                VelvovioConfig loaded = GSON.fromJson(reader, VelvovioConfig.class);
                if (loaded != null) {
                    return loaded;
                }
            } catch (Exception ex) {
                VelvoVio.LOGGER.warn("Could not read config " + path + ", using defaults", ex);
            }
        }
        return new VelvovioConfig();
    }
}
