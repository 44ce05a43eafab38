/*
 * Immutable playback snapshot: the current track, playing and buffering flags, position and
 * duration in seconds, volume, a queue and a playlist title.
 */
package dev.velvovio.music.client.audio;

import dev.velvovio.music.client.model.TrackInfo;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record PlayerState(
        TrackInfo track,
        boolean playing,
        boolean buffering,
        int positionSeconds,
        int durationSeconds,
        float volume,
        List<TrackInfo> queue,
        String playlistTitle
) {
}
