// Stand-in for YouTube, Google sign-in and LRCLIB, which cannot be reached here: one small HTTP server on 127.0.0.1 that
// answers from a catalogue file (videos, playlists, lyrics). Every reply is computed from the request and the catalogue:
// the results page in the shape the mod reads, the calls of the YouTube source stand-in, a tone per video as WAV with
// Range for seeking, the device sign-in flow, and LRCLIB's /api/get and /api/search.
// Start: StandInServer [port, default 8765] [catalogue.json, default the one in stubs/resources]
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class StandInServer {
    private static final Gson GSON = new Gson();
    private static final int SAMPLE_RATE = 48000;
    private static final int FRAME_BYTES = 4;
    private static final int HEADER_BYTES = 44;
    private static final long DEVICE_CODE_SECONDS = 300;

    public record Video(String id, String title, String author, int lengthSeconds, boolean loginRequired) {}

    public record Playlist(String id, String title, String author, List<String> videoIds) {}

    public record Lyrics(String trackName, String artistName, int duration, String syncedLyrics, String plainLyrics) {}

    public record Catalogue(List<Video> videos, List<Playlist> playlists, List<Lyrics> lyrics) {}

    private record Device(String deviceCode, String userCode, long expiresAt, boolean[] approved) {}

    private final Catalogue catalogue;
    private final HttpServer server;
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    private StandInServer(int port, Catalogue catalogue) throws IOException {
        this.catalogue = catalogue;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StandInServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Port 0 takes a free one; a null catalogue path takes the shipped catalogue.
     */
    public static StandInServer start(int port, Path cataloguePath) throws IOException {
        try (Reader reader = cataloguePath == null
                ? new InputStreamReader(StandInServer.class.getClassLoader().getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)
                : Files.newBufferedReader(cataloguePath)) {
            return new StandInServer(port, GSON.fromJson(reader, Catalogue.class));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StandInServer server = start(port, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("Stand-in server on " + server.baseUrl() + " (set -Dvelvovio.http.redirect=" + server.baseUrl() + ")");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            switch (exchange.getRequestURI().getPath()) {
                case "/results" -> resultsPage(exchange, params);
                case "/youtubei/v1/search" -> json(exchange, 200, videosJson(matching(params.get("query"))));
                case "/youtubei/v1/player" -> player(exchange, params.get("videoId"));
                case "/youtubei/v1/browse" -> browse(exchange, params.get("playlistId"));
                case "/videoplayback" -> audio(exchange, params.get("id"));
                case "/device/code" -> deviceCode(exchange);
                case "/device" -> approve(exchange, params.get("user_code"));
                case "/token" -> token(exchange, params);
                case "/api/get" -> lyricsGet(exchange, params);
                case "/api/search" -> lyricsSearch(exchange, params.getOrDefault("q", ""));
                default -> send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isBlank()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    // Each word of the query must stand in the text, ignoring case.
    private static boolean holdsWords(String text, String query) {
        String haystack = text.toLowerCase(Locale.ROOT);
        String[] words = query == null ? new String[0] : query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        return query != null && !query.isBlank() && Arrays.stream(words).allMatch(haystack::contains);
    }

    private List<Video> matching(String query) {
        return catalogue.videos().stream().filter(v -> holdsWords(v.title() + " " + v.author(), query)).collect(Collectors.toList());
    }

    private Video video(String id) {
        return catalogue.videos().stream().filter(v -> v.id().equals(id)).findFirst().orElse(null);
    }

    private static JsonObject runs(String text) {
        JsonObject run = new JsonObject();
        run.addProperty("text", text);
        JsonArray runs = new JsonArray();
        runs.add(run);
        JsonObject holder = new JsonObject();
        holder.add("runs", runs);
        return holder;
    }

    private static JsonObject thumbnail(String id) {
        JsonObject thumb = new JsonObject();
        thumb.addProperty("url", "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg");
        JsonArray thumbs = new JsonArray();
        thumbs.add(thumb);
        JsonObject holder = new JsonObject();
        holder.add("thumbnails", thumbs);
        return holder;
    }

    // sp=EgIQAQ== gives videos only, sp=EgIQAw== playlists only, no sp both.
    private void resultsPage(HttpExchange exchange, Map<String, String> params) throws IOException {
        String query = params.get("search_query");
        String filter = params.getOrDefault("sp", "");
        JsonArray contents = new JsonArray();
        if (!filter.equals("EgIQAw==")) {
            for (Video v : matching(query)) {
                JsonObject renderer = new JsonObject();
                renderer.addProperty("videoId", v.id());
                renderer.add("thumbnail", thumbnail(v.id()));
                renderer.add("title", runs(v.title()));
                renderer.add("ownerText", runs(v.author()));
                JsonObject length = new JsonObject();
                // This is always minutes and seconds, even past an hour, so a 3725-second video
                // shows 62:05 where YouTube shows 1:02:05.
                length.addProperty("simpleText", String.format("%d:%02d", v.lengthSeconds() / 60, v.lengthSeconds() % 60));
                renderer.add("lengthText", length);
                JsonObject item = new JsonObject();
                item.add("videoRenderer", renderer);
                contents.add(item);
            }
        }
        if (!filter.equals("EgIQAQ==")) {
            for (Playlist p : catalogue.playlists()) {
                if (!holdsWords(p.title() + " " + p.author(), query)) {
                    continue;
                }
                JsonObject renderer = new JsonObject();
                renderer.addProperty("playlistId", p.id());
                JsonObject title = new JsonObject();
                title.addProperty("simpleText", p.title());
                renderer.add("title", title);
                renderer.add("shortBylineText", runs(p.author()));
                renderer.add("videoCountText", runs(p.videoIds().size() + " videos"));
                renderer.add("thumbnail", thumbnail(p.videoIds().isEmpty() ? p.id() : p.videoIds().get(0)));
                JsonObject item = new JsonObject();
                item.add("playlistRenderer", renderer);
                contents.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.add("contents", contents);
        // ytInitialData here holds only a flat contents array of videoRenderer and
        // playlistRenderer items. YouTube's page nests its results under several wrapping
        // renderers and carries far more fields.
        String page = "<!DOCTYPE html><html><head><title>" + escapeHtml(query) + " - YouTube</title></head><body><script>var ytInitialData = "
                + GSON.toJson(data) + ";</script></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String escapeHtml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static JsonObject videoJson(Video v) {
        JsonObject json = new JsonObject();
        json.addProperty("videoId", v.id());
        json.addProperty("title", v.title());
        json.addProperty("author", v.author());
        json.addProperty("lengthSeconds", v.lengthSeconds());
        return json;
    }

    private static JsonObject videosJson(List<Video> videos) {
        JsonArray array = new JsonArray();
        videos.forEach(v -> array.add(videoJson(v)));
        JsonObject json = new JsonObject();
        json.add("videos", array);
        return json;
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") && accessTokens.contains(header.substring(7));
    }

    private void player(HttpExchange exchange, String videoId) throws IOException {
        Video v = video(videoId);
        JsonObject status = new JsonObject();
        JsonObject json = new JsonObject();
        json.add("playabilityStatus", status);
        if (v == null) {
            status.addProperty("status", "ERROR");
            status.addProperty("reason", "Video unavailable");
        } else if (v.loginRequired() && !authorized(exchange)) {
            status.addProperty("status", "LOGIN_REQUIRED");
            status.addProperty("reason", "Sign in to confirm your age. This video requires login.");
        } else {
            status.addProperty("status", "OK");
            json.add("videoDetails", videoJson(v));
        }
        json(exchange, 200, json);
    }

    private void browse(HttpExchange exchange, String playlistId) throws IOException {
        Playlist p = catalogue.playlists().stream().filter(pl -> pl.id().equals(playlistId)).findFirst().orElse(null);
        if (p == null) {
            json(exchange, 404, new JsonObject());
            return;
        }
        JsonObject json = videosJson(p.videoIds().stream().map(this::video).filter(v -> v != null).collect(Collectors.toList()));
        json.addProperty("title", p.title());
        json.addProperty("author", p.author());
        json(exchange, 200, json);
    }

    // A tone whose pitch depends on the video, as 16-bit PCM WAV at 48 kHz stereo; Range: bytes=N- gives 206 from N.
    private void audio(HttpExchange exchange, String videoId) throws IOException {
        Video v = video(videoId);
        if (v == null || (v.loginRequired() && !authorized(exchange))) {
            send(exchange, v == null ? 404 : 403, "text/plain", new byte[0]);
            return;
        }
        // The size follows exactly from the catalogue length, where the real stream is encoded
        // audio: 180 seconds gives 180 × 48000 × 4 = 34,560,000 sample bytes, or 34,560,044 with
        // the header.
        long dataBytes = (long) v.lengthSeconds() * SAMPLE_RATE * FRAME_BYTES;
        long total = HEADER_BYTES + dataBytes;
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            // Only the start of the range is read, so bytes=1000-1999 is served like bytes=1000-,
            // from byte 1000 to the end. Standard HTTP would send just those 1000 bytes.
            start = Math.min(total, Long.parseLong(range.substring(6).split("-")[0].trim()));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (total - 1) + "/" + total);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(range != null ? 206 : 200, total - start);
        double frequency = 220 + Math.floorMod(videoId.hashCode(), 440);
        byte[] header = wavHeader(dataBytes);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] chunk = new byte[64 * 1024];
            long position = start;
            while (position < total) {
                int n = (int) Math.min(chunk.length, total - position);
                for (int i = 0; i < n; i++, position++) {
                    chunk[i] = position < HEADER_BYTES ? header[(int) position] : sampleByte(position - HEADER_BYTES, frequency);
                }
                out.write(chunk, 0, n);
            }
        } catch (IOException closedByClient) {
            // the player stopped reading: a seek or a new track
        }
    }

    private static byte sampleByte(long offset, double frequency) {
        long frame = offset / FRAME_BYTES;
        short sample = (short) (Math.sin(2 * Math.PI * frequency * frame / SAMPLE_RATE) * 6000);
        return (byte) ((offset & 1) == 0 ? sample : sample >> 8);
    }

    private static byte[] wavHeader(long dataBytes) {
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(HEADER_BYTES).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataBytes)).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        buffer.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 2)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * FRAME_BYTES).putShort((short) FRAME_BYTES).putShort((short) 16);
        buffer.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataBytes);
        return buffer.array();
    }

    private void deviceCode(HttpExchange exchange) throws IOException {
        String userCode = UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
        Device device = new Device(UUID.randomUUID().toString(), userCode,
                System.currentTimeMillis() + DEVICE_CODE_SECONDS * 1000, new boolean[1]);
        devices.put(device.deviceCode(), device);
        JsonObject json = new JsonObject();
        json.addProperty("device_code", device.deviceCode());
        json.addProperty("user_code", userCode);
        // The verification address points to this server's own /device page, not to Google's.
        json.addProperty("verification_url", baseUrl() + "/device");
        json.addProperty("expires_in", DEVICE_CODE_SECONDS);
        json.addProperty("interval", 5);
        json(exchange, 200, json);
    }

    // The sign-in page: the user code, typed into the form or given as a query parameter, approves its device.
    private void approve(HttpExchange exchange, String userCode) throws IOException {
        String message;
        if (userCode == null || userCode.isBlank()) {
            message = "<form method=\"post\">Enter the code shown on your device: <input name=\"user_code\"><button>Allow</button></form>";
        } else {
            // No Google account or consent is asked for. A code that matches, ignoring case and
            // outer spaces, and has not expired sets the device's approved flag, which token
            // polling reads.
            Device device = devices.values().stream().filter(d -> d.userCode().equalsIgnoreCase(userCode.trim())
                    && System.currentTimeMillis() < d.expiresAt()).findFirst().orElse(null);
            if (device != null) {
                device.approved()[0] = true;
            }
            message = device != null ? "Success: your device is now signed in." : "That code is not valid or has expired.";
        }
        send(exchange, 200, "text/html; charset=utf-8", ("<html><body>" + message + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject json = new JsonObject();
        if ("refresh_token".equals(params.get("grant_type"))) {
            // Any refresh token this process issued is accepted, and no client id or secret is
            // checked, unlike Google's token endpoint.
            if (!refreshTokens.contains(params.get("refresh_token"))) {
                json.addProperty("error", "invalid_grant");
                json(exchange, 400, json);
                return;
            }
        } else {
            // Fast polling never gets slow_down here, as it can from Google. A successful poll
            // removes the device, so polling again with that device_code gives invalid_grant.
            Device device = devices.get(params.getOrDefault("device_code", ""));
            String error = device == null ? "invalid_grant"
                    : System.currentTimeMillis() >= device.expiresAt() ? "expired_token"
                    : !device.approved()[0] ? "authorization_pending" : null;
            if (error != null) {
                json.addProperty("error", error);
                json(exchange, 428, json);
                return;
            }
            devices.remove(device.deviceCode());
            json.addProperty("refresh_token", issue(refreshTokens, "1//"));
        }
        // expires_in says 3600, but nothing here drops an access token, so player and audio accept
        // it until the server stops.
        json.addProperty("access_token", issue(accessTokens, "ya29."));
        json.addProperty("expires_in", 3600);
        json.addProperty("token_type", "Bearer");
        json(exchange, 200, json);
    }

    private static String issue(Set<String> tokens, String prefix) {
        String token = prefix + UUID.randomUUID();
        tokens.add(token);
        return token;
    }

    /**
     * Only five fields are sent. LRCLIB's records also carry id, albumName and instrumental, which
     * are absent here.
     */
    private static JsonObject lyricsJson(Lyrics l) {
        JsonObject json = new JsonObject();
        json.addProperty("trackName", l.trackName());
        json.addProperty("artistName", l.artistName());
        json.addProperty("duration", l.duration());
        json.addProperty("plainLyrics", l.plainLyrics());
        json.addProperty("syncedLyrics", l.syncedLyrics());
        return json;
    }

    // Track and artist match ignoring case; a duration given must be within 2 seconds.
    private void lyricsGet(HttpExchange exchange, Map<String, String> params) throws IOException {
        String duration = params.get("duration");
        for (Lyrics l : catalogue.lyrics()) {
            // album_name is never read and duration may be left out, whereas LRCLIB's /api/get
            // asks for the album and the duration too.
            if (l.trackName().equalsIgnoreCase(params.getOrDefault("track_name", ""))
                    && l.artistName().equalsIgnoreCase(params.getOrDefault("artist_name", ""))
                    && (duration == null || Math.abs(Integer.parseInt(duration) - l.duration()) <= 2)) {
                json(exchange, 200, lyricsJson(l));
                return;
            }
        }
        JsonObject error = new JsonObject();
        error.addProperty("code", 404);
        error.addProperty("name", "TrackNotFound");
        error.addProperty("message", "Failed to find specified track");
        json(exchange, 404, error);
    }

    private void lyricsSearch(HttpExchange exchange, String query) throws IOException {
        JsonArray array = new JsonArray();
        // Only q is read, so a search that gives just LRCLIB's track_name or artist_name fields
        // returns an empty array here.
        catalogue.lyrics().stream().filter(l -> holdsWords(l.trackName() + " " + l.artistName(), query))
                .forEach(l -> array.add(lyricsJson(l)));
        json(exchange, 200, array);
    }

    private static void json(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
