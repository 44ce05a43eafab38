/*
 * Immutable description of one track as listed and played, with the duration in whole seconds and
 * a stream URL that withStreamUrl can fill in later by copying every other component.
 */
package dev.velvovio.music.client.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record TrackInfo(
        String trackId,
        String title,
        String artist,
        int duration,
        ServiceType service,
        String coverUrl,
        String streamUrl
) {
    public TrackInfo withStreamUrl(String url) {
        return new TrackInfo(trackId, title, artist, duration, service, coverUrl, url);
    }

    /**
     * Seconds as clock text: 225 gives "3:45" and 3723 gives "1:02:03". Unknown (0 or below) is empty.
     */
    public String durationText() {
        if (duration <= 0) {
            return "";
        }
        int hours = duration / 3600;
        // Minutes come from the remainder after whole hours: for 3723, 3723 % 3600 = 123 and 123 /
        // 60 = 2.
        int minutes = (duration % 3600) / 60;
        int seconds = duration % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }
}
