// Stand-in for the YouTube source library for lavaplayer (not served here): a lavaplayer source that searches, loads videos
// and playlists and streams audio from the stand-in server (stubs/.../StandInServer), at the address that the system
// property velvovio.http.redirect names, or at YouTube's own hosts without it.
package dev.lavalink.youtube;

import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpClientTools;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterfaceManager;
import com.sedmelluq.discord.lavaplayer.track.AudioItem;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.BasicAudioPlaylist;

import dev.lavalink.youtube.clients.skeleton.Client;
import dev.lavalink.youtube.track.YoutubeAudioTrack;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

public class YoutubeAudioSourceManager implements AudioSourceManager {
    private static final String SEARCH_PREFIX = "ytsearch:";
    private static final Pattern PLAYLIST = Pattern.compile("(?:youtube\\.com|youtu\\.be)/.*[?&]list=([\\w-]+)");
    private static final Pattern VIDEO = Pattern.compile("(?:youtube\\.com/.*[?&]v=|youtu\\.be/)([\\w-]+)");
    private final Client[] clients;
    private final HttpInterfaceManager httpManager = HttpClientTools.createDefaultThreadLocalManager();
    private final YoutubeOauth2Handler oauth2Handler = new YoutubeOauth2Handler(this);

    /**
     * The options argument is ignored in this stub, unlike the library, which configures the
     * source from its YoutubeSourceOptions.
     */
    public YoutubeAudioSourceManager(YoutubeSourceOptions options, Client... clients) {
        this.clients = clients;
    }

    public void useOauth2(String refreshToken, boolean skipInitialization) {
        oauth2Handler.setRefreshToken(refreshToken, skipInitialization);
    }

    public YoutubeOauth2Handler getOauth2Handler() {
        return oauth2Handler;
    }

    @Override
    public String getSourceName() {
        return "youtube";
    }

    @Override
    public AudioItem loadItem(AudioPlayerManager manager, AudioReference reference) {
        String identifier = reference.identifier;
        try {
            if (identifier.startsWith(SEARCH_PREFIX)) {
                return search(identifier.substring(SEARCH_PREFIX.length()).trim());
            }
            Matcher playlist = PLAYLIST.matcher(identifier);
            if (playlist.find()) {
                return loadPlaylist(playlist.group(1));
            }
            Matcher video = VIDEO.matcher(identifier);
            if (video.find()) {
                return loadVideo(video.group(1));
            }
        } catch (IOException ex) {
            throw new FriendlyException("Could not reach YouTube.", FriendlyException.Severity.SUSPICIOUS, ex);
        }
        return null;
    }

    private Client firstClient(Predicate<Client> allowed, String purpose) {
        for (Client client : clients) {
            if (allowed.test(client)) {
                return client;
            }
        }
        throw new FriendlyException("No YouTube client is allowed to " + purpose + ".", FriendlyException.Severity.COMMON, null);
    }

    private AudioItem search(String query) throws IOException {
        Client client = firstClient(c -> c.getOptions().getSearching(), "search");
        JsonBrowser json = fetch("/youtubei/v1/search?query=" + encode(query), client.headers(), false);
        List<AudioTrack> tracks = new ArrayList<>();
        for (JsonBrowser video : json.get("videos").values()) {
            tracks.add(buildTrack(video));
        }
        return tracks.isEmpty() ? AudioReference.NO_TRACK : new BasicAudioPlaylist("Search results for: " + query, tracks, null, true);
    }

    private AudioItem loadPlaylist(String playlistId) throws IOException {
        Client client = firstClient(c -> true, "load playlists");
        JsonBrowser json = fetch("/youtubei/v1/browse?playlistId=" + encode(playlistId), client.headers(), false);
        if (json.get("title").isNull()) {
            return AudioReference.NO_TRACK;
        }
        List<AudioTrack> tracks = new ArrayList<>();
        for (JsonBrowser video : json.get("videos").values()) {
            tracks.add(buildTrack(video));
        }
        return new BasicAudioPlaylist(json.get("title").text(), tracks, null, false);
    }

    // Each client allowed to play is asked in turn; the first that gets the video wins.
    private AudioItem loadVideo(String videoId) throws IOException {
        List<Throwable> failures = new ArrayList<>();
        for (Client client : clients) {
            if (!client.getOptions().getPlayback()) {
                continue;
            }
            JsonBrowser json = fetch("/youtubei/v1/player?videoId=" + encode(videoId), client.headers(), true);
            String status = json.get("playabilityStatus").get("status").safeText();
            if ("OK".equals(status)) {
                return buildTrack(json.get("videoDetails"));
            }
            if ("ERROR".equals(status)) {
                return AudioReference.NO_TRACK;
            }
            failures.add(new IllegalStateException(client.getName() + ": " + json.get("playabilityStatus").get("reason").safeText()));
        }
        String reason = failures.isEmpty() ? "no client may play" : failures.get(0).getMessage();
        throw new FriendlyException("This video cannot be played: " + reason, FriendlyException.Severity.COMMON,
                new AllClientsFailedException("All clients failed to load the item: " + reason, failures));
    }

    private AudioTrack buildTrack(JsonBrowser video) {
        String id = video.get("videoId").text();
        AudioTrackInfo info = new AudioTrackInfo(video.get("title").safeText(), video.get("author").safeText(),
                video.get("lengthSeconds").asLong(0) * 1000L, id, false, "https://www.youtube.com/watch?v=" + id,
                "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg", null);
        return new YoutubeAudioTrack(info, this);
    }

    public URI audioUri(String videoId) {
        return URI.create(resolve("https://www.youtube.com/videoplayback?id=" + encode(videoId)));
    }

    /**
     * The access token for the current refresh token, or null without one.
     */
    public String accessToken() {
        return oauth2Handler.getAccessToken();
    }

    private JsonBrowser fetch(String pathAndQuery, Map<String, String> headers, boolean authorized) throws IOException {
        org.apache.http.client.methods.HttpGet get = new org.apache.http.client.methods.HttpGet(resolve("https://www.youtube.com" + pathAndQuery));
        headers.forEach(get::setHeader);
        String token = authorized ? accessToken() : null;
        if (token != null) {
            get.setHeader("Authorization", "Bearer " + token);
        }
        return execute(get);
    }

    JsonBrowser execute(HttpRequestBase request) throws IOException {
        try (HttpInterface http = getHttpInterface(); CloseableHttpResponse response = http.execute(request)) {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return body.isBlank() ? JsonBrowser.NULL_BROWSER : JsonBrowser.parse(body);
        }
    }

    public HttpInterface getHttpInterface() {
        return httpManager.getInterface();
    }

    /**
     * With velvovio.http.redirect set, the request goes to that scheme, host and port, keeping its path and query.
     */
    static String resolve(String url) {
        String target = System.getProperty("velvovio.http.redirect");
        if (target == null || target.isBlank()) {
            return url;
        }
        URI uri = URI.create(url);
        return target.replaceAll("/+$", "") + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Override
    public boolean isTrackEncodable(AudioTrack track) {
        return true;
    }

    @Override
    public void encodeTrack(AudioTrack track, DataOutput output) {
    }

    @Override
    public AudioTrack decodeTrack(AudioTrackInfo trackInfo, DataInput input) {
        return new YoutubeAudioTrack(trackInfo, this);
    }

    @Override
    public void shutdown() {
        try {
            httpManager.close();
        } catch (IOException ignored) {
        }
    }
}
