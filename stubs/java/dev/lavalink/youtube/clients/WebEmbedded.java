// Stand-in for the YouTube source library for lavaplayer (not served here): like Web, its requests carry the PO token
// and visitor data when they are set.
package dev.lavalink.youtube.clients;

public class WebEmbedded extends Web {
    public WebEmbedded(ClientOptions options) {
        super(options);
    }
}
