// Stand-in for the YouTube source library for lavaplayer (not served here): Google's device sign-in flow against the
// stand-in server, and refresh tokens exchanged for access tokens.
package dev.lavalink.youtube;

import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class YoutubeOauth2Handler {
    private static final String CLIENT_ID = "velvovio-tv-client";
    private final YoutubeAudioSourceManager source;
    private volatile String refreshToken;
    private volatile String accessToken;
    private volatile long accessExpiresAt;

    YoutubeOauth2Handler(YoutubeAudioSourceManager source) {
        this.source = source;
    }

    public JsonBrowser fetchDeviceCode() {
        return post("/device/code", "client_id", CLIENT_ID, "scope", "http://gdata.youtube.com https://www.googleapis.com/auth/youtube");
    }

    /**
     * The token endpoint's answer as it is: an "error" field while the user has not approved, else the tokens.
     */
    public JsonBrowser fetchRefreshToken(String deviceCode) {
        return post("/token", "client_id", CLIENT_ID, "device_code", deviceCode,
                "grant_type", "urn:ietf:params:oauth:grant-type:device_code");
    }

    void setRefreshToken(String refreshToken, boolean skipInitialization) {
        this.refreshToken = refreshToken;
        this.accessToken = null;
        if (!skipInitialization) {
            getAccessToken();
        }
    }

    synchronized String getAccessToken() {
        if (refreshToken == null) {
            return null;
        }
        if (accessToken == null || System.currentTimeMillis() >= accessExpiresAt) {
            JsonBrowser json = post("/token", "client_id", CLIENT_ID, "refresh_token", refreshToken, "grant_type", "refresh_token");
            accessToken = json.get("access_token").text();
            accessExpiresAt = System.currentTimeMillis() + json.get("expires_in").asLong(0) * 1000L - 60_000L;
        }
        return accessToken;
    }

    private JsonBrowser post(String path, String... form) {
        HttpPost post = new HttpPost(YoutubeAudioSourceManager.resolve("https://oauth2.googleapis.com" + path));
        List<NameValuePair> pairs = new ArrayList<>();
        for (int i = 0; i < form.length; i += 2) {
            pairs.add(new BasicNameValuePair(form[i], form[i + 1]));
        }
        post.setEntity(new UrlEncodedFormEntity(pairs, java.nio.charset.StandardCharsets.UTF_8));
        try {
            return source.execute(post);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
