// Stand-in for the YouTube source library for lavaplayer (not served here): streams the video's audio (WAV) over HTTP,
// seekable by Range, and hands the decoding to lavaplayer's own WAV container.
package dev.lavalink.youtube.track;

import com.sedmelluq.discord.lavaplayer.container.wav.WavAudioTrack;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;
import com.sedmelluq.discord.lavaplayer.tools.io.PersistentHttpStream;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.DelegatedAudioTrack;
import com.sedmelluq.discord.lavaplayer.track.playback.LocalAudioTrackExecutor;

import dev.lavalink.youtube.YoutubeAudioSourceManager;

import org.apache.http.client.methods.HttpGet;

public class YoutubeAudioTrack extends DelegatedAudioTrack {
    /**
     * Set by callers; the stand-in server serves exact Range requests, so no position check reads it.
     */
    public static long BAD_STREAM_POSITION_THRESHOLD_MS = 3000L;
    private final YoutubeAudioSourceManager sourceManager;

    public YoutubeAudioTrack(AudioTrackInfo trackInfo, YoutubeAudioSourceManager sourceManager) {
        super(trackInfo);
        this.sourceManager = sourceManager;
    }

    @Override
    public void process(LocalAudioTrackExecutor executor) throws Exception {
        String token = sourceManager.accessToken();
        try (HttpInterface http = sourceManager.getHttpInterface();
             PersistentHttpStream stream = new PersistentHttpStream(http, sourceManager.audioUri(trackInfo.identifier), null) {
                 @Override
                 protected HttpGet getConnectRequest() {
                     HttpGet request = super.getConnectRequest();
                     if (token != null) {
                         request.setHeader("Authorization", "Bearer " + token);
                     }
                     return request;
                 }
             }) {
            processDelegate(new WavAudioTrack(trackInfo, stream), executor);
        }
    }

    @Override
    protected AudioTrack makeShallowClone() {
        return new YoutubeAudioTrack(trackInfo, sourceManager);
    }

    @Override
    public AudioSourceManager getSourceManager() {
        return sourceManager;
    }
}
