// Stand-in for the YouTube source library for lavaplayer (not served here). The stand-in server sends no ciphered
// stream URLs, so the remote cipher is kept but never needed.
package dev.lavalink.youtube;

public class YoutubeSourceOptions {
    private String remoteCipherUrl;
    private String remoteCipherPassword;
    private String remoteCipherUserAgent;

    public YoutubeSourceOptions setRemoteCipher(String url, String password, String userAgent) {
        this.remoteCipherUrl = url;
        this.remoteCipherPassword = password;
        this.remoteCipherUserAgent = userAgent;
        return this;
    }
}
