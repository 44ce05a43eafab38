/*
 * Immutable details of one playlist: its id, title, author, track count, cover URL and the service
 * it belongs to.
 */
package dev.velvovio.music.client.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record PlaylistInfo(
        String playlistId,
        String title,
        String author,
        int trackCount,
        String coverUrl,
        ServiceType service
) {
}
