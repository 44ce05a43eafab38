// Stand-in for the YouTube source library for lavaplayer (not served here): what a client may be used for.
package dev.lavalink.youtube.clients;

public class ClientOptions {
    public static final ClientOptions DEFAULT = new ClientOptions();
    private boolean playback = true;
    private boolean searching = true;

    public ClientOptions copy() {
        ClientOptions copy = new ClientOptions();
        copy.playback = playback;
        copy.searching = searching;
        return copy;
    }

    public void setPlayback(boolean playback) {
        this.playback = playback;
    }

    public void setSearching(boolean searching) {
        this.searching = searching;
    }

    public boolean getPlayback() {
        return playback;
    }

    public boolean getSearching() {
        return searching;
    }
}
