/*
 * Plays music on the game client through lavaplayer, decoding to a 16-bit PCM format picked by
 * probing the local Java Sound system and handing the player to an output object that plays it.
 * `play` resolves a TrackInfo on a single background thread into a stream identifier, loads it
 * through the player manager and starts it, then preloads the queue head so `next` can reuse it. A
 * queue of upcoming tracks and a stack of past ones are shared between client-thread calls and
 * lavaplayer's track-end events, which call `next` when the end reason allows. It also configures
 * the YouTube source (clients, remote cipher, PO token, refresh token) and runs the two OAuth
 * device-code steps: request a code, then poll for a refresh token.
 */
package dev.velvovio.music.client.audio;

import com.sedmelluq.discord.lavaplayer.format.AudioDataFormat;
import com.sedmelluq.discord.lavaplayer.format.Pcm16AudioDataFormat;
import com.sedmelluq.discord.lavaplayer.player.AudioConfiguration;
import com.sedmelluq.discord.lavaplayer.player.AudioLoadResultHandler;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.DefaultAudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.event.AudioEventAdapter;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManagers;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;
import com.sedmelluq.discord.lavaplayer.tools.Units;
import com.sedmelluq.discord.lavaplayer.track.AudioPlaylist;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackEndReason;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackState;

import dev.lavalink.youtube.AllClientsFailedException;
import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.YoutubeSourceOptions;
import dev.lavalink.youtube.clients.AndroidMusic;
import dev.lavalink.youtube.clients.AndroidVr;
import dev.lavalink.youtube.clients.ClientOptions;
import dev.lavalink.youtube.clients.Ios;
import dev.lavalink.youtube.clients.MWeb;
import dev.lavalink.youtube.clients.Web;
import dev.lavalink.youtube.clients.WebEmbedded;
import dev.lavalink.youtube.clients.skeleton.Client;
import dev.lavalink.youtube.track.YoutubeAudioTrack;
import dev.velvovio.music.VelvoVio;
import dev.velvovio.music.client.config.VelvovioConfig;
import dev.velvovio.music.client.model.TrackInfo;
import dev.velvovio.music.client.service.TrackResolver;
import dev.velvovio.music.client.util.DebugLog;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class VelvovioPlayer {
    /**
     * Milliseconds of decoded audio buffered ahead; applied both as the manager default and on the
     * player itself.
     */
    private static final int FRAME_BUFFER_MS = 200;
    /**
     * Copied into a static field of the YouTube track class, so it takes effect for every YouTube
     * track in the JVM, not just this player's.
     */
    private static final long YOUTUBE_STREAM_RETRY_THRESHOLD_MS = 15000L;
    /**
     * Static, so the login hint is logged at most once per JVM run, across all player instances.
     */
    private static final AtomicBoolean LOGIN_HINT_SHOWN = new AtomicBoolean(false);
    /**
     * Used when the device-code response has no positive "interval".
     */
    private static final long DEFAULT_OAUTH_POLL_INTERVAL_MS = 5000L;
    private final AudioPlayerManager playerManager;
    /**
     * Not final because it is assigned inside setupPlayerManager, and Java only lets a constructor
     * assign final fields directly. The OAuth methods still guard against null.
     */
    private YoutubeAudioSourceManager youtube;
    private final AudioDataFormat audioDataFormat;
    /**
     * Byte order found by the format probe; handed to the output so it knows how the PCM samples
     * are laid out.
     */
    private final boolean bigEndian;
    private final AudioPlayer player;
    private final LavaplayerAudioOutput output;
    private final VelvovioConfig config;
    /**
     * One worker thread, so resolve-and-load jobs from play and preloadNext run one at a time, in
     * submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Concurrent, because a track's end advances them on lavaplayer's thread while the client
    // thread reads and changes them.
    private final Queue<TrackInfo> queue = new ConcurrentLinkedQueue<>();
    /**
     * Used as a stack: next pushes the track being left, previous polls the most recent one.
     */
    private final Deque<TrackInfo> history = new ConcurrentLinkedDeque<>();
    /**
     * preloadedTrack and preloadedInfo are written as a pair by the preload callbacks and cleared
     * by play and playFromList. next only uses them when the info's trackId equals the queue
     * head's.
     */
    private volatile AudioTrack preloadedTrack;
    private volatile TrackInfo preloadedInfo;
    /**
     * Set in startTrack and not cleared by stop, so a snapshot after stopping still names the last
     * track.
     */
    private volatile TrackInfo currentTrack;
    private volatile String playlistTitle = "";
    /**
     * Kept in 0..1; setVolume scales it to lavaplayer's 0..100.
     */
    private volatile float volume = 0.5f;
    /**
     * When null, play uses tracks unchanged and preloadNext skips preloading entirely.
     */
    private TrackResolver resolver;

    public VelvovioPlayer(VelvovioConfig config) {
        // A JVM-wide setting, set before the manager and its sources exist; it is not scoped to
        // this player.
        System.setProperty("java.net.preferIPv4Stack", "true");
        // A null argument is replaced so the setup code can read fields without null checks. The
        // volume read further down uses the raw parameter, so a null argument starts at 0.5.
        this.config = config == null ? new VelvovioConfig() : config;
        this.playerManager = new DefaultAudioPlayerManager();
        // The probe opens and closes real sound lines, so constructing a player touches the audio
        // device.
        FormatChoice formatChoice = selectAudioFormat();
        this.audioDataFormat = formatChoice.dataFormat;
        this.bigEndian = formatChoice.bigEndian;
        setupPlayerManager(this.config);
        this.player = playerManager.createPlayer();
        this.player.setFrameBufferDuration(FRAME_BUFFER_MS);
        // This listener is what advances to the next track when one ends.
        this.player.addListener(new TrackScheduler());
        this.output = new LavaplayerAudioOutput(player, audioDataFormat, bigEndian);
        this.output.start();

        float initialVolume = config == null ? 0.5f : config.volume;
        // Goes through setVolume so the value is clamped and pushed to the player, not just
        // stored.
        setVolume(initialVolume);
        DebugLog.info("Player initialized volume=" + initialVolume);
    }

    private void setupPlayerManager(VelvovioConfig config) {
        playerManager.setFrameBufferDuration(FRAME_BUFFER_MS);
        // With the maximum threshold, the manager never stops this player for being inactive, such
        // as during a long pause.
        playerManager.setPlayerCleanupThreshold(Long.MAX_VALUE);
        YoutubeAudioTrack.BAD_STREAM_POSITION_THRESHOLD_MS = YOUTUBE_STREAM_RETRY_THRESHOLD_MS;
        // High-quality resampling, used when a source's rate differs from the chosen output rate.
        playerManager.getConfiguration().setResamplingQuality(AudioConfiguration.ResamplingQuality.HIGH);
        playerManager.getConfiguration().setOpusEncodingQuality(10);
        // This relies on audioDataFormat already being assigned. setupPlayerManager must stay
        // after format selection in the constructor.
        playerManager.getConfiguration().setOutputFormat(audioDataFormat);
        // The new YouTube source is registered before the generic remote sources, with the legacy
        // one kept out below.
        youtube = buildYoutubeSource(config);
        playerManager.registerSourceManager(youtube);
        // The bundled legacy YouTube source is excluded in favour of the one registered above
        AudioSourceManagers.registerRemoteSources(playerManager,
            com.sedmelluq.discord.lavaplayer.source.youtube.YoutubeAudioSourceManager.class);
        // Lets local file paths work as identifiers as well as remote URLs.
        AudioSourceManagers.registerLocalSource(playerManager);

        // The version comes from the jar manifest; it is null when the classes are not loaded from
        // a jar with one.
        Package pkg = AudioPlayerManager.class.getPackage();
        String version = pkg == null ? null : pkg.getImplementationVersion();
        DebugLog.info("Lavaplayer version=" + (version == null ? "<unknown>" : version));
        DebugLog.info("YouTube manager=" + youtube.getClass().getName());
    }

    /**
     * Applies a refresh token at runtime, for example one just obtained through
     * fetchYoutubeOauthToken. A blank or null token only logs a warning and leaves the source
     * unchanged.
     */
    public void startYoutubeOauthFlow(String refreshToken) {
        if (youtube == null) {
            DebugLog.warn("YouTube manager not initialized");
            return;
        }
        String token = trimToNull(refreshToken);
        if (token != null) {
            youtube.useOauth2(token, true);
            DebugLog.info("YouTube OAuth refresh token applied");
        } else {
            DebugLog.warn("YouTube OAuth refresh token missing.");
        }
    }

    private YoutubeAudioSourceManager buildYoutubeSource(VelvovioConfig config) {
        List<Client> clients = new ArrayList<>();
        // This flag only decides whether a warning is logged when no refresh token is configured.
        boolean oauthEnabled = config != null && config.youtubeOauthEnabled;
        YoutubeSourceOptions options = new YoutubeSourceOptions();
        if (config != null) {
            // The remote cipher is set only when the URL is non-blank; password and user agent may
            // be null.
            String cipherUrl = trimToNull(config.youtubeCipherUrl);
            if (cipherUrl != null) {
                String cipherPassword = trimToNull(config.youtubeCipherPassword);
                String cipherUserAgent = trimToNull(config.youtubeCipherUserAgent);
                options.setRemoteCipher(cipherUrl, cipherPassword, cipherUserAgent);
                DebugLog.info("YouTube remote cipher configured");
            }
        }

        // Clients with playback disabled handle search and metadata, and clients with searching
        // disabled handle streams. Web and WebEmbedded appear in both groups, each time with
        // different options. Every client gets its own copy, so changing one client's options
        // leaves the others untouched.
        ClientOptions metadataOnly = metadataClientOptions();
        clients.add(new Web(metadataOnly.copy()));
        clients.add(new WebEmbedded(metadataOnly.copy()));
        clients.add(new MWeb(metadataOnly.copy()));

        ClientOptions playbackOnly = playbackClientOptions();
        clients.add(new Ios(playbackOnly.copy()));
        clients.add(new AndroidVr(playbackOnly.copy()));
        clients.add(new AndroidMusic(playbackOnly.copy()));
        clients.add(new Web(playbackOnly.copy()));
        clients.add(new WebEmbedded(playbackOnly.copy()));

        YoutubeAudioSourceManager youtube = new YoutubeAudioSourceManager(options, clients.toArray(new Client[0]));

        if (config != null) {
            String poToken = trimToNull(config.youtubePoToken);
            String visitorData = trimToNull(config.youtubeVisitorData);
            // Both values are needed. The token is set statically on the Web and WebEmbedded
            // classes, so one value alone is ignored.
            if (poToken != null && visitorData != null) {
                Web.setPoTokenAndVisitorData(poToken, visitorData);
                WebEmbedded.setPoTokenAndVisitorData(poToken, visitorData);
                DebugLog.info("YouTube PO token configured");
            }

            String refreshToken = trimToNull(config.youtubeRefreshToken);
            // A refresh token in the config is applied at build time. Having OAuth enabled without
            // one only logs a warning.
            if (refreshToken != null) {
                youtube.useOauth2(refreshToken, true);
                DebugLog.info("YouTube OAuth refresh token configured");
            } else if (oauthEnabled) {
                DebugLog.warn("YouTube OAuth enabled without refresh token; add token in velvovio config.");
            }
        }
        return youtube;
    }

    private ClientOptions metadataClientOptions() {
        // Copies DEFAULT so setting a flag does not change the shared default instance.
        ClientOptions options = ClientOptions.DEFAULT.copy();
        options.setPlayback(false);
        return options;
    }

    private ClientOptions playbackClientOptions() {
        ClientOptions options = ClientOptions.DEFAULT.copy();
        options.setSearching(false);
        return options;
    }

    /**
     * First device-flow step: returns what the user must open and type, or null if the response
     * lacks the URL, user code or device code. Both the "url" and "uri" field spellings are
     * accepted. Exceptions from the fetch are not caught here and reach the caller.
     */
    public YoutubeOauthDevice requestYoutubeOauthDeviceCode() {
        if (youtube == null) {
            DebugLog.warn("YouTube manager not initialized");
            return null;
        }
        JsonBrowser response = youtube.getOauth2Handler().fetchDeviceCode();
        String verificationUrl = firstNonBlank(
            textOrNull(response, "verification_url"),
            textOrNull(response, "verification_uri")
        );
        String verificationUrlComplete = firstNonBlank(
            textOrNull(response, "verification_url_complete"),
            textOrNull(response, "verification_uri_complete")
        );
        String userCode = textOrNull(response, "user_code");
        String deviceCode = textOrNull(response, "device_code");
        // Seconds to milliseconds: "interval": 5 gives 5000. A missing field reads as 0 and falls
        // back to the default.
        long intervalMs = response.get("interval").asLong(0L) * 1000L;
        if (intervalMs <= 0L) {
            intervalMs = DEFAULT_OAUTH_POLL_INTERVAL_MS;
        }
        // Same conversion: "expires_in": 1800 gives 1800000. A missing field gives 0.
        long expiresMs = response.get("expires_in").asLong(0L) * 1000L;

        if (verificationUrl == null || userCode == null || deviceCode == null) {
            DebugLog.warn("YouTube OAuth device code response missing fields: " + response.format());
            return null;
        }

        // The complete URL is preferred for opening; the plain one is still returned alongside the
        // user code.
        String openUrl = verificationUrlComplete != null ? verificationUrlComplete : verificationUrl;
        return new YoutubeOauthDevice(openUrl, verificationUrl, userCode, deviceCode, intervalMs, expiresMs);
    }

    /**
     * Second device-flow step, meant to be polled with the device code. Errors come back as a
     * status, not as exceptions.
     */
    public YoutubeOauthTokenResult fetchYoutubeOauthToken(String deviceCode) {
        if (youtube == null) {
            return YoutubeOauthTokenResult.error("YouTube manager not initialized");
        }
        if (deviceCode == null || deviceCode.isBlank()) {
            return YoutubeOauthTokenResult.error("Device code is empty");
        }
        try {
            JsonBrowser response = youtube.getOauth2Handler().fetchRefreshToken(deviceCode);
            // A present "error" field is mapped by fromError; for example "authorization_pending"
            // becomes PENDING, telling the caller to keep polling.
            if (!response.get("error").isNull()) {
                String error = response.get("error").text();
                return YoutubeOauthTokenResult.fromError(error);
            }
            String refreshToken = response.get("refresh_token").text();
            if (refreshToken == null || refreshToken.isBlank()) {
                return YoutubeOauthTokenResult.error("Refresh token missing");
            }
            return YoutubeOauthTokenResult.success(refreshToken);
        } catch (Exception ex) {
            // Any failure becomes ERROR with the exception's message, which may itself be null.
            return YoutubeOauthTokenResult.error(ex.getMessage());
        }
    }

    /**
     * "  abc " becomes "abc"; null, "" and "   " all become null.
     */
    private String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Returns null for a missing, JSON-null or blank field, so callers test a single null.
     */
    private String textOrNull(JsonBrowser browser, String field) {
        if (browser == null) return null;
        JsonBrowser value = browser.get(field);
        if (value == null || value.isNull()) return null;
        String text = value.text();
        return text == null || text.isBlank() ? null : text;
    }

    /**
     * Returns the first non-null, non-blank argument, or null when there is none.
     */
    private String firstNonBlank(String... values) {
        if (values == null) return null;
        for (String v : values) {
            if (v != null && !v.isBlank()) return v;
        }
        return null;
    }

    /**
     * Result of the device-code request: the URL to open, the plain verification URL, the user
     * code, the device code for polling, and the poll interval and expiry in milliseconds.
     */
    @Environment(EnvType.CLIENT)
    public record YoutubeOauthDevice(String openUrl,
                                     String verificationUrl,
                                     String userCode,
                                     String deviceCode,
                                     long pollIntervalMs,
                                     long expiresInMs) {
    }

    /**
     * Outcome of one token poll. refreshToken is set only for SUCCESS and message only for ERROR.
     */
    @Environment(EnvType.CLIENT)
    public record YoutubeOauthTokenResult(YoutubeOauthTokenResult.Status status, String refreshToken, String message) {
        /**
         * PENDING and SLOW_DOWN mean polling should continue, EXPIRED and DENIED end the flow, and
         * ERROR carries any other message.
         */
        @Environment(EnvType.CLIENT)
        public enum Status {
            PENDING,
            SLOW_DOWN,
            EXPIRED,
            DENIED,
            SUCCESS,
            ERROR
        }

        public static YoutubeOauthTokenResult pending() {
            return new YoutubeOauthTokenResult(Status.PENDING, null, null);
        }

        public static YoutubeOauthTokenResult slowDown() {
            return new YoutubeOauthTokenResult(Status.SLOW_DOWN, null, null);
        }

        public static YoutubeOauthTokenResult expired() {
            return new YoutubeOauthTokenResult(Status.EXPIRED, null, null);
        }

        public static YoutubeOauthTokenResult denied() {
            return new YoutubeOauthTokenResult(Status.DENIED, null, null);
        }

        public static YoutubeOauthTokenResult success(String refreshToken) {
            return new YoutubeOauthTokenResult(Status.SUCCESS, refreshToken, null);
        }

        public static YoutubeOauthTokenResult error(String message) {
            return new YoutubeOauthTokenResult(Status.ERROR, null, message);
        }

        /**
         * Maps the error codes of the OAuth device flow to statuses. Any other code becomes ERROR
         * with the code as its message, and null becomes ERROR "unknown".
         */
        public static YoutubeOauthTokenResult fromError(String error) {
            if (error == null) {
                return error("unknown");
            }
            return switch (error) {
                case "authorization_pending" -> pending();
                case "slow_down" -> slowDown();
                case "expired_token" -> expired();
                case "access_denied" -> denied();
                default -> error(error);
            };
        }
    }

    public void setResolver(TrackResolver resolver) {
        this.resolver = resolver;
    }

    public AudioPlayerManager getPlayerManager() {
        return playerManager;
    }

    /**
     * Replaces the whole session. With five tracks and index 2, tracks[2] plays and the queue
     * holds tracks[3] and tracks[4]. An empty list or an out-of-range index returns without
     * changing anything.
     */
    public void playFromList(List<TrackInfo> tracks, int index) {
        if (tracks == null || tracks.isEmpty()) return;
        if (index < 0 || index >= tracks.size()) return;
        // History and any preload belong to the old list, so they are dropped before the new one
        // starts.
        queue.clear();
        history.clear();
        preloadedTrack = null;
        preloadedInfo = null;
        for (int i = index + 1; i < tracks.size(); i++) {
            queue.offer(tracks.get(i));
        }
        play(tracks.get(index));
    }

    /**
     * Pairs the lavaplayer format with its byte order, because the output needs both.
     */
    @Environment(EnvType.CLIENT)
    private record FormatChoice(AudioDataFormat dataFormat, boolean bigEndian) {
    }

    // Picks the first PCM format the local sound system can actually open
    private static FormatChoice selectAudioFormat() {
        // Preference order: highest rate first, then stereo over mono, then little- over
        // big-endian. The first combination that opens wins.
        int[] sampleRates = {48000, 44100, 32000, 24000};
        int[] channels = {2, 1};
        boolean[] endians = {false, true};
        for (int sampleRate : sampleRates) {
            // One chunk is 20 ms of audio: 48000 / 50 = 960 samples, 44100 / 50 = 882.
            int chunkSampleCount = Math.max(1, sampleRate / 50);
            for (int channelCount : channels) {
                for (boolean endian : endians) {
                    if (canOpenLine(sampleRate, channelCount, endian)) {
                        return new FormatChoice(new Pcm16AudioDataFormat(channelCount, sampleRate, chunkSampleCount, endian), endian);
                    }
                }
            }
        }
        // Used when no combination opened; it is returned even though the probe could not open it.
        int fallbackRate = 48000;
        int fallbackChunkSampleCount = Math.max(1, fallbackRate / 50);
        return new FormatChoice(new Pcm16AudioDataFormat(2, fallbackRate, fallbackChunkSampleCount, false), false);
    }

    /**
     * Tries to open a signed 16-bit line in the given format and reports whether that worked.
     */
    private static boolean canOpenLine(int sampleRate, int channels, boolean bigEndian) {
        AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, bigEndian);
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
        SourceDataLine line = null;
        try {
            line = (SourceDataLine) AudioSystem.getLine(info);
            line.open(format);
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            // The probe line is closed whether or not opening succeeded, so the real output can
            // open the device later. Errors while closing are ignored.
            if (line != null) {
                try {
                    line.stop();
                    line.flush();
                    line.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Clears any preload at once, on the caller's thread, then resolves and loads on the executor.
     * Nothing happens if resolution or loading yields nothing; the current track keeps playing.
     */
    public void play(TrackInfo track) {
        if (track == null) return;
        preloadedTrack = null;
        preloadedInfo = null;
        executor.execute(() -> {
            // Resolution runs on the executor thread, so a slow resolver does not block the
            // caller.
            TrackInfo resolved = resolver == null ? track : resolver.resolve(track);
            if (resolved == null) {
                DebugLog.warn("Track resolve returned null");
                return;
            }
            String identifier = resolved.streamUrl();
            if (identifier == null || identifier.isBlank()) {
                DebugLog.warn("Track has empty stream url: " + formatTrack(resolved));
                return;
            }
            DebugLog.info("Loading track: " + formatTrack(resolved) + " identifier=" + identifier);
            // Using this player as the ordering key makes loads requested by this player complete
            // in request order.
            playerManager.loadItemOrdered(this, identifier, new AudioLoadResultHandler() {
                @Override
                public void trackLoaded(AudioTrack audioTrack) {
                    DebugLog.info("Track loaded: " + formatTrack(resolved) + " lavaplayer=" + formatTrack(audioTrack));
                    startTrack(audioTrack, resolved);
                }

                @Override
                public void playlistLoaded(AudioPlaylist playlist) {
                    DebugLog.info("Playlist loaded name=" + playlist.getName()
                        + " tracks=" + playlist.getTracks().size()
                        + " selected=" + formatTrack(playlist.getSelectedTrack()));
                    // Uses the playlist's selected track, or its first track otherwise. An empty
                    // playlist starts nothing.
                    AudioTrack first = playlist.getSelectedTrack();
                    if (first == null && !playlist.getTracks().isEmpty()) {
                        first = playlist.getTracks().get(0);
                    }
                    if (first != null) {
                        DebugLog.info("Playlist resolved first track: " + formatTrack(first));
                        startTrack(first, resolved);
                    }
                }

                @Override
                public void noMatches() {
                    DebugLog.warn("No matches for identifier=" + identifier);
                }

                @Override
                public void loadFailed(FriendlyException exception) {
                    VelvoVio.LOGGER.warn("Track load failed", exception);
                    DebugLog.error("Track load failed for identifier=" + identifier, exception);
                    // Only load failures are checked for the login hint; exceptions during
                    // playback are only logged.
                    maybeLogLoginHint(exception);
                }
            });
        });
    }

    private void maybeLogLoginHint(Throwable error) {
        if (!isLoginRequired(error)) {
            return;
        }
        if (!LOGIN_HINT_SHOWN.compareAndSet(false, true)) {
            return;
        }
        DebugLog.warn("YouTube requires login for playback.");
        DebugLog.warn("Set OAuth fields in velvovio config (refresh token / PO token / visitor data).");
    }

    /**
     * Walks the whole cause chain. A chain holding an AllClientsFailedException whose message
     * mentions "login", or any throwable whose message contains "requires login", counts as a
     * login requirement.
     */
    private boolean isLoginRequired(Throwable error) {
        Throwable current = error;
        while (current != null) {
            if (current instanceof AllClientsFailedException) {
                String message = current.getMessage();
                if (message != null && message.toLowerCase(Locale.ROOT).contains("login")) {
                    return true;
                }
            }
            String message = current.getMessage();
            if (message != null && message.toLowerCase(Locale.ROOT).contains("requires login")) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * currentTrack is set before playback starts, so a snapshot never shows the new audio under
     * the old info.
     */
    private void startTrack(AudioTrack audioTrack, TrackInfo trackInfo) {
        currentTrack = trackInfo;
        // Unpausing first makes a track chosen while paused start audibly.
        player.setPaused(false);
        // Passing false replaces a playing track. The replaced one ends with REPLACED, whose
        // mayStartNext is false, so the scheduler does not also advance.
        player.startTrack(audioTrack, false);
        DebugLog.info("Start playback: " + formatTrack(trackInfo) + " lavaplayer=" + formatTrack(audioTrack));
        // Each started track triggers a preload of the new queue head.
        preloadNext();
    }

    public void pause() {
        player.setPaused(true);
        DebugLog.info("Player paused");
    }

    public void resume() {
        player.setPaused(false);
        DebugLog.info("Player resumed");
    }

    public void stop() {
        // A track stopped here ends with STOPPED, which does not start the next track.
        player.stopTrack();
        DebugLog.info("Player stopped");
    }

    /**
     * Takes the queue head, pushes the current track onto history, and starts the head from the
     * preload when trackIds match, or through play otherwise. With an empty queue it stops, and
     * history is untouched.
     */
    public void next() {
        TrackInfo next = queue.poll();
        if (next != null) {
            if (currentTrack != null) {
                history.push(currentTrack);
            }
            DebugLog.info("Next track: " + formatTrack(next));
            if (preloadedInfo != null && preloadedTrack != null && preloadedInfo.trackId() != null && preloadedInfo.trackId().equals(next.trackId())) {
                AudioTrack start = preloadedTrack;
                preloadedTrack = null;
                preloadedInfo = null;
                try {
                    // The preloaded track is cloned before starting; if cloning throws, the
                    // preloaded instance itself is started.
                    startTrack(start.makeClone(), next);
                } catch (Exception ignored) {
                    startTrack(start, next);
                }
            } else {
                play(next);
            }
        } else {
            stop();
        }
    }

    /**
     * Plays the most recent history entry. The track being left is not put back in the queue or
     * history, and an empty history does nothing.
     */
    public void previous() {
        TrackInfo prev = history.poll();
        if (prev != null) {
            DebugLog.info("Previous track: " + formatTrack(prev));
            play(prev);
        }
    }

    public void seek(double seconds) {
        AudioTrack track = player.getPlayingTrack();
        if (track == null) return;
        // Seconds to milliseconds, truncated: 12.5 gives 12500, and a negative value gives 0.
        long position = Math.max(0L, (long) (seconds * 1000));
        track.setPosition(position);
        DebugLog.info("Seek to " + position + "ms");
    }

    public void setVolume(float volume) {
        // Clamped to 0..1, then scaled and rounded: 0.734 gives 73, and 1.5 gives 100.
        float next = Math.max(0f, Math.min(1f, volume));
        this.volume = next;
        player.setVolume(Math.round(next * 100f));
        DebugLog.info("Volume set " + next);
    }

    public float getVolume() {
        return volume;
    }

    public void setPlaylistTitle(String title) {
        this.playlistTitle = title == null ? "" : title;
    }

    /**
     * Builds a read-only view for the client. playing is true only when a track is loaded and the
     * player is not paused.
     */
    public PlayerState snapshot() {
        AudioTrack track = player.getPlayingTrack();
        int position = 0;
        int duration = 0;
        boolean buffering = false;
        boolean playing = track != null && !player.isPaused();
        if (track != null) {
            // Position and duration are whole seconds, truncated, so 1999 ms reports as 1. A stream
            // of unknown length reports a duration of 0.
            position = (int) (track.getPosition() / 1000L);
            duration = track.getDuration() == Units.DURATION_MS_UNKNOWN ? 0 : (int) (track.getDuration() / 1000L);
            buffering = track.getState() == AudioTrackState.LOADING;
        }
        // Copied, so later queue changes do not show up in a returned snapshot.
        List<TrackInfo> queued = new ArrayList<>(queue);
        return new PlayerState(currentTrack, playing, buffering, position, duration, volume, queued, playlistTitle);
    }

    /**
     * Stops the track and the output first, then interrupts pending resolve jobs and shuts down
     * the manager. The player cannot be used afterwards.
     */
    public void shutdown() {
        stop();
        output.stop();
        executor.shutdownNow();
        playerManager.shutdown();
        DebugLog.info("Player shutdown");
    }

    /**
     * Stale preloads are cleared at once. A new one is loaded only when the queue has a head and a
     * resolver is set.
     */
    private void preloadNext() {
        TrackInfo next = queue.peek();
        if (next == null || resolver == null) {
            preloadedTrack = null;
            preloadedInfo = null;
            return;
        }
        executor.execute(() -> {
            TrackInfo resolved = resolver.resolve(next);
            // A failed resolve, no match or a load failure leaves the preload empty, and next then
            // falls back to play.
            if (resolved == null || resolved.streamUrl() == null || resolved.streamUrl().isBlank()) {
                return;
            }
            String identifier = resolved.streamUrl();
            playerManager.loadItemOrdered(this, identifier, new AudioLoadResultHandler() {
                @Override
                public void trackLoaded(AudioTrack audioTrack) {
                    preloadedInfo = resolved;
                    preloadedTrack = audioTrack;
                    DebugLog.info("Preloaded next track: " + formatTrack(resolved));
                }

                @Override
                public void playlistLoaded(AudioPlaylist playlist) {
                    AudioTrack first = playlist.getSelectedTrack();
                    if (first == null && !playlist.getTracks().isEmpty()) {
                        first = playlist.getTracks().get(0);
                    }
                    if (first != null) {
                        preloadedInfo = resolved;
                        preloadedTrack = first;
                        DebugLog.info("Preloaded next track: " + formatTrack(resolved));
                    }
                }

                @Override
                public void noMatches() {
                }

                @Override
                public void loadFailed(FriendlyException exception) {
                }
            });
        });
    }

    @Environment(EnvType.CLIENT)
    private class TrackScheduler extends AudioEventAdapter {
        @Override
        public void onTrackException(AudioPlayer player, AudioTrack track, FriendlyException exception) {
            DebugLog.error("Track exception " + formatTrack(track), exception);
        }

        @Override
        public void onTrackEnd(AudioPlayer player, AudioTrack track, AudioTrackEndReason endReason) {
            DebugLog.info("Track ended reason=" + endReason + " track=" + formatTrack(track));
            // mayStartNext is true for FINISHED and LOAD_FAILED, and false for STOPPED, REPLACED
            // and CLEANUP, so only natural ends and failures advance.
            if (endReason.mayStartNext) {
                next();
            }
        }

        @Override
        public void onTrackStuck(AudioPlayer player, AudioTrack track, long thresholdMs) {
            DebugLog.warn("Track stuck thresholdMs=" + thresholdMs + " track=" + formatTrack(track));
        }
    }

    /**
     * Log form of a TrackInfo; title and artist go through DebugLog.preview.
     */
    private String formatTrack(TrackInfo track) {
        if (track == null) {
            return "<null>";
        }
        return "id=" + track.trackId() + " title=" + DebugLog.preview(track.title()) + " artist="
            + DebugLog.preview(track.artist()) + " service=" + track.service();
    }

    /**
     * Log form of a lavaplayer track, guarding against both a null track and null track info.
     */
    private String formatTrack(AudioTrack track) {
        if (track == null) {
            return "<null>";
        }
        if (track.getInfo() == null) {
            return "<info null>";
        }
        return "id=" + track.getInfo().identifier
            + " title=" + DebugLog.preview(track.getInfo().title)
            + " author=" + DebugLog.preview(track.getInfo().author)
            + " length=" + track.getInfo().length;
    }
}
