/*
 * Single-method contract that takes a track and returns its resolved form.
 */
package dev.velvovio.music.client.service;

import dev.velvovio.music.client.model.TrackInfo;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public interface TrackResolver {
    TrackInfo resolve(TrackInfo track);
}
