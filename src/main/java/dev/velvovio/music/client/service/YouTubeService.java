/*
 * Searches YouTube for tracks and playlists and loads the contents of a playlist, on the client
 * side. Both searches first scrape the web results page: they cut JSON objects out of the HTML by
 * brace matching after renderer keys and read their fields with Gson. Track search falls back to
 * lavaplayer's search prefix when scraping yields nothing. Playlist loading and that fallback go
 * through the shared AudioPlayerManager via loadItem, which blocks for up to 15 seconds. Scraping
 * errors, load failures and timeouts end as empty results rather than exceptions.
 */
package dev.velvovio.music.client.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sedmelluq.discord.lavaplayer.player.AudioLoadResultHandler;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioPlaylist;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import dev.velvovio.music.client.model.PlaylistInfo;
import dev.velvovio.music.client.model.PlaylistTracksResult;
import dev.velvovio.music.client.model.SearchResult;
import dev.velvovio.music.client.model.ServiceType;
import dev.velvovio.music.client.model.TrackInfo;
import dev.velvovio.music.client.net.HttpHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Implements MusicService for ServiceType.YOUTUBE, and every TrackInfo and PlaylistInfo built here
 * is tagged with that type; the only state is the player manager passed to the constructor.
 */
@Environment(EnvType.CLIENT)
public class YouTubeService implements MusicService {
    /**
     * Prepended to the query in searchTracksLavaplayer so that lavaplayer treats the identifier as
     * a search and answers with a playlist of results.
     */
    private static final String YT_SEARCH_PREFIX = "ytsearch:";
    /**
     * Sent verbatim, already URL-encoded, as the sp parameter of the first playlist request; the
     * retry in searchPlaylistsHtml leaves sp out.
     */
    private static final String PLAYLIST_SEARCH_FILTER = "EgIQAw%3D%3D";
    /**
     * Sent as sp on the video search; tracks get no unfiltered retry, and lavaplayer is the
     * fallback instead.
     */
    private static final String VIDEO_SEARCH_FILTER = "EgIQAQ%3D%3D";
    /**
     * Sent with every scraping request, together with an en-US Accept-Language header and fixed
     * hl=en and gl=US query parameters.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Safari/537.36";

    /**
     * Used only by loadItem, for playlist loading and the track search fallback.
     */
    private final AudioPlayerManager playerManager;

    public YouTubeService(AudioPlayerManager playerManager) {
        this.playerManager = playerManager;
    }

    @Override
    public ServiceType getServiceType() {
        return ServiceType.YOUTUBE;
    }

    @Override
    public SearchResult searchTracks(String query, int offset, int limit) {
        // A null or blank query returns an empty result without any network request.
        if (query == null || query.isBlank()) {
            return new SearchResult(List.of(), List.of(), null);
        }
        // Lavaplayer search runs only when scraping gives no tracks, whether from an error, an
        // empty page or an offset past the scraped results.
        List<TrackInfo> results = searchTracksHtml(query, offset, limit);
        if (results.isEmpty()) {
            results = searchTracksLavaplayer(query, offset, limit);
        }
        // The playlist list is always empty here and the third field is null.
        return new SearchResult(results, List.of(), null);
    }

    @Override
    public SearchResult searchPlaylists(String query, int offset, int limit) {
        if (query == null || query.isBlank()) {
            return new SearchResult(List.of(), List.of(), null);
        }
        // Playlist search has no lavaplayer fallback, so a failed scrape yields an empty playlist
        // list.
        List<PlaylistInfo> playlists = searchPlaylistsHtml(query, offset, limit);
        return new SearchResult(List.of(), playlists, null);
    }

    @Override
    public PlaylistTracksResult loadPlaylist(String playlistId, int offset, int limit) {
        if (playlistId == null || playlistId.isBlank()) {
            return new PlaylistTracksResult(List.of(), null);
        }
        // Accepts a bare id, an id with a VL prefix, or any text containing list=, e.g. a URL
        // ending in ?list=PLabc&index=2 becomes PLabc.
        String normalized = normalizePlaylistId(playlistId);
        String url = "https://www.youtube.com/playlist?list=" + normalized;
        // Blocks the calling thread for up to 15 seconds.
        AudioItem item = loadItem(url);
        // A single track, no match, a load failure or a timeout all leave item not a playlist and
        // give an empty page.
        if (!(item instanceof AudioPlaylist playlist)) {
            return new PlaylistTracksResult(List.of(), null);
        }
        List<AudioTrack> tracks = playlist.getTracks();
        if (tracks == null || tracks.isEmpty()) {
            return new PlaylistTracksResult(List.of(), null);
        }
        // The offset is clamped to between 0 and the playlist size, so a page past the end is
        // empty, and the limit to at least 1. The page may hold fewer than limit entries because
        // tracks without an identifier are skipped.
        int from = Math.min(tracks.size(), Math.max(0, offset));
        int to = Math.min(tracks.size(), from + Math.max(1, limit));
        List<TrackInfo> results = new ArrayList<>();
        for (AudioTrack track : tracks.subList(from, to)) {
            AudioTrackInfo info = track.getInfo();
            if (info == null || info.identifier == null || info.identifier.isBlank()) {
                continue;
            }
            // Length is in milliseconds and truncated to whole seconds, e.g. 215999 becomes 215;
            // cover and link are built from the identifier rather than read from the loaded info.
            results.add(new TrackInfo(
                info.identifier,
                safe(info.title),
                safe(info.author),
                (int) (info.length / 1000L),
                ServiceType.YOUTUBE,
                youtubeCover(info.identifier),
                youtubeUrl(info.identifier)
            ));
        }
        // The total reported is the whole playlist size, not the number of entries on this page.
        return new PlaylistTracksResult(results, tracks.size());
    }

    /**
     * Turns lavaplayer's callback loading into a blocking call: whichever handler method fires
     * completes the future, and the caller waits on it below.
     */
    private AudioItem loadItem(String identifier) {
        CompletableFuture<AudioItem> future = new CompletableFuture<>();
        playerManager.loadItem(identifier, new AudioLoadResultHandler() {
            @Override
            public void trackLoaded(AudioTrack track) {
                future.complete(track);
            }

            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                future.complete(playlist);
            }

            @Override
            public void noMatches() {
                // No match and a load failure both complete with null, so callers cannot tell them
                // apart from a timeout.
                future.complete(null);
            }

            @Override
            public void loadFailed(FriendlyException exception) {
                future.complete(null);
            }
        });
        try {
            // Any exception from get, including the 15 second timeout, returns null; nothing here
            // cancels the pending load.
            return future.get(15, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Scrapes the results page for playlist renderers and retries once without the sp filter when
     * the filtered page holds none; it then turns each unique playlistId into a PlaylistInfo and
     * slices out the requested page.
     */
    private List<PlaylistInfo> searchPlaylistsHtml(String query, int offset, int limit) {
        try {
            String body = HttpHelper.getText(
                "https://www.youtube.com/results",
                Map.of("search_query", query, "sp", PLAYLIST_SEARCH_FILTER, "hl", "en", "gl", "US"),
                Map.of(
                    "User-Agent", USER_AGENT,
                    "Accept-Language", "en-US,en;q=0.9"
                )
            );
            if (body == null || body.isBlank()) {
                return List.of();
            }
            // Blocks under the plain key come first, then grid ones; ids repeated across both
            // lists are dropped below.
            List<String> blocks = extractRendererBlocksByKey(body, "playlistRenderer");
            blocks.addAll(extractRendererBlocksByKey(body, "gridPlaylistRenderer"));
            if (blocks.isEmpty()) {
                // This request drops the sp parameter, so the page can hold other kinds of
                // results, but only blocks under the two playlist keys are taken from it.
                body = HttpHelper.getText(
                    "https://www.youtube.com/results",
                    Map.of("search_query", query, "hl", "en", "gl", "US"),
                    Map.of(
                        "User-Agent", USER_AGENT,
                        "Accept-Language", "en-US,en;q=0.9"
                    )
                );
                if (body == null || body.isBlank()) {
                    return List.of();
                }
                blocks = extractRendererBlocksByKey(body, "playlistRenderer");
                blocks.addAll(extractRendererBlocksByKey(body, "gridPlaylistRenderer"));
                if (blocks.isEmpty()) {
                    return List.of();
                }
            }
            List<PlaylistInfo> results = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (String block : blocks) {
                // A block that is not valid JSON throws here, and the outer catch then returns an
                // empty list for the whole search rather than skipping that block.
                JsonElement element = JsonParser.parseString(block);
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject obj = element.getAsJsonObject();
                String playlistId = getString(obj, "playlistId");
                // The first block with a given id wins, and later repeats are skipped.
                if (playlistId == null || playlistId.isBlank() || seen.contains(playlistId)) {
                    continue;
                }
                String title = readText(obj.getAsJsonObject("title"));
                String author = readText(obj.getAsJsonObject("shortBylineText"));
                // The count comes from the digits of the text, e.g. "1,234 videos" gives 1234;
                // text without digits gives 0.
                int count = parseInt(readText(obj.getAsJsonObject("videoCountText")));
                String cover = readThumbnail(obj.getAsJsonObject("thumbnail"));
                // Title and author may be empty strings here, since playlist search substitutes no
                // defaults, and cover may be null.
                results.add(new PlaylistInfo(playlistId, safe(title), safe(author), count, cover, ServiceType.YOUTUBE));
                seen.add(playlistId);
            }
            if (results.isEmpty()) {
                return List.of();
            }
            // Offset is not clamped here: one equal to the size gives an empty page, and one
            // beyond it makes subList throw, which the catch turns into an empty list. Paging
            // covers only the results of this single request.
            int from = Math.max(0, offset);
            int to = Math.min(results.size(), from + Math.max(1, limit));
            // subList returns a view backed by the results list, not a copy.
            return results.subList(from, to);
        } catch (Exception ignored) {
            return List.of();
        }
    }

    private List<TrackInfo> searchTracksHtml(String query, int offset, int limit) {
        try {
            String body = HttpHelper.getText(
                "https://www.youtube.com/results",
                Map.of("search_query", query, "sp", VIDEO_SEARCH_FILTER, "hl", "en", "gl", "US"),
                Map.of(
                    "User-Agent", USER_AGENT,
                    "Accept-Language", "en-US,en;q=0.9"
                )
            );
            if (body == null || body.isBlank()) {
                return List.of();
            }
            // The marker ends with the opening brace, so only a key directly followed by an object
            // matches, and extraction starts at that brace.
            List<String> blocks = extractRendererBlocks(body, "\"videoRenderer\":{");
            if (blocks.isEmpty()) {
                return List.of();
            }
            List<TrackInfo> results = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (String block : blocks) {
                JsonElement element = JsonParser.parseString(block);
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject obj = element.getAsJsonObject();
                String videoId = getString(obj, "videoId");
                if (videoId == null || videoId.isBlank() || seen.contains(videoId)) {
                    continue;
                }
                String title = readText(obj.getAsJsonObject("title"));
                // Author is read from ownerText first and from shortBylineText only when that is
                // blank.
                String author = readText(obj.getAsJsonObject("ownerText"));
                if (author.isBlank()) {
                    author = readText(obj.getAsJsonObject("shortBylineText"));
                }
                if (title.isBlank()) {
                    title = "YouTube video";
                }
                if (author.isBlank()) {
                    author = "YouTube";
                }
                String durationText = readText(obj.getAsJsonObject("lengthText"));
                // Text that does not parse as clock time gives a duration of 0.
                int duration = parseDuration(durationText);
                String cover = readThumbnail(obj.getAsJsonObject("thumbnail"));
                if (cover == null || cover.isBlank()) {
                    // Without a scraped thumbnail the cover is built from the video id.
                    cover = youtubeCover(videoId);
                }
                results.add(new TrackInfo(videoId, safe(title), safe(author), duration, ServiceType.YOUTUBE, cover, youtubeUrl(videoId)));
                seen.add(videoId);
            }
            if (results.isEmpty()) {
                return List.of();
            }
            // Same paging as in playlist search: an offset past the end ends in the catch and an
            // empty list, which sends searchTracks to lavaplayer.
            int from = Math.max(0, offset);
            int to = Math.min(results.size(), from + Math.max(1, limit));
            return results.subList(from, to);
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /**
     * The offset is applied to lavaplayer's own result list, so the same offset can select
     * different tracks than the scraped search would.
     */
    private List<TrackInfo> searchTracksLavaplayer(String query, int offset, int limit) {
        AudioItem item = loadItem(YT_SEARCH_PREFIX + query);
        if (!(item instanceof AudioPlaylist playlist)) {
            return List.of();
        }
        List<AudioTrack> tracks = playlist.getTracks();
        if (tracks == null || tracks.isEmpty()) {
            return List.of();
        }
        int from = Math.min(tracks.size(), Math.max(0, offset));
        int to = Math.min(tracks.size(), from + Math.max(1, limit));
        List<TrackInfo> results = new ArrayList<>();
        // The offset applies to lavaplayer's search result list, and a page past its end is empty.
        // Identifiers that normalize to blank are dropped.
        for (AudioTrack track : tracks.subList(from, to)) {
            AudioTrackInfo info = track.getInfo();
            if (info == null || info.identifier == null || info.identifier.isBlank()) {
                continue;
            }
            // An identifier that is a URL is reduced to the bare id, which the cover and link
            // below are built from.
            String videoId = normalizeVideoId(info.identifier);
            if (videoId.isBlank()) {
                continue;
            }
            results.add(new TrackInfo(
                videoId,
                safe(info.title),
                safe(info.author),
                (int) (info.length / 1000L),
                ServiceType.YOUTUBE,
                youtubeCover(videoId),
                youtubeUrl(videoId)
            ));
        }
        // Holds at most limit entries, and fewer when entries are skipped.
        return results;
    }

    /**
     * Collects each balanced object that starts at the first brace at or after an occurrence of
     * marker. The scan resumes after that object's closing brace, so occurrences nested inside a
     * block already taken are not collected again.
     */
    private List<String> extractRendererBlocks(String body, String marker) {
        List<String> blocks = new ArrayList<>();
        int index = 0;
        while ((index = body.indexOf(marker, index)) != -1) {
            int start = body.indexOf('{', index);
            if (start < 0) {
                break;
            }
            int end = findMatchingBrace(body, start);
            if (end < 0) {
                // An object that never closes ends the scan, keeping the blocks found so far.
                break;
            }
            blocks.add(body.substring(start, end + 1));
            index = end + 1;
        }
        return blocks;
    }

    /**
     * The marker is only the quoted key, so whitespace may follow it; the block starts at the
     * first brace after the next colon after the key.
     */
    private List<String> extractRendererBlocksByKey(String body, String key) {
        String marker = "\"" + key + "\"";
        List<String> blocks = new ArrayList<>();
        int index = 0;
        while ((index = body.indexOf(marker, index)) != -1) {
            int colon = body.indexOf(':', index + marker.length());
            if (colon < 0) {
                // No colon is left, so later matches fail the same way until the loop ends.
                index += marker.length();
                continue;
            }
            int start = body.indexOf('{', colon);
            if (start < 0) {
                index = colon + 1;
                continue;
            }
            int end = findMatchingBrace(body, start);
            if (end < 0) {
                // An object that never closes stops the scan, with the blocks found so far kept.
                break;
            }
            blocks.add(body.substring(start, end + 1));
            index = end + 1;
        }
        return blocks;
    }

    // Returns the index of the brace closing the one at start, ignoring braces inside JSON strings.
    private int findMatchingBrace(String body, int start) {
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < body.length(); i++) {
            char ch = body.charAt(i);
            // A quote toggles string state unless the character before it is a backslash, so an
            // escaped quote inside a string does not end it.
            if (ch == '"' && (i == 0 || body.charAt(i - 1) != '\\')) {
                inString = !inString;
            }
            if (inString) {
                continue;
            }
            if (ch == '{') {
                depth++;
            } else if (ch == '}') {
                depth--;
                // For {"a":{"b":"}"}} the brace inside the string is skipped, the inner object
                // takes depth to 2 and back to 1, and the last brace returns at depth 0.
                if (depth == 0) {
                    return i;
                }
            }
        }
        // The object never closes before the end of body.
        return -1;
    }

    /**
     * Reads a text object in either shape it takes: a simpleText value, or the text of the first
     * entry of a runs array. A null, missing or unexpected shape gives an empty string, never
     * null.
     */
    private String readText(JsonObject obj) {
        if (obj == null) {
            return "";
        }
        if (obj.has("simpleText") && obj.get("simpleText").isJsonPrimitive()) {
            return obj.get("simpleText").getAsString();
        }
        if (obj.has("runs") && obj.get("runs").isJsonArray()) {
            // Only the first run is read.
            JsonArray runs = obj.getAsJsonArray("runs");
            if (!runs.isEmpty()) {
                JsonElement entry = runs.get(0);
                if (entry != null && entry.isJsonObject()) {
                    JsonObject run = entry.getAsJsonObject();
                    if (run.has("text") && run.get("text").isJsonPrimitive()) {
                        return run.get("text").getAsString();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Returns the url of the last entry in the thumbnails array, or null when any level is missing
     * or of the wrong type.
     */
    private String readThumbnail(JsonObject thumbnail) {
        if (thumbnail == null || !thumbnail.has("thumbnails")) {
            return null;
        }
        JsonElement element = thumbnail.get("thumbnails");
        if (!element.isJsonArray()) {
            return null;
        }
        JsonArray array = element.getAsJsonArray();
        if (array.isEmpty()) {
            return null;
        }
        JsonElement last = array.get(array.size() - 1);
        if (last == null || !last.isJsonObject()) {
            return null;
        }
        JsonObject obj = last.getAsJsonObject();
        if (obj.has("url") && obj.get("url").isJsonPrimitive()) {
            return obj.get("url").getAsString();
        }
        return null;
    }

    /**
     * Returns any primitive member as a string, numbers and booleans included; it gives null when
     * the key is absent or the value is an object, array or JSON null.
     */
    private String getString(JsonObject obj, String key) {
        if (obj == null || !obj.has(key)) {
            return null;
        }
        JsonElement element = obj.get(key);
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        return null;
    }

    private int parseInt(String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }
        // Digits are joined across the whole text, e.g. "12 videos" gives 12; a digit run too long
        // for int fails to parse and gives 0.
        String digits = value.replaceAll("[^0-9]", "");
        if (digits.isBlank()) {
            return 0;
        }
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Reads colon-separated clock text as seconds, most significant part first: "3:45" gives
     * 3*60+45 = 225 and "1:02:03" gives (1*60+2)*60+3 = 3723. A part without digits, as in "LIVE",
     * makes the whole result 0.
     */
    private int parseDuration(String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }
        String[] parts = value.trim().split(":");
        if (parts.length == 0) {
            return 0;
        }
        int total = 0;
        for (String part : parts) {
            String digits = part.replaceAll("[^0-9]", "");
            if (digits.isEmpty()) {
                return 0;
            }
            int segment = 0;
            try {
                segment = Integer.parseInt(digits);
            } catch (NumberFormatException ignored) {
                return 0;
            }
            // Each earlier part is shifted up by one base-60 place before the next part is added.
            total = total * 60 + segment;
        }
        return total;
    }

    private String safe(String value) {
        // Turns null into an empty string and trims surrounding whitespace.
        return value == null ? "" : value.trim();
    }

    /**
     * Takes the text after list= up to the next &, then strips a leading VL, e.g. "VLPLxyz" gives
     * "PLxyz".
     */
    private String normalizePlaylistId(String playlistId) {
        String value = playlistId.trim();
        int listIndex = value.indexOf("list=");
        if (listIndex >= 0) {
            String part = value.substring(listIndex + "list=".length());
            int amp = part.indexOf("&");
            if (amp >= 0) {
                part = part.substring(0, amp);
            }
            value = part;
        }
        if (value.startsWith("VL")) {
            value = value.substring(2);
        }
        return value;
    }

    private String youtubeUrl(String id) {
        return "https://www.youtube.com/watch?v=" + id;
    }

    private String youtubeCover(String id) {
        // The cover URL is built from the id alone, without checking that the image exists.
        return "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg";
    }

    private String normalizeVideoId(String identifier) {
        String value = identifier.trim();
        int vIndex = value.indexOf("v=");
        if (vIndex >= 0) {
            String part = value.substring(vIndex + 2);
            int amp = part.indexOf("&");
            if (amp >= 0) {
                part = part.substring(0, amp);
            }
            return part;
        }
        int shortIndex = value.indexOf("youtu.be/");
        if (shortIndex >= 0) {
            String part = value.substring(shortIndex + "youtu.be/".length());
            int queryStart = part.indexOf("?");
            if (queryStart >= 0) {
                part = part.substring(0, queryStart);
            }
            return part;
        }
        return value;
    }
}
