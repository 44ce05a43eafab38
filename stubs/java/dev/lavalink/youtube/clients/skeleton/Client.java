// Stand-in for the YouTube source library for lavaplayer (not served here): a client names itself to the server and
// says, through its options, whether it searches and whether it plays.
package dev.lavalink.youtube.clients.skeleton;

import dev.lavalink.youtube.clients.ClientOptions;

import java.util.Map;

public abstract class Client {
    private final ClientOptions options;

    protected Client(ClientOptions options) {
        this.options = options;
    }

    public ClientOptions getOptions() {
        return options;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public Map<String, String> headers() {
        return Map.of("X-Client-Name", getName());
    }
}
