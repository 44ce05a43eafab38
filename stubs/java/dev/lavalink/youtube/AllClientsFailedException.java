// Stand-in for the YouTube source library for lavaplayer (not served here): every client that could load an item failed.
package dev.lavalink.youtube;

import java.util.List;

public class AllClientsFailedException extends RuntimeException {
    public AllClientsFailedException(String message, List<Throwable> failures) {
        super(message);
        failures.forEach(this::addSuppressed);
    }
}
