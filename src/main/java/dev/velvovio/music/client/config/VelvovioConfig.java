/*
 * Mutable client settings kept in public fields with defaults: volume starts at 0.5F, YouTube
 * OAuth starts disabled, and the other string fields start empty.
 */
package dev.velvovio.music.client.config;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class VelvovioConfig {
    public String lastService = "yt";
    public float volume = 0.5F;
    public boolean youtubeOauthEnabled = false;
    public String youtubeRefreshToken = "";
    public String youtubePoToken = "";
    public String youtubeVisitorData = "";
    public String youtubeCipherUrl = "";
    public String youtubeCipherPassword = "";
    public String youtubeCipherUserAgent = "";
}
