/*
 * Contract for a music source: it reports its service type, returns paged track and playlist
 * search results, and returns paged track lists for a playlist id, each page chosen by offset and
 * limit.
 */
package dev.velvovio.music.client.service;

import dev.velvovio.music.client.model.PlaylistTracksResult;
import dev.velvovio.music.client.model.SearchResult;
import dev.velvovio.music.client.model.ServiceType;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public interface MusicService {
    ServiceType getServiceType();

    SearchResult searchTracks(String query, int offset, int limit);

    SearchResult searchPlaylists(String query, int offset, int limit);

    PlaylistTracksResult loadPlaylist(String playlistId, int offset, int limit);
}
