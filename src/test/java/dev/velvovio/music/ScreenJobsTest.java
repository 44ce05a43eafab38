/*
 * Drives the Velvovio screen end to end through clicks, keys, scrolling and ticks in a running
 * game client, against a StandInServer whose catalogue the assertions name. Every test starts the
 * client through client(), which also points HttpHelper's redirect property at the server, and
 * most then call openFresh so no saved screen state carries over. The helpers find widgets by
 * their message text, click their centres and poll the frame text with waitFor, so asynchronous
 * searches and playback are awaited rather than slept on.
 */
package dev.velvovio.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.velvovio.music.client.config.VelvovioConfigManager;
import dev.velvovio.music.client.screen.VelvovioScreen;
import dev.velvovio.music.client.widget.VelvovioIconButton;

import java.nio.file.Files;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import standin.game.Game;
import standin.launch.InHost;
import standin.server.StandInServer;

/**
 * The jobs of the Velvovio screen, driven with clicks and keys in the stand-in host (entrypoints called, mixins applied)
 * against the stand-in server and its shipped catalogue. Rows of the result list are 32 high from y 136.
 */
@ExtendWith(InHost.class)
class ScreenJobsTest {
    /**
     * Set by the first client() call and reused afterwards, so the server is started only once
     * while this field keeps its value.
     */
    private static String serverUrl;
    private static class_310 client;

    private static class_310 client() throws Exception {
        if (serverUrl == null) {
            serverUrl = StandInServer.start(0, null).baseUrl();
        }
        // Set on every call, because another test may have changed the property since the server
        // was started.
        System.setProperty("velvovio.http.redirect", serverUrl);
        client = Game.start();
        return client;
    }

    /** Opens a new Velvovio screen over the title screen, with no state saved from an earlier one. */
    private static void openFresh() throws Exception {
        client();
        // Passing null drops any remembered screen state, so results from an earlier test are not
        // restored.
        VelvoVioClient.saveScreenState(null);
        client.field_1687 = null;
        client.method_1507(new class_442());
        VelvoVioClient.openVelvovioScreen(client);
    }

    private static class_339 widget(String label) {
        for (class_364 child : client.field_1755.children()) {
            // Text fields are skipped so the search box never matches; a label also matches text
            // that continues after a space, so "Volume" finds a widget reading "Volume 80%".
            if (child instanceof class_339 widget && !(child instanceof class_342) && (widget.method_25369().getString().equals(label)
                    || widget.method_25369().getString().startsWith(label + " "))) {
                return widget;
            }
        }
        throw new AssertionError("no widget '" + label + "' on " + client.field_1755);
    }

    private static void clickOn(class_339 widget) {
        Game.click(widget.method_46426() + widget.field_22758 / 2.0, widget.method_46427() + widget.field_22759 / 2.0);
    }

    private static void press(String label) {
        clickOn(widget(label));
    }

    /** Clicks the slider named label at a fraction of its track (the knob's half-width aside). */
    private static void clickSlider(String label, double fraction) {
        class_339 slider = widget(label);
        // Leaves 4 pixels at each end for the knob: 0.5 on a 200-wide slider clicks at x + 4 + 0.5
        // × 192 = x + 100.
        Game.click(slider.method_46426() + 4 + fraction * (slider.field_22758 - 8), slider.method_46427() + slider.field_22759 / 2.0);
    }

    private static void clickRow(int row) {
        // y 148 + 32 × row lands 12 pixels inside the chosen row, so row 1 is clicked at y 180.
        Game.click(120, 148 + 32 * row);
    }

    private static void search(String query) {
        // Every search runs the same click and key sequence, so a second search such as "zzzz"
        // after "harbor" must show only its own results.
        Game.click(40, 64);
        for (int i = 0; i < 32; i++) {
            Game.key(259);
        }
        Game.type(query);
        Game.key(257);
    }

    private static boolean shows(String text) {
        // A match anywhere inside a line counts, so "Tracks: 2" would also match a line reading
        // "Tracks: 20".
        return Game.frame().stream().anyMatch(line -> line.contains(text));
    }

    private static void waitFor(String text) throws InterruptedException {
        // Ticks the game until the text appears or the 20_000 limit passes, and the failure
        // message carries the last frame for diagnosis.
        assertTrue(Game.tickUntil(() -> shows(text), 20_000), "'" + text + "' never shown; last frame: " + Game.frame());
    }

    private static int position() {
        return VelvoVioClient.getPlayer().snapshot().positionSeconds();
    }

    @Test
    void modLoadsAndClientStartsWithItsButtonsAdded() throws Exception {
        client();
        assertNotNull(VelvoVioClient.getPlayer());
        assertNotNull(VelvoVioClient.getBackend());
        // The init line in the debug log shows the client entrypoint ran to its end.
        assertTrue(Files.readString(dev.velvovio.music.client.util.DebugLog.getLogPath()).contains("Client init complete"));
        client.method_1507(new class_442());
        // An icon button among the title screen's children shows that the title screen mixin added
        // it.
        assertTrue(client.field_1755.children().stream().anyMatch(VelvovioIconButton.class::isInstance), "title screen mixin applied");
    }

    @Test
    void screenOpensByKeyTitleButtonAndPauseMenuOnce() throws Exception {
        client();
        client.field_1687 = null;
        client.method_1507(new class_442());
        clickOn(widget("Velvovio"));
        class_437 opened = client.field_1755;
        assertInstanceOf(VelvovioScreen.class, opened);
        // Opening again while the screen is already showing must keep the same instance rather
        // than stack a second one.
        VelvoVioClient.openVelvovioScreen(client);
        assertSame(opened, client.field_1755);
        press("Close");
        assertInstanceOf(class_442.class, client.field_1755);

        press("Singleplayer");
        assertEquals(null, client.field_1755);
        // Key 80 is pressed twice before a single tick, yet the assertions expect one
        // VelvovioScreen, which key 256 then closes to no screen.
        Game.key(80);
        Game.key(80);
        client.tick();
        assertInstanceOf(VelvovioScreen.class, client.field_1755);
        Game.key(256);
        assertEquals(null, client.field_1755);

        // With no screen open, key 256 brings up class_433; its Velvovio button opens the screen,
        // and Close returns to class_433 rather than the title screen.
        Game.key(256);
        assertInstanceOf(class_433.class, client.field_1755);
        clickOn(widget("Velvovio"));
        assertInstanceOf(VelvovioScreen.class, client.field_1755);
        press("Close");
        assertInstanceOf(class_433.class, client.field_1755);
    }

    @Test
    void searchFillsTheTrackListAndEmptyOrUnknownQueriesSaySo() throws Exception {
        openFresh();
        press("Search");
        waitFor("Enter a search query");
        search("harbor");
        waitFor("Tracks: 2");
        // 3:18 is durationText for the 198-second Harbor Song: 198 / 60 = 3 and 198 % 60 = 18.
        assertTrue(shows("Harbor Song") && shows("Mira Sol") && shows("3:18"));
        search("zzzz");
        waitFor("No results");
    }

    @Test
    void playlistSearchShowsTitlesAuthorsAndCounts() throws Exception {
        openFresh();
        press("Playlists");
        search("mix");
        waitFor("Playlists: 2");
        assertTrue(shows("Road Trip Mix") && shows("Velvovio Picks") && shows("4 tracks"));
    }

    @Test
    void playlistOpensItsTracksAndBackLeavesIt() throws Exception {
        openFresh();
        press("Playlists");
        search("mix");
        waitFor("Playlists: 2");
        clickRow(0);
        waitFor("Playlist: Road Trip Mix");
        assertTrue(shows("Midnight Drive"));
        press("Back");
        // Back returns to the playlist results while the playlists themselves stay listed.
        assertFalse(shows("Playlist: Road Trip Mix"));
        assertTrue(shows("Road Trip Mix"));
        // Tracks shows its own (here empty) results, not the playlist that was left
        press("Tracks");
        assertFalse(shows("Midnight Drive"));
        press("Playlists");
        clickRow(0);
        waitFor("Playlist: Road Trip Mix");
        // a search leaves the playlist at once, before its results come
        search("mix");
        assertFalse(shows("Midnight Drive"));
        // Back must already report false in field_22764 when the search is sent, before its
        // results arrive.
        assertFalse(widget("Back").field_22764);
        waitFor("Playlists: 2");
        clickRow(1);
        // The second playlist has no tracks, so opening it shows the empty message instead of a
        // list.
        waitFor("Playlist is empty");
    }

    @Test
    void scrollingToTheEndOfAFullPageAppendsTheNext() throws Exception {
        openFresh();
        search("lofi study beat");
        // A full page holds 50 tracks; scrolling to its end requests the next page, which here
        // adds 10 for 60 in all.
        waitFor("Tracks: 50");
        // the Playlists view does not page a track search
        press("Playlists");
        // Expects the condition never to hold within the limit, so the count line stays unchanged
        // after the Playlists press.
        assertFalse(Game.tickUntil(() -> !shows("Tracks: 50"), 1_000));
        press("Tracks");
        // a page that comes back after the same search was made again is dropped
        Game.scroll(120, 200, -100);
        // The pause lets the page request from the scroll be under way when Search restarts the
        // same query; the count back at 50 shows that page was not appended.
        Thread.sleep(1_000);
        press("Search");
        waitFor("Tracks: 50");
        Game.scroll(120, 200, -100);
        waitFor("Tracks: 60");
    }

    @Test
    void clickingATrackPlaysItInNowPlaying() throws Exception {
        openFresh();
        search("northern");
        waitFor("Tracks: 1");
        clickRow(0);
        waitFor("Aurora Vale \u2022 YouTube \u2022 Playing");
        assertTrue(shows("Northern Lights"));
    }

    @Test
    void pauseNextAndPrevChangeThePlayer() throws Exception {
        openFresh();
        search("harbor");
        waitFor("Tracks: 2");
        clickRow(0);
        waitFor("Mira Sol \u2022 YouTube \u2022 Playing");
        // Next reports true in field_22763 while the first of the two harbor tracks plays, and
        // false once the second and last one does.
        assertTrue(widget("Next").field_22763);
        assertTrue(Game.tickUntil(() -> position() >= 1, 10_000));
        press("Pause");
        waitFor("Mira Sol \u2022 YouTube \u2022 Paused");
        int pausedAt = position();
        // The condition never holds, so this only lets the limit pass while the player is paused.
        Game.tickUntil(() -> false, 2_000);
        press("Play");
        waitFor("Mira Sol \u2022 YouTube \u2022 Playing");
        // it plays on from where it paused, not the paused seconds later
        assertTrue(Game.tickUntil(() -> position() > pausedAt, 5_000));
        // Exactly one second past the pause point; had the paused time counted, the position would
        // have jumped by about two more.
        assertEquals(pausedAt + 1, position());
        assertEquals("Harbor Song", VelvoVioClient.getPlayer().snapshot().track().title());
        clickSlider("Progress", 0.5);
        // Half of 198 seconds is 99, so 98 to 104 allows for rounding of the seek and a few
        // seconds of play before the check.
        assertTrue(Game.tickUntil(() -> position() >= 98, 10_000), "seek to the middle of 198 s, at " + position());
        assertTrue(position() < 105);
        press("Next");
        assertTrue(Game.tickUntil(() -> VelvoVioClient.getPlayer().snapshot().track().title().equals("Harbor Lights (Live)")
                && VelvoVioClient.getPlayer().snapshot().playing(), 20_000));
        Game.frame();
        assertFalse(widget("Next").field_22763);
        press("Prev");
        assertTrue(Game.tickUntil(() -> VelvoVioClient.getPlayer().snapshot().track().title().equals("Harbor Song")
                && VelvoVioClient.getPlayer().snapshot().playing(), 20_000));
    }

    @Test
    void volumeSliderSetsThePlayerAndTheConfig() throws Exception {
        openFresh();
        clickSlider("Volume", 0.8);
        waitFor("Volume 80%");
        assertEquals(0.8f, VelvoVioClient.getPlayer().getVolume(), 0.01f);
        // The slider writes the same value into the shared config held by VelvovioConfigManager.
        assertEquals(0.8f, VelvovioConfigManager.get().volume, 0.01f);
    }

    @Test
    void closingAndReopeningKeepsResultsAndSavesTheConfig() throws Exception {
        openFresh();
        search("summit");
        waitFor("Tracks: 1");
        clickSlider("Volume", 0.3);
        press("Close");
        assertInstanceOf(class_442.class, client.field_1755);
        // The volume is read from velvovio.json on disk, so closing the screen must have saved the
        // file.
        float saved = JsonParser.parseString(Files.readString(VelvovioConfigManager.getPath())).getAsJsonObject().get("volume").getAsFloat();
        assertEquals(0.3f, saved, 0.01f);

        VelvoVioClient.openVelvovioScreen(client);
        // Reopening shows the earlier results without a new search.
        assertTrue(shows("Tracks: 1") && shows("Summit") && shows("Peak Avenue"));
        // a resize after a new search keeps the new results
        search("harbor");
        waitFor("Tracks: 2");
        // After method_25423 with GUI_WIDTH and GUI_HEIGHT, the new harbor results must remain,
        // not the summit ones remembered at close.
        client.field_1755.method_25423(client, class_310.GUI_WIDTH, class_310.GUI_HEIGHT);
        assertTrue(shows("Tracks: 2") && shows("Harbor Song") && !shows("Summit"));
    }
}
