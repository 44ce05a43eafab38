/*
 * Checks duration formatting, id lookup with its YOUTUBE fallback, and that withStreamUrl keeps
 * the service.
 */
package dev.velvovio.music.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ModelTest {
    private static TrackInfo lasting(int seconds) {
        return new TrackInfo("id", "t", "a", seconds, ServiceType.YOUTUBE, null, null);
    }

    @Test
    void durationTextAndServiceIds() {
        assertEquals("3:45", lasting(225).durationText());
        assertEquals("1:02:03", lasting(3723).durationText());
        // Zero means unknown and gives empty text, not 0:00.
        assertEquals("", lasting(0).durationText());
        assertEquals(ServiceType.YOUTUBE, ServiceType.fromId("yt"));
        assertEquals(ServiceType.YOUTUBE, ServiceType.fromId("unknown"));
        // A null id matches nothing and falls back just as an unknown one does.
        assertEquals(ServiceType.YOUTUBE, ServiceType.fromId(null));
        assertEquals("yt", lasting(1).withStreamUrl("u").service().getId());
    }
}
