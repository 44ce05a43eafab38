/*
 * Looks up song lyrics over HTTP for a title and artist, first with an exact-match request and
 * then, if that throws or returns no JSON object, with a title-only search. Each candidate JSON
 * object is checked by pickLyrics, which prefers time-synced lyrics over plain text. Failures
 * yield null rather than an exception.
 */
package dev.velvovio.music.client.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.velvovio.music.client.net.HttpHelper;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class LyricsService {
    private static final String BASE_URL = "https://lrclib.net/api";
    private static final String USER_AGENT = "VelvovioMod/1.0";

    /**
     * Returns null for a missing or blank title, since both requests key on it; a missing artist
     * is sent as an empty string. Duration is added only when positive, e.g. 215 sends
     * duration=215, while null or 0 leaves it out.
     */
    public String fetchLyrics(String title, String artist, Integer durationSeconds) {
        String safeTitle = safe(title);
        String safeArtist = safe(artist);
        if (safeTitle.isEmpty()) {
            return null;
        }

        Map<String, String> headers = Map.of("User-Agent", USER_AGENT);
        Map<String, String> params = new HashMap<>();
        params.put("track_name", safeTitle);
        params.put("artist_name", safeArtist);
        if (durationSeconds != null && durationSeconds > 0) {
            params.put("duration", String.valueOf(durationSeconds));
        }

        try {
            JsonElement element = HttpHelper.getJson(BASE_URL + "/get", params, headers);
            // An object from the exact lookup ends the method even when it holds no usable lyrics,
            // so the search runs only after an exception or a non-object reply.
            if (element != null && element.isJsonObject()) {
                return pickLyrics(element.getAsJsonObject());
            }
        } catch (Exception ignored) {
            // fallback to search
        }

        try {
            // The search query carries the title alone; artist and duration play no part here.
            JsonElement element = HttpHelper.getJson(BASE_URL + "/search", Map.of("q", safeTitle), headers);
            if (element == null || !element.isJsonArray()) {
                return null;
            }
            JsonArray array = element.getAsJsonArray();
            // The first object in the array that yields lyrics wins; non-object entries are
            // skipped.
            for (JsonElement item : array) {
                if (!item.isJsonObject()) {
                    continue;
                }
                String lyrics = pickLyrics(item.getAsJsonObject());
                if (lyrics != null) {
                    return lyrics;
                }
            }
        } catch (Exception ignored) {
            return null;
        }

        return null;
    }

    /**
     * A field counts only when it is a JSON primitive with non-blank text, so a JSON null or an
     * empty string falls through to plainLyrics and then to null.
     */
    private String pickLyrics(JsonObject obj) {
        if (obj == null) {
            return null;
        }
        if (obj.has("syncedLyrics") && obj.get("syncedLyrics").isJsonPrimitive()) {
            String value = obj.get("syncedLyrics").getAsString();
            if (!value.isBlank()) {
                return value;
            }
        }
        if (obj.has("plainLyrics") && obj.get("plainLyrics").isJsonPrimitive()) {
            String value = obj.get("plainLyrics").getAsString();
            if (!value.isBlank()) {
                return value;
            }
        }
        return null;
    }

    /**
     * Maps null to an empty string and trims, so whitespace-only input counts as empty.
     */
    private String safe(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }
}
