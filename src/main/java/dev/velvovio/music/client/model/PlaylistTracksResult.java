/*
 * Tracks fetched for a playlist, along with a boxed total count that may be null.
 */
package dev.velvovio.music.client.model;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record PlaylistTracksResult(List<TrackInfo> tracks, Integer totalCount) {
}
