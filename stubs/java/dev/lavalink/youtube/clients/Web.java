// Stand-in for the YouTube source library for lavaplayer (not served here): its requests carry the PO token and visitor
// data when they are set.
package dev.lavalink.youtube.clients;

import dev.lavalink.youtube.clients.skeleton.Client;

import java.util.HashMap;
import java.util.Map;

public class Web extends Client {
    private static volatile String poToken;
    private static volatile String visitorData;

    public Web(ClientOptions options) {
        super(options);
    }

    public static void setPoTokenAndVisitorData(String poToken, String visitorData) {
        Web.poToken = poToken;
        Web.visitorData = visitorData;
    }

    @Override
    public Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>(super.headers());
        if (poToken != null && visitorData != null) {
            headers.put("X-Po-Token", poToken);
            headers.put("X-Goog-Visitor-Id", visitorData);
        }
        return headers;
    }
}
