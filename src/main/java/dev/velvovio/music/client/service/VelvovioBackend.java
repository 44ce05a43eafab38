/*
 * Client-side entry point for music lookups: it routes track search, playlist search, playlist
 * loading and lyrics requests to per-service handlers or the lyrics service and runs each on a
 * shared four-thread pool, handing back CompletableFutures. Only a YouTube service is registered,
 * built from the given Lavaplayer AudioPlayerManager, and any unregistered service type falls back
 * to it. Each request is logged through DebugLog before it is submitted, and its results are
 * logged after the service returns. As a TrackResolver it fills a YouTube watch URL from the track
 * id when a YouTube track has no stream URL. shutdown stops the pool.
 */
package dev.velvovio.music.client.service;

import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;

import dev.velvovio.music.client.model.PlaylistInfo;
import dev.velvovio.music.client.model.PlaylistTracksResult;
import dev.velvovio.music.client.model.SearchResult;
import dev.velvovio.music.client.model.ServiceType;
import dev.velvovio.music.client.model.TrackInfo;
import dev.velvovio.music.client.util.DebugLog;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class VelvovioBackend implements TrackResolver {
    /**
     * EnumMap keyed by service type; filled once in the constructor and read only through
     * getService.
     */
    private final Map<ServiceType, MusicService> services = new EnumMap<>(ServiceType.class);
    private final LyricsService lyricsService = new LyricsService();
    /**
     * Shared by every async method here; four threads cap how many lookups run at once, and
     * further tasks wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    public VelvovioBackend(AudioPlayerManager playerManager) {
        services.put(ServiceType.YOUTUBE, new YouTubeService(playerManager));
    }

    /**
     * The request is logged on the caller's thread, while the service call, result logging and
     * return happen on the pool; an exception from the service completes the future exceptionally.
     */
    public CompletableFuture<SearchResult> searchTracks(ServiceType serviceType, String query, int offset, int limit) {
        DebugLog.info("Search tracks request service=" + serviceType + " query=" + DebugLog.preview(query)
                + " offset=" + offset + " limit=" + limit);
        return CompletableFuture.supplyAsync(() -> {
            SearchResult result = getService(serviceType).searchTracks(query, offset, limit);
            // A null track list is counted and logged as zero entries.
            int count = result.tracks() == null ? 0 : result.tracks().size();
            DebugLog.info("Search tracks result count=" + count + " notice=" + result.notice());
            logTracks(result.tracks());
            return result;
        }, executor);
    }

    /**
     * Same flow as searchTracks, but it reads and logs the playlist list of the SearchResult.
     */
    public CompletableFuture<SearchResult> searchPlaylists(ServiceType serviceType, String query, int offset, int limit) {
        DebugLog.info("Search playlists request service=" + serviceType + " query=" + DebugLog.preview(query)
                + " offset=" + offset + " limit=" + limit);
        return CompletableFuture.supplyAsync(() -> {
            SearchResult result = getService(serviceType).searchPlaylists(query, offset, limit);
            int count = result.playlists() == null ? 0 : result.playlists().size();
            DebugLog.info("Search playlists result count=" + count + " notice=" + result.notice());
            logPlaylists(result.playlists());
            return result;
        }, executor);
    }

    /**
     * Loads one page of a playlist; the result log records both the page's entry count and the
     * total count reported by the service.
     */
    public CompletableFuture<PlaylistTracksResult> loadPlaylist(ServiceType serviceType, String playlistId, int offset, int limit) {
        DebugLog.info("Load playlist request service=" + serviceType + " id=" + DebugLog.preview(playlistId)
                + " offset=" + offset + " limit=" + limit);
        return CompletableFuture.supplyAsync(() -> {
            PlaylistTracksResult result = getService(serviceType).loadPlaylist(playlistId, offset, limit);
            int count = result.tracks() == null ? 0 : result.tracks().size();
            DebugLog.info("Load playlist result count=" + count + " total=" + result.totalCount());
            logTracks(result.tracks());
            return result;
        }, executor);
    }

    /**
     * A null track completes at once with null without touching the pool; otherwise lyrics are
     * fetched on the pool from title, artist and duration, and the future holds null when none are
     * found.
     */
    public CompletableFuture<String> fetchLyrics(TrackInfo track) {
        if (track == null) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.supplyAsync(() -> lyricsService.fetchLyrics(track.title(), track.artist(), track.duration()), executor);
    }

    /**
     * Only YouTube tracks change: a non-blank stream URL is kept as is, otherwise a watch URL is
     * built from the track id, e.g. id abc123 gives a URL ending in v=abc123. Null returns null,
     * and other services pass through untouched.
     */
    @Override
    public TrackInfo resolve(TrackInfo track) {
        if (track == null) {
            return null;
        }
        if (track.service() == ServiceType.YOUTUBE) {
            String streamUrl = track.streamUrl();
            if (streamUrl != null && !streamUrl.isBlank()) {
                return track;
            }
            TrackInfo resolved = track.withStreamUrl("https://www.youtube.com/watch?v=" + track.trackId());
            DebugLog.info("Resolved YouTube stream url: " + resolved.streamUrl());
            return resolved;
        }
        return track;
    }

    /**
     * Interrupts running tasks and drops queued ones, so futures for dropped tasks never complete.
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    /**
     * Falls back to the YouTube service for any type without a registered handler, including null,
     * since EnumMap.get returns null for a null key.
     */
    private MusicService getService(ServiceType serviceType) {
        MusicService service = services.get(serviceType);
        if (service != null) {
            return service;
        }
        return services.get(ServiceType.YOUTUBE);
    }

    /**
     * Null entries are skipped without advancing the index, e.g. [a, null, b] logs Track[0] and
     * Track[1].
     */
    private void logTracks(Iterable<TrackInfo> tracks) {
        if (tracks == null) {
            return;
        }
        int index = 0;
        for (TrackInfo track : tracks) {
            if (track == null) {
                continue;
            }
            DebugLog.info("Track[" + (index++) + "] id=" + track.trackId()
                    + " title=" + DebugLog.preview(track.title())
                    + " artist=" + DebugLog.preview(track.artist())
                    + " duration=" + track.duration()
                    + " service=" + track.service()
                    + " url=" + DebugLog.preview(track.streamUrl()));
        }
    }

    /**
     * Same skipping and indexing as logTracks, applied to playlists.
     */
    private void logPlaylists(Iterable<PlaylistInfo> playlists) {
        if (playlists == null) {
            return;
        }
        int index = 0;
        for (PlaylistInfo playlist : playlists) {
            if (playlist == null) {
                continue;
            }
            DebugLog.info("Playlist[" + (index++) + "] id=" + DebugLog.preview(playlist.playlistId())
                    + " title=" + DebugLog.preview(playlist.title())
                    + " author=" + DebugLog.preview(playlist.author())
                    + " tracks=" + playlist.trackCount()
                    + " service=" + playlist.service());
        }
    }
}
