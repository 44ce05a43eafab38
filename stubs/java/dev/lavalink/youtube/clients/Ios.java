// Stand-in for the YouTube source library for lavaplayer (not served here).
package dev.lavalink.youtube.clients;

import dev.lavalink.youtube.clients.skeleton.Client;

public class Ios extends Client {
    public Ios(ClientOptions options) {
        super(options);
    }
}
