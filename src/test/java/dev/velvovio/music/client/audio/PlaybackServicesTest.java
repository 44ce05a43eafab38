/*
 * Tests VelvovioPlayer and VelvovioBackend joined as the client joins them, with the backend set
 * as the player's resolver, against a StandInServer loaded from test-catalogue.json and reached
 * through HttpHelper's redirect property. The player and backend are built once in start() and
 * shared by every test, so playback begun in one test may still be running in the next. The tests
 * cover lyrics lookup, a device-code sign-in that unlocks a video needing login, playlist loading
 * and paging, and moving on to the next track with and without preloading; asynchronous results
 * are awaited with waitFor or by blocking on get().
 */
package dev.velvovio.music.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.velvovio.music.client.audio.VelvovioPlayer.YoutubeOauthTokenResult.Status;
import dev.velvovio.music.client.config.VelvovioConfig;
import dev.velvovio.music.client.model.PlaylistTracksResult;
import dev.velvovio.music.client.model.ServiceType;
import dev.velvovio.music.client.model.TrackInfo;
import dev.velvovio.music.client.service.VelvovioBackend;
import dev.velvovio.music.client.util.DebugLog;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * The player, its backend and the backend as the player's resolver, joined as VelvoVioClient joins them, against the
 * stand-in server.
 */
class PlaybackServicesTest {
    private static StandInServer server;
    private static VelvovioPlayer player;
    private static VelvovioBackend backend;

    @BeforeAll
    static void start() throws Exception {
        server = StandInServer.start(0, Path.of(PlaybackServicesTest.class.getResource("/test-catalogue.json").toURI()));
        // Set before any request is made, so HttpHelper calls from the player and backend reach
        // the test server.
        System.setProperty("velvovio.http.redirect", server.baseUrl());
        player = new VelvovioPlayer(new VelvovioConfig());
        // The backend is built on the player's manager and then handed back as the player's
        // resolver; the last test shows that without a resolver nothing is preloaded.
        backend = new VelvovioBackend(player.getPlayerManager());
        player.setResolver(backend);
    }

    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // Checks the condition every 50 ms and fails once 20 seconds have passed.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    private static boolean playing(VelvovioPlayer on, String title) {
        PlayerState state = on.snapshot();
        // A null track counts as not playing, so the check can run before anything has loaded.
        return state.playing() && state.track() != null && state.track().title().equals(title);
    }

    private static TrackInfo track(String id, String title, String artist, int duration) {
        return new TrackInfo(id, title, artist, duration, ServiceType.YOUTUBE, null, null);
    }

    @Test
    void lyricsPreferSyncedAndFallBackToTheTitleSearch() throws Exception {
        // The exact track yields its synced lyrics, with the [mm:ss.xx] timestamp kept in the
        // text.
        assertEquals("[00:05.00] Under the lights", backend.fetchLyrics(track("a", "Northern Lights", "Aurora Vale", 214)).get());
        // The artist does not match, so /api/get answers 404 and the title search finds plain lyrics only.
        assertEquals("Boats come home at dusk", backend.fetchLyrics(track("b", "Harbor Song", "Someone Else", 0)).get());
        // Neither lookup finds this track, so the result is null rather than an empty string.
        assertNull(backend.fetchLyrics(track("c", "Nothing Like This", "Nobody", 100)).get());
    }

    @Test
    void signInGivesARefreshTokenThatPlaysALoginRequiredVideo() throws Exception {
        VelvovioPlayer.YoutubeOauthDevice device = player.requestYoutubeOauthDeviceCode();
        assertNotNull(device);
        assertEquals(5000L, device.pollIntervalMs());
        // Before the user code is confirmed the token poll is PENDING, while an unknown device
        // code gives ERROR.
        assertEquals(Status.PENDING, player.fetchYoutubeOauthToken(device.deviceCode()).status());
        assertEquals(Status.ERROR, player.fetchYoutubeOauthToken("unknown-device").status());

        TrackInfo locked = track("locked00001", "Locked Song", "Test Band", 30);
        player.playFromList(List.of(locked), 0);
        // The login failure shows only in the debug log, so the log file is read repeatedly until
        // the hint appears.
        waitFor(() -> {
            try {
                return Files.readString(DebugLog.getLogPath()).contains("YouTube requires login for playback.");
            } catch (Exception ex) {
                return false;
            }
        }, "the login hint");
        // The locked track must not be playing, and the snapshot may hold no track at all.
        assertTrue(player.snapshot().track() == null || !player.snapshot().track().title().equals("Locked Song"));

        // Requesting the verification URL with the user code acts as the user's confirmation,
        // after which the same device code yields SUCCESS.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(device.verificationUrl() + "?user_code=" + device.userCode())).build(),
                HttpResponse.BodyHandlers.ofString());
        VelvovioPlayer.YoutubeOauthTokenResult token = player.fetchYoutubeOauthToken(device.deviceCode());
        assertEquals(Status.SUCCESS, token.status());
        // Starting the OAuth flow with the refresh token lets the same locked track play on the
        // next attempt.
        player.startYoutubeOauthFlow(token.refreshToken());
        player.playFromList(List.of(locked), 0);
        waitFor(() -> playing(player, "Locked Song"), "the login-required video to play");
    }

    @Test
    void playlistGivenAsUrlLoadsItsTracks() throws Exception {
        PlaylistTracksResult result = backend.loadPlaylist(ServiceType.YOUTUBE,
                "https://www.youtube.com/playlist?list=VLPLshort0001&index=2", 0, 200).get();
        assertEquals(3, result.totalCount());
        assertEquals(List.of("Short One", "Short Two", "Short Three"), result.tracks().stream().map(TrackInfo::title).toList());
        // Each loaded track carries a watch URL built from its video id as its stream URL.
        assertEquals("https://www.youtube.com/watch?v=short000002", result.tracks().get(1).streamUrl());
    }

    @Test
    void pagesPastTheEndAreEmpty() throws Exception {
        // Offset 50 lies past the three tracks, so the page is empty rather than an error.
        assertEquals(List.of(), backend.loadPlaylist(ServiceType.YOUTUBE, "PLshort0001", 50, 200).get().tracks());
        // the results page has nothing at offset 50, so lavaplayer's search is paged there too
        assertEquals(List.of(), backend.searchTracks(ServiceType.YOUTUBE, "short", 50, 50).get().tracks());
    }

    @Test
    void theNextTrackStartsWhenOneEndsPreloadedOrNot() throws Exception {
        List<TrackInfo> tracks = backend.loadPlaylist(ServiceType.YOUTUBE, "PLshort0001", 0, 200).get().tracks();
        player.playFromList(tracks, 0);
        // Short Two starting shows the player moved on by itself when Short One ended.
        waitFor(() -> playing(player, "Short Two"), "the preloaded second track");
        // The log line shows the second track was resolved ahead of time through the backend.
        assertTrue(Files.readString(DebugLog.getLogPath()).contains("Preloaded next track: id=short000002"));

        // Without a resolver nothing is preloaded, and the next track is loaded when the first ends.
        VelvovioPlayer unresolved = new VelvovioPlayer(new VelvovioConfig());
        try {
            // Index 1 starts with Short Two, so Short Three is the second track played.
            unresolved.playFromList(tracks, 1);
            waitFor(() -> playing(unresolved, "Short Three"), "the second track without preloading");
            // After the last track the snapshot keeps Short Three but reports not playing.
            waitFor(() -> unresolved.snapshot().track().title().equals("Short Three") && !unresolved.snapshot().playing(),
                    "the end of the queue");
        } finally {
            // Shutting down in finally releases the extra player even when a wait fails.
            unresolved.shutdown();
        }
    }
}
