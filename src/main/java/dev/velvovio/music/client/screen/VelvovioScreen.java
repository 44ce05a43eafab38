/*
 * Runs a two-column music panel: the left column holds a search field, a tracks/playlists toggle,
 * a back button and one of two scrolling result lists, and the right column shows the shared
 * player's current track with progress, transport buttons and volume. Searches and playlist loads
 * go to the backend as futures, and their results are applied inside field_22787.execute, where
 * the result lists, status text and list widgets are updated. Paging is driven from drawing and
 * scrolling: maybeLoadMore asks loadMoreResults for the next page once the visible list nears its
 * end, and searchGeneration lets a stale page be dropped. Closing hands a snapshot of the screen
 * to VelvoVioClient.saveScreenState and saves the config, and method_25426 reads
 * VelvoVioClient.getScreenState back only when no widgets have been built yet.
 */
package dev.velvovio.music.client.screen;

import dev.velvovio.music.VelvoVioClient;
import dev.velvovio.music.client.audio.VelvovioPlayer;
import dev.velvovio.music.client.audio.PlayerState;
import dev.velvovio.music.client.config.VelvovioConfig;
import dev.velvovio.music.client.config.VelvovioConfigManager;
import dev.velvovio.music.client.model.PlaylistInfo;
import dev.velvovio.music.client.model.PlaylistTracksResult;
import dev.velvovio.music.client.model.SearchResult;
import dev.velvovio.music.client.model.ServiceType;
import dev.velvovio.music.client.model.TrackInfo;
import dev.velvovio.music.client.screen.widget.VelvovioSliderWidget;
import dev.velvovio.music.client.screen.widget.PlaylistListWidget;
import dev.velvovio.music.client.screen.widget.TrackListWidget;
import dev.velvovio.music.client.service.VelvovioBackend;
import dev.velvovio.music.client.util.DebugLog;
import dev.velvovio.music.client.widget.IconLinkButton;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class VelvovioScreen extends class_437 {
    private static final class_2960 LOGO_TEXTURE = new class_2960("velvovio", "textures/gui/velvovio_logo.png");
    private static final class_2960 TELEGRAM_TEXTURE = new class_2960("velvovio", "textures/gui/telegram.png");
    /**
     * Side of the logo image in pixels, used both as the drawn size and the texture size, and then
     * scaled down to the 18-pixel logo in drawPanels.
     */
    private static final int LOGO_TEXTURE_SIZE = 256;
    private static final String TELEGRAM_URL = "https://social-channel.example/";

    /**
     * Shared spacing for buttons and fields; LIST_ITEM_HEIGHT doubles as the load-more trigger,
     * which fires within two rows (64 pixels) of the list end.
     */
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_GAP = 6;
    private static final int PADDING = 12;
    private static final int LIST_ITEM_HEIGHT = 32;

    /**
     * Screen that method_25419 returns to, and whose background renderParentBackground draws when
     * no world is loaded.
     */
    private final class_437 parent;
    /**
     * Backend, player and config are fetched again on every build; the callbacks check backend and
     * player for null before using them.
     */
    private VelvovioBackend backend;
    private VelvovioPlayer player;
    private VelvovioConfig config;

    private ServiceType currentService = ServiceType.YOUTUBE;
    /**
     * showPlaylists picks the mode, while showingPlaylistTracks overrides it so the track list
     * shows the opened playlist's contents.
     */
    private boolean showPlaylists;
    private boolean showingPlaylistTracks;
    /**
     * loading blocks a new search or playlist open; loadingMore keeps at most one extra page in
     * flight.
     */
    private boolean loading;
    private boolean loadingMore;
    /**
     * Text under the list header; drawPanels picks a second colour when it contains "error" or
     * "required".
     */
    private String statusMessage = "";
    private String searchQuery = "";

    /**
     * searchOffset is the offset of the last page that added rows; searchHasMore stays true only
     * while each page came back full.
     */
    private int searchOffset;
    private int searchLimit = 50;
    private boolean searchHasMore;
    // The mode the paged search was made in, and a count of searches, so that a page that comes
    // back after a newer search is dropped.
    private boolean searchForPlaylists;
    private int searchGeneration;

    private class_342 searchField;
    private class_4185 searchButton;
    private class_4185 closeButton;
    private IconLinkButton telegramButton;
    private class_4185 tracksButton;
    private class_4185 playlistsButton;
    private class_4185 backButton;

    private TrackListWidget trackList;
    private PlaylistListWidget playlistList;
    /**
     * Record whether each list widget is currently added, so updateListVisibility adds or removes
     * each one only once.
     */
    private boolean trackListAdded;
    private boolean playlistListAdded;

    private class_4185 prevButton;
    private class_4185 playPauseButton;
    private class_4185 nextButton;
    private VelvovioSliderWidget progressSlider;
    private VelvovioSliderWidget volumeSlider;

    /**
     * Lists owned by this screen and handed to the list widgets; buildState stores copies of them.
     */
    private final List<TrackInfo> trackResults = new ArrayList<>();
    private final List<PlaylistInfo> playlistResults = new ArrayList<>();
    private final List<TrackInfo> playlistTracks = new ArrayList<>();

    private PlaylistInfo currentPlaylist;

    /**
     * Panel bounds computed by layout from the screen size.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    /**
     * Column and row positions; layout sets the columns and content bounds, and method_25426
     * derives the rows from them and the font height.
     */
    private int leftX;
    private int leftWidth;
    private int rightX;
    private int rightWidth;
    private int contentTop;
    private int contentBottom;
    private int listHeaderY;
    private int statusY;
    private int listY;
    private int listHeight;
    private int nowPlayingY;
    private int titleY;
    private int artistY;
    private int progressY;
    private int timeY;
    private int controlsY;
    private int volumeLabelY;
    private int volumeSliderY;

    /**
     * Latest mouse position and delta from method_25394, passed to parent background methods that
     * take them.
     */
    private int lastMouseX;
    private int lastMouseY;
    private float lastDelta;

    public VelvovioScreen(class_437 parent) {
        // The title text given to super is the name shown for this screen.
        super(class_2561.method_43470("Velvovio"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Nothing is built without field_22787, which the list widgets and every async callback
        // use.
        if (field_22787 == null) {
            return;
        }

        DebugLog.info("Screen init start width=" + this.field_22789 + " height=" + this.field_22790);

        this.backend = VelvoVioClient.getBackend();
        this.player = VelvoVioClient.getPlayer();
        this.config = VelvovioConfigManager.get();
        // The service restored from config.lastService is the one sent with each search and
        // written back by persistConfig.
        this.currentService = ServiceType.fromId(config.lastService);

        // Only a first build restores the saved state. A rebuild, such as after a resize, keeps this
        // screen's own state, which is newer.
        VelvoVioClient.ScreenState saved = searchField == null ? VelvoVioClient.getScreenState() : null;
        if (saved != null) {
            // Null text and lists in the saved state become empty values, and a saved limit that
            // is not positive falls back to 50.
            this.searchQuery = saved.query == null ? "" : saved.query;
            this.showPlaylists = saved.showPlaylists;
            this.showingPlaylistTracks = saved.showingPlaylistTracks;
            this.statusMessage = saved.statusMessage == null ? "" : saved.statusMessage;
            this.searchOffset = saved.searchOffset;
            this.searchLimit = saved.searchLimit > 0 ? saved.searchLimit : 50;
            this.searchHasMore = saved.searchHasMore;
            this.searchForPlaylists = saved.searchForPlaylists;
            this.currentPlaylist = saved.currentPlaylist;
            this.trackResults.clear();
            this.trackResults.addAll(saved.trackResults == null ? List.of() : saved.trackResults);
            this.playlistResults.clear();
            this.playlistResults.addAll(saved.playlistResults == null ? List.of() : saved.playlistResults);
            this.playlistTracks.clear();
            this.playlistTracks.addAll(saved.playlistTracks == null ? List.of() : saved.playlistTracks);
        }

        // Read before searchField is replaced below, so text typed but not searched survives a
        // rebuild; a first build uses the restored query instead.
        String searchText = searchField != null ? searchField.method_1882() : searchQuery;

        // The added flags are reset because new list widgets are created below and must be added
        // afresh by updateListVisibility.
        this.method_37067();
        this.trackListAdded = false;
        this.playlistListAdded = false;

        layout();

        // The close button sits just left of the icon in the top right; with panelX 0 and
        // panelWidth 760, iconX is 760 - 16 - 8 = 736 and closeX is 736 - 54 - 6 = 676.
        int iconSize = 16;
        int closeWidth = 54;
        int closeHeight = 16;
        int closeY = panelY + 6;
        int iconX = panelX + panelWidth - iconSize - 8;
        int closeX = iconX - closeWidth - 6;

        this.telegramButton = new IconLinkButton(
                iconX,
                closeY,
                iconSize,
                TELEGRAM_TEXTURE,
                class_2561.method_43470("Telegram"),
                () -> openExternalLink(TELEGRAM_URL)
        );
        this.method_37063(telegramButton);

        this.closeButton = class_4185.method_46430(class_2561.method_43470("Close"), button -> method_25419())
                .method_46434(closeX, closeY, closeWidth, closeHeight)
                .method_46431();
        this.method_37063(closeButton);

        int searchButtonWidth = 72;
        // The field fills the left column minus the button and a gap; with leftWidth 479 it is 479
        // - 72 - 6 = 401 wide.
        int searchFieldWidth = leftWidth - searchButtonWidth - 6;
        int searchY = contentTop;
        this.searchField = new class_342(this.field_22793, leftX, searchY, searchFieldWidth, ROW_HEIGHT, class_2561.method_43470("Search"));
        this.searchField.method_1852(searchText);
        this.searchField.method_1880(256);
        this.searchField.method_47404(class_2561.method_43470("Search"));
        this.searchField.method_1863(value -> DebugLog.info("Search input changed len=" + value.length() + " value="
                + DebugLog.preview(value)));
        this.method_37063(searchField);

        this.searchButton = class_4185.method_46430(class_2561.method_43470("Search"), button -> performSearch())
                .method_46434(leftX + searchFieldWidth + 6, searchY, searchButtonWidth, ROW_HEIGHT)
                .method_46431();
        this.method_37063(searchButton);

        int modeY = searchY + ROW_HEIGHT + ROW_GAP;
        int backWidth = 60;
        // Two toggles and the back button share the row; with leftWidth 479, toggleWidth is (479 -
        // 60 - 12) / 2 = 203 and backX is leftX + 418, so back ends at leftX + 478.
        int toggleWidth = Math.max(60, (leftWidth - backWidth - ROW_GAP * 2) / 2);
        int backX = leftX + toggleWidth * 2 + ROW_GAP * 2;

        this.tracksButton = class_4185.method_46430(class_2561.method_43470("Tracks"), button -> setShowPlaylists(false))
                .method_46434(leftX, modeY, toggleWidth, ROW_HEIGHT)
                .method_46431();
        this.playlistsButton = class_4185.method_46430(class_2561.method_43470("Playlists"), button -> setShowPlaylists(true))
                .method_46434(leftX + toggleWidth + ROW_GAP, modeY, toggleWidth, ROW_HEIGHT)
                .method_46431();
        this.backButton = class_4185.method_46430(class_2561.method_43470("Back"), button -> exitPlaylistView())
                .method_46434(backX, modeY, backWidth, ROW_HEIGHT)
                .method_46431();
        this.method_37063(tracksButton);
        this.method_37063(playlistsButton);
        this.method_37063(backButton);

        // Header, status line and list stack down from the mode row, and the list keeps at least
        // 60 pixels of height even if contentBottom is closer.
        this.listHeaderY = modeY + ROW_HEIGHT + ROW_GAP;
        this.statusY = listHeaderY + field_22793.field_1772 + 2;
        this.listY = statusY + field_22793.field_1772 + ROW_GAP;
        this.listHeight = Math.max(60, contentBottom - listY);

        // Both list widgets are built over the same left-column area, but updateListVisibility
        // adds only one of them as a child.
        this.trackList = new TrackListWidget(field_22787, leftWidth, listHeight, listY, LIST_ITEM_HEIGHT, this::selectTrack);
        this.trackList.method_25323(leftWidth, listHeight, listY, listY + listHeight);
        this.trackList.method_25333(leftX);
        this.trackList.method_31322(false);
        this.trackList.method_31323(false);
        // A screen reopened inside a playlist shows that playlist's tracks rather than the search
        // results.
        if (showingPlaylistTracks) {
            trackList.setTracks(playlistTracks);
        } else {
            trackList.setTracks(trackResults);
        }
        // Scroll positions are restored only from saved state; a rebuild of an open screen starts
        // both lists at the top.
        if (saved != null) {
            trackList.method_25307(saved.trackScroll);
        }

        this.playlistList = new PlaylistListWidget(field_22787, leftWidth, listHeight, listY, LIST_ITEM_HEIGHT, this::selectPlaylist);
        this.playlistList.method_25323(leftWidth, listHeight, listY, listY + listHeight);
        this.playlistList.method_25333(leftX);
        this.playlistList.method_31322(false);
        this.playlistList.method_31323(false);
        this.playlistList.setPlaylists(playlistResults);
        if (saved != null) {
            playlistList.method_25307(saved.playlistScroll);
        }

        // The right column is inset by ROW_GAP on each side, and its rows stack from contentTop
        // downward by font height and fixed gaps.
        int rightPadding = ROW_GAP;
        int sliderHeight = 16;
        int rightContentX = rightX + rightPadding;
        int controlWidth = rightWidth - rightPadding * 2;

        this.nowPlayingY = contentTop + 4;
        this.titleY = nowPlayingY + field_22793.field_1772 + 2;
        this.artistY = titleY + field_22793.field_1772 + 2;
        this.progressY = artistY + field_22793.field_1772 + ROW_GAP;
        this.timeY = progressY + sliderHeight + 2;
        this.controlsY = timeY + field_22793.field_1772 + ROW_GAP;
        this.volumeLabelY = controlsY + ROW_HEIGHT + ROW_GAP;
        this.volumeSliderY = volumeLabelY + field_22793.field_1772 + 2;

        // Progress slider whose value is the played fraction of the track.
        this.progressSlider = new VelvovioSliderWidget(rightContentX, progressY, controlWidth, sliderHeight, class_2561.method_43470("Progress"), 0.0) {
            @Override
            protected void method_25346() {
                this.method_25355(class_2561.method_43470("Progress"));
            }

            @Override
            protected void onApplyValue(double value) {
                if (player == null) {
                    return;
                }
                PlayerState state = player.snapshot();
                int duration = state.durationSeconds();
                if (duration <= 0) {
                    return;
                }
                player.seek(value * duration);
            }
        };
        this.method_37063(progressSlider);

        // Three buttons split the row with two gaps; with controlWidth 208 each is (208 - 12) / 3
        // = 65 wide.
        int controlButtonWidth = (controlWidth - ROW_GAP * 2) / 3;
        this.prevButton = class_4185.method_46430(class_2561.method_43470("Prev"), button -> {
                    if (player != null) {
                        player.previous();
                    }
                }).method_46434(rightContentX, controlsY, controlButtonWidth, ROW_HEIGHT)
                .method_46431();
        this.playPauseButton = class_4185.method_46430(class_2561.method_43470("Play"), button -> togglePlayback())
                .method_46434(rightContentX + controlButtonWidth + ROW_GAP, controlsY, controlButtonWidth, ROW_HEIGHT)
                .method_46431();
        this.nextButton = class_4185.method_46430(class_2561.method_43470("Next"), button -> {
                    if (player != null) {
                        player.next();
                    }
                }).method_46434(rightContentX + (controlButtonWidth + ROW_GAP) * 2, controlsY, controlButtonWidth, ROW_HEIGHT)
                .method_46431();
        this.method_37063(prevButton);
        this.method_37063(playPauseButton);
        this.method_37063(nextButton);

        // Starts at the saved volume from config.volume.
        this.volumeSlider = new VelvovioSliderWidget(rightContentX, volumeSliderY, controlWidth, sliderHeight, class_2561.method_43470("Volume"),
                config.volume) {
            @Override
            protected void method_25346() {
                // Shows the value as a rounded percent, so 0.456 reads "Volume 46%".
                int percent = (int) Math.round(this.field_22753 * 100.0);
                this.method_25355(class_2561.method_43470("Volume " + percent + "%"));
            }

            @Override
            protected void onApplyValue(double value) {
                if (player != null) {
                    player.setVolume((float) value);
                }
                if (config != null) {
                    config.volume = (float) value;
                }
            }
        };
        this.method_37063(volumeSlider);

        // Final pass sets button states, adds the list for the current mode and sets the search
        // button for any load still running.
        updateModeButtons();
        updateListVisibility();
        refreshLoadingState();
        DebugLog.info("Screen init complete");
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Enter, keypad Enter or Space in the focused search field starts a search
        if (searchField != null && searchField.method_25370() && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER || keyCode == GLFW.GLFW_KEY_SPACE)) {
            // The key is not passed on to super, so Space starts a search instead of reaching the
            // field.
            performSearch();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // State is captured before returning to parent, while the widgets can still report their
        // text and scroll.
        VelvoVioClient.saveScreenState(buildState());
        persistConfig();
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Mouse position and delta are kept for the reflective background calls made while
        // drawing.
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        lastDelta = delta;
        drawBackground(context);
        // One player snapshot feeds both the widget update and the panel text, so they agree
        // within a frame.
        PlayerState state = player != null ? player.snapshot() : null;
        updatePlaybackWidgets(state);
        // Panels are drawn before super draws the child widgets, so buttons and lists sit on top
        // of them.
        drawPanels(context, state);
        // Checked every frame, so a list that is already near its end after a page arrives can ask
        // for the next one without further scrolling.
        maybeLoadMore();
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        // Scrolling checks for another page only when some child used the scroll.
        boolean handled = super.method_25401(mouseX, mouseY, amount);
        if (handled) {
            maybeLoadMore();
        }
        return handled;
    }

    private void layout() {
        // The panel is capped at 760 by 440 and keeps 20 pixels of margin per side; on an 854 by
        // 480 screen it is 760 by 440 at (47, 20).
        this.panelWidth = Math.min(760, this.field_22789 - 40);
        this.panelHeight = Math.min(440, this.field_22790 - 40);
        this.panelX = (this.field_22789 - panelWidth) / 2;
        this.panelY = (this.field_22790 - panelHeight) / 2;

        int innerWidth = panelWidth - PADDING * 2;
        int gap = PADDING;
        // The right column takes a third of the inner width but at least 220; with innerWidth 736
        // it gets 245 and the left keeps 736 - 245 - 12 = 479.
        this.rightWidth = Math.max(220, innerWidth / 3);
        this.leftWidth = innerWidth - rightWidth - gap;
        // When the left column drops below 240 it is held to at least 200 and the right takes the
        // rest; with innerWidth 416 the left becomes 200 and the right 416 - 200 - 12 = 204.
        if (leftWidth < 240) {
            leftWidth = Math.max(200, innerWidth - rightWidth - gap);
            rightWidth = innerWidth - leftWidth - gap;
        }

        this.leftX = panelX + PADDING;
        this.rightX = leftX + leftWidth + gap;
        // Content starts 34 pixels down, below the 28-pixel header strip drawn in drawPanels.
        this.contentTop = panelY + 34;
        this.contentBottom = panelY + panelHeight - PADDING;
    }

    private void drawBackground(class_332 context) {
        // With a world loaded (field_1687 set), the scene behind is blurred and covered with one
        // overlay fill.
        if (field_22787 != null && field_22787.field_1687 != null) {
            applyBlurIfPossible();
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0x88000000);
            return;
        }

        // Outside a world, draw the parent screen's background behind the overlay
        renderParentBackground(context);
        applyBlurIfPossible();
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0x66000000);
    }

    private void renderParentBackground(class_332 context) {
        // Skipped with no parent or when the parent is this screen, which would draw itself again.
        if (parent == null || parent == this) {
            return;
        }

        // The three method names are tried in order, and the first one that runs ends the search.
        if (invokeParentMethod(context, "renderBackgroundTexture")) {
            return;
        }
        if (invokeParentMethod(context, "renderPanorama")) {
            return;
        }
        if (invokeParentMethod(context, "renderBackground")) {
            return;
        }
    }

    // Tries the known parameter lists of the named background method on the parent screen
    private boolean invokeParentMethod(class_332 context, String name) {
        // The three parameter lists are tried in order, filled from the last render call; a failed
        // invoke falls through to the next, and false means none ran.
        Method method = findDeclaredMethod(parent.getClass(), name, class_332.class);
        if (method != null) {
            try {
                method.invoke(parent, context);
                return true;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        method = findDeclaredMethod(parent.getClass(), name, class_332.class, float.class);
        if (method != null) {
            try {
                method.invoke(parent, context, lastDelta);
                return true;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        method = findDeclaredMethod(parent.getClass(), name, class_332.class, int.class, int.class, float.class);
        if (method != null) {
            try {
                method.invoke(parent, context, lastMouseX, lastMouseY, lastDelta);
                return true;
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return false;
    }

    private Method findDeclaredMethod(Class<?> type, String name, Class<?>... params) {
        Class<?> current = type;
        // Climbs the superclass chain because getDeclaredMethod sees only a class's own methods;
        // setAccessible lets a private or protected match be invoked, and the top of the chain
        // yields null.
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name, params);
                method.setAccessible(true);
                return method;
            } catch (ReflectiveOperationException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private void drawPanels(class_332 context, PlayerState state) {
        context.method_25294(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xFF171B21);
        // Header strip 28 pixels tall across the top of the panel.
        context.method_25294(panelX, panelY, panelX + panelWidth, panelY + 28, 0xFF202733);

        int logoSize = 18;
        int logoX = panelX + 8;
        int logoY = panelY + 5;
        // The matrix is pushed, moved to the logo spot and scaled by 18 / 256 = 0.0703, so the
        // full 256-pixel texture lands as an 18-pixel logo; the pop restores it for the drawing
        // after.
        context.method_51448().method_22903();
        context.method_51448().method_46416(logoX, logoY, 0.0f);
        float logoScale = (float) logoSize / LOGO_TEXTURE_SIZE;
        context.method_51448().method_22905(logoScale, logoScale, 1f);
        context.method_25290(LOGO_TEXTURE, 0, 0, 0.0f, 0.0f, LOGO_TEXTURE_SIZE, LOGO_TEXTURE_SIZE,
                LOGO_TEXTURE_SIZE, LOGO_TEXTURE_SIZE);
        context.method_51448().method_22909();
        context.method_25303(field_22793, "Velvovio", logoX + logoSize + 6, panelY + 9, 0xFFE6E8EC);

        // The left backing starts at the list, leaving the header and status text on the panel
        // colour, while the right backing covers the whole right column.
        context.method_25294(leftX - 2, listY - 2, leftX + leftWidth + 2, contentBottom, 0xFF12161B);
        context.method_25294(rightX - 2, contentTop - 2, rightX + rightWidth + 2, contentBottom, 0xFF12161B);

        // The header names the open playlist, otherwise the current mode.
        String listTitle = showingPlaylistTracks && currentPlaylist != null
                ? "Playlist: " + currentPlaylist.title()
                : showPlaylists
                ? "Playlists"
                : "Tracks";
        context.method_25303(field_22793, listTitle, leftX, listHeaderY, 0xFFC9CFD6);
        if (statusMessage != null && !statusMessage.isBlank()) {
            int statusColor = statusMessage.toLowerCase().contains("error") || statusMessage.toLowerCase().contains("required")
                    ? 0xFFBE7070
                    : 0xFF9AA3AE;
            context.method_25303(field_22793, statusMessage, leftX, statusY, statusColor);
        }

        context.method_25303(field_22793, "Now Playing", rightX + PADDING / 2, nowPlayingY, 0xFFC9CFD6);
        TrackInfo track = state != null ? state.track() : null;
        // A missing or blank title shows "No track"; a title wider than the column scrolls in
        // drawMarqueeText.
        String title = track != null && !track.title().isBlank() ? track.title() : "No track";
        String meta = buildMetaLine(track, state);
        int textX = rightX + PADDING / 2;
        int maxTextWidth = Math.max(0, rightWidth - PADDING);
        drawMarqueeText(context, title, textX, titleY, maxTextWidth, 0xFFE6E8EC);
        context.method_25303(field_22793, meta, textX, artistY, 0xFF9AA3AE);

        int position = state != null ? state.positionSeconds() : 0;
        int duration = state != null ? state.durationSeconds() : 0;
        String positionText = formatTime(position);
        String durationText = formatTime(duration);
        context.method_25303(field_22793, positionText, rightX + PADDING / 2, timeY, 0xFF8B94A0);
        int durationWidth = field_22793.method_1727(durationText);
        // The duration is right-aligned by measuring its width and subtracting it from the
        // column's right edge.
        context.method_25303(field_22793, durationText, rightX + rightWidth - durationWidth - PADDING / 2, timeY, 0xFF8B94A0);

        context.method_25303(field_22793, "Volume", rightX + PADDING / 2, volumeLabelY, 0xFF9AA3AE);
    }

    private void updatePlaybackWidgets(PlayerState state) {
        if (playPauseButton != null) {
            // The label follows the snapshot each frame, so it shows "Pause" only while the player
            // reports playing.
            String label = state != null && state.playing() ? "Pause" : "Play";
            playPauseButton.method_25355(class_2561.method_43470(label));
        }
        if (nextButton != null && state != null) {
            // Next is enabled only while the player's queue has entries.
            nextButton.field_22763 = state.queue() != null && !state.queue().isEmpty();
        }
        // Sliders are not updated while dragged, so the thumb follows the mouse instead of the
        // player; progress is position over duration, so 30 of 120 seconds gives 0.25, and an
        // unknown duration gives 0.
        if (progressSlider != null && state != null && !progressSlider.isDragging()) {
            int duration = state.durationSeconds();
            double value = duration > 0 ? (double) state.positionSeconds() / duration : 0.0;
            progressSlider.setValueSilently(value);
        }
        if (volumeSlider != null && state != null && !volumeSlider.isDragging()) {
            volumeSlider.setValueSilently(state.volume());
        }
    }

    private void performSearch() {
        // A search is ignored while another search or playlist load is running.
        if (backend == null || loading) {
            return;
        }

        String query = searchField != null ? searchField.method_1882().trim() : "";
        if (query.isBlank()) {
            statusMessage = "Enter a search query";
            DebugLog.warn("Search blocked: empty query");
            return;
        }

        // Paging restarts at offset 0 with pages of 50, and the generation bump makes any page
        // still in flight from an older search drop itself; loadingMore is cleared because that
        // stale page will not clear it.
        loading = true;
        loadingMore = false;
        searchQuery = query;
        searchOffset = 0;
        searchLimit = 50;
        searchHasMore = true;
        searchForPlaylists = showPlaylists;
        searchGeneration++;
        DebugLog.info("Search start service=" + currentService + " playlists=" + showPlaylists + " query="
                + DebugLog.preview(query));
        statusMessage = "Searching...";
        refreshLoadingState();

        // A new search leaves any open playlist so its results are visible.
        exitPlaylistView();
        currentPlaylist = null;

        // Mode and service are captured so the callback applies results the way they were asked
        // for, even if the user switches mode meanwhile.
        boolean playlistSearch = showPlaylists;
        ServiceType service = currentService;
        CompletableFuture<SearchResult> future = playlistSearch
                ? backend.searchPlaylists(service, query, searchOffset, searchLimit)
                : backend.searchTracks(service, query, searchOffset, searchLimit);

        future.whenComplete((result, error) -> {
            // The callback can run on another thread, so its work is passed to
            // field_22787.execute, and is skipped when field_22787 is null.
            if (field_22787 == null) {
                return;
            }
            field_22787.execute(() -> {
                loading = false;
                refreshLoadingState();
                if (error != null || result == null) {
                    // A failed search stops paging, so maybeLoadMore does not keep retrying.
                    searchHasMore = false;
                    statusMessage = "Search failed";
                    DebugLog.error("Search failed", error);
                    return;
                }
                int count = playlistSearch ? result.playlists().size() : result.tracks().size();
                String notice = result.notice();
                // A notice from the backend replaces the count message.
                if (notice != null && !notice.isBlank()) {
                    statusMessage = notice;
                } else {
                    if (count == 0) {
                        statusMessage = "No results";
                    } else {
                        statusMessage = (playlistSearch ? "Playlists: " : "Tracks: ") + count;
                    }
                }
                if (playlistSearch) {
                    playlistResults.clear();
                    playlistResults.addAll(result.playlists());
                    // More pages are assumed only when a full page came back, so 50 results with a
                    // limit of 50 keeps paging and 37 ends it.
                    searchHasMore = result.playlists().size() >= searchLimit;
                    if (playlistList != null) {
                        playlistList.setPlaylists(playlistResults);
                        // The replaced results are scrolled back to the top.
                        playlistList.method_25307(0.0);
                    }
                    DebugLog.info("Search playlists applied count=" + playlistResults.size());
                } else {
                    trackResults.clear();
                    trackResults.addAll(result.tracks());
                    searchHasMore = result.tracks().size() >= searchLimit;
                    if (trackList != null) {
                        trackList.setTracks(trackResults);
                        trackList.method_25307(0.0);
                    }
                    DebugLog.info("Search tracks applied count=" + trackResults.size());
                }
                updateListVisibility();
            });
        });
    }

    private void selectTrack(TrackInfo track, Integer index) {
        if (player == null || track == null) {
            return;
        }
        // The index from the list widget refers to whichever list is shown, so the same list is
        // handed to the player.
        List<TrackInfo> source = showingPlaylistTracks ? playlistTracks : trackResults;
        if (source.isEmpty()) {
            return;
        }
        DebugLog.info("Track selected index=" + index + " title=" + DebugLog.preview(track.title())
                + " artist=" + DebugLog.preview(track.artist()) + " service=" + track.service());
        player.playFromList(source, index);
        // The playlist title is passed only when playing from an open playlist and cleared for
        // search results.
        if (showingPlaylistTracks && currentPlaylist != null) {
            player.setPlaylistTitle(currentPlaylist.title());
        } else {
            player.setPlaylistTitle("");
        }
    }

    private void selectPlaylist(PlaylistInfo playlist, Integer index) {
        // Ignored while a search or another playlist load is running.
        if (backend == null || playlist == null || loading) {
            return;
        }
        DebugLog.info("Playlist selected index=" + index + " id=" + DebugLog.preview(playlist.playlistId())
                + " title=" + DebugLog.preview(playlist.title()) + " service=" + playlist.service());
        loading = true;
        statusMessage = "Loading playlist...";
        refreshLoadingState();
        // The playlist is recorded before the load, so the header can name it once its tracks
        // arrive.
        currentPlaylist = playlist;

        ServiceType service = playlist.service();
        // Loads up to the first 200 tracks in one request; maybeLoadMore never pages playlist
        // contents.
        CompletableFuture<PlaylistTracksResult> future = backend.loadPlaylist(service, playlist.playlistId(), 0, 200);
        future.whenComplete((result, error) -> {
            if (field_22787 == null) {
                return;
            }
            field_22787.execute(() -> {
                loading = false;
                refreshLoadingState();
                // On failure the view stays on the playlist list and shows the error text.
                if (error != null || result == null) {
                    statusMessage = "Playlist load failed";
                    DebugLog.error("Playlist load failed", error);
                    return;
                }
                playlistTracks.clear();
                playlistTracks.addAll(result.tracks());
                // Entering the playlist view shows the track list with its contents and enables
                // the back button.
                showingPlaylistTracks = true;
                if (trackList != null) {
                    trackList.setTracks(playlistTracks);
                }
                DebugLog.info("Playlist tracks applied count=" + playlistTracks.size());
                if (playlistTracks.isEmpty()) {
                    statusMessage = "Playlist is empty";
                } else {
                    statusMessage = "";
                }
                updateListVisibility();
                updateModeButtons();
            });
        });
    }

    private void togglePlayback() {
        if (player == null) {
            return;
        }
        PlayerState state = player.snapshot();
        // Pauses or resumes according to the player's own state, not the button label.
        if (state.playing()) {
            DebugLog.info("Toggle playback: pause");
            player.pause();
        } else {
            DebugLog.info("Toggle playback: resume");
            player.resume();
        }
    }

    private void setShowPlaylists(boolean show) {
        // Returns early only when already in the asked mode and outside a playlist, so either
        // toggle also leaves an open playlist.
        if (showPlaylists == show && !showingPlaylistTracks) {
            return;
        }
        DebugLog.info("Toggle view playlists=" + show);
        // The track list is pointed back at the search results before the playlist view is
        // dropped.
        if (showingPlaylistTracks && trackList != null) {
            trackList.setTracks(trackResults);
        }
        showPlaylists = show;
        showingPlaylistTracks = false;
        currentPlaylist = null;
        updateModeButtons();
        updateListVisibility();
    }

    private void exitPlaylistView() {
        // Does nothing outside a playlist, which lets performSearch call it on every search.
        if (!showingPlaylistTracks) {
            return;
        }
        DebugLog.info("Exit playlist view");
        if (trackList != null) {
            trackList.setTracks(trackResults);
        }
        showingPlaylistTracks = false;
        currentPlaylist = null;
        updateModeButtons();
        updateListVisibility();
    }

    private void updateModeButtons() {
        if (tracksButton != null) {
            // The button for the mode already shown is disabled, so only the other mode can be
            // chosen.
            tracksButton.field_22763 = showPlaylists;
        }
        if (playlistsButton != null) {
            playlistsButton.field_22763 = !showPlaylists;
        }
        if (backButton != null) {
            // Back is both active and visible only inside a playlist.
            backButton.field_22763 = showingPlaylistTracks;
            backButton.field_22764 = showingPlaylistTracks;
        }
    }

    private void updateListVisibility() {
        // The track list serves the track mode and the playlist view; the playlist list shows only
        // in playlist mode outside a playlist, and only one of them is a child at a time.
        boolean showTrackList = !showPlaylists || showingPlaylistTracks;
        if (showTrackList) {
            if (playlistListAdded && playlistList != null) {
                this.method_37066(playlistList);
                playlistListAdded = false;
            }
            if (!trackListAdded && trackList != null) {
                this.method_37063(trackList);
                trackListAdded = true;
            }
        } else {
            if (trackListAdded && trackList != null) {
                this.method_37066(trackList);
                trackListAdded = false;
            }
            if (!playlistListAdded && playlistList != null) {
                this.method_37063(playlistList);
                playlistListAdded = true;
            }
        }
    }

    private void refreshLoadingState() {
        if (searchButton != null) {
            // The search button is disabled while a search or playlist load is running.
            searchButton.field_22763 = !loading;
        }
    }

    // Scrolls text that is wider than maxWidth, clipped to the available area
    private void drawMarqueeText(class_332 context, String text, int x, int y, int maxWidth, int color) {
        if (text == null) {
            return;
        }
        int textWidth = field_22793.method_1727(text);
        // Text that fits is drawn once in place.
        if (textWidth <= maxWidth) {
            context.method_25303(field_22793, text, x, y, color);
            return;
        }

        long now = System.currentTimeMillis();
        // The scroll runs one pixel every 30 ms and wraps after textWidth + maxWidth + 20 pixels;
        // a second copy drawn one travel later follows the first after a gap, so a 300-pixel title
        // in 200 pixels repeats every 520 pixels.
        int travel = textWidth + maxWidth + 20;
        int offset = (int) ((now / 30L) % travel);
        int drawX = x - offset;
        // The area set by method_44379 spans the column width and two pixels above and below the
        // text line, and method_44380 is called after the two copies are drawn.
        context.method_44379(x, y - 2, x + maxWidth, y + field_22793.field_1772 + 2);
        context.method_25303(field_22793, text, drawX, y, color);
        context.method_25303(field_22793, text, drawX + travel, y, color);
        context.method_44380();
    }

    private void maybeLoadMore() {
        // Runs every frame, so these guards stop a second request while one is loading or after
        // the results end.
        if (loading || loadingMore || !searchHasMore || searchQuery.isBlank()) {
            return;
        }
        // Playlist contents are loaded once and never paged, and a search is paged only in the
        // mode it was made in.
        if (showingPlaylistTracks || showPlaylists != searchForPlaylists) {
            return;
        }

        if (showPlaylists && playlistList != null) {
            double maxScroll = playlistList.getMaxScrollAmount();
            double currentScroll = playlistList.getScrollAmountValue();
            // Asks for more when the list is within two rows (64 pixels) of its end.
            if (maxScroll - currentScroll <= LIST_ITEM_HEIGHT * 2) {
                loadMoreResults();
            }
        } else if (trackList != null) {
            double maxScroll = trackList.getMaxScrollAmount();
            double currentScroll = trackList.getScrollAmountValue();
            if (maxScroll - currentScroll <= LIST_ITEM_HEIGHT * 2) {
                loadMoreResults();
            }
        }
    }

    private void loadMoreResults() {
        if (backend == null || loading || loadingMore || !searchHasMore || searchQuery.isBlank()) {
            return;
        }
        loadingMore = true;
        // The generation is captured so the callback can tell whether a newer search has replaced
        // this one.
        int generation = searchGeneration;
        // The next page follows the last full one, so offsets go 50, 100 and so on with a limit of
        // 50.
        int nextOffset = searchOffset + searchLimit;
        // Uses the current mode, which maybeLoadMore has checked against searchForPlaylists.
        boolean playlistSearch = showPlaylists;
        ServiceType service = currentService;
        CompletableFuture<SearchResult> future = playlistSearch
                ? backend.searchPlaylists(service, searchQuery, nextOffset, searchLimit)
                : backend.searchTracks(service, searchQuery, nextOffset, searchLimit);

        future.whenComplete((result, error) -> {
            if (field_22787 == null) {
                return;
            }
            field_22787.execute(() -> {
                // A newer search has started since this page was asked for.
                if (generation != searchGeneration) {
                    return;
                }
                // Cleared only for the current search; performSearch already cleared it for a
                // stale page.
                loadingMore = false;
                if (error != null || result == null) {
                    // A failed page ends paging for this search, keeping the rows already shown.
                    searchHasMore = false;
                    DebugLog.error("Search load more failed", error);
                    return;
                }

                int added;
                if (playlistSearch) {
                    added = result.playlists().size();
                    if (added > 0) {
                        playlistResults.addAll(result.playlists());
                        if (playlistList != null) {
                            playlistList.setPlaylists(playlistResults, true);
                        }
                    }
                } else {
                    added = result.tracks().size();
                    if (added > 0) {
                        trackResults.addAll(result.tracks());
                        if (trackList != null) {
                            trackList.setTracks(trackResults, true);
                        }
                    }
                }

                // The offset advances only when rows were added, and paging goes on only after a
                // full page.
                if (added > 0) {
                    searchOffset = nextOffset;
                }
                searchHasMore = added >= searchLimit;
                // The count message is refreshed with the new total unless the status is blank.
                if (!statusMessage.isBlank()) {
                    statusMessage = (playlistSearch ? "Playlists: " : "Tracks: ")
                            + (playlistSearch ? playlistResults.size() : trackResults.size());
                }
            });
        });
    }

    private void persistConfig() {
        if (config == null) {
            return;
        }
        // Stores the current service id and saves the config, including any volume written by the
        // slider.
        config.lastService = currentService.getId();
        VelvovioConfigManager.save();
    }

    private VelvoVioClient.ScreenState buildState() {
        VelvoVioClient.ScreenState state = new VelvoVioClient.ScreenState();
        // Takes the field's text, so a query typed but not yet searched is kept.
        state.query = searchField != null ? searchField.method_1882() : searchQuery;
        state.showPlaylists = showPlaylists;
        state.showingPlaylistTracks = showingPlaylistTracks;
        state.statusMessage = statusMessage == null ? "" : statusMessage;
        state.searchOffset = searchOffset;
        state.searchLimit = searchLimit;
        state.searchHasMore = searchHasMore;
        state.searchForPlaylists = searchForPlaylists;
        state.trackScroll = trackList != null ? trackList.getScrollAmountValue() : 0.0;
        state.playlistScroll = playlistList != null ? playlistList.getScrollAmountValue() : 0.0;
        state.currentPlaylist = currentPlaylist;
        // The lists are copied, so later changes on this screen do not alter the saved state.
        state.trackResults = new ArrayList<>(trackResults);
        state.playlistResults = new ArrayList<>(playlistResults);
        state.playlistTracks = new ArrayList<>(playlistTracks);
        return state;
    }

    // Uses the game renderer's blur when the running version provides one
    private void applyBlurIfPossible() {
        if (field_22787 == null || field_22787.field_1773 == null) {
            return;
        }
        Object renderer = field_22787.field_1773;
        try {
            // Tries a blur method taking a float with 0.5, then one with no arguments; getMethod
            // finds only public methods, and if neither exists no blur is drawn.
            Method method = renderer.getClass().getMethod("renderBlur", float.class);
            method.invoke(renderer, 0.5f);
        } catch (ReflectiveOperationException ignored) {
            try {
                Method method = renderer.getClass().getMethod("renderBlur");
                method.invoke(renderer);
            } catch (ReflectiveOperationException ignoredAgain) {
            }
        }
    }

    private void openExternalLink(String url) {
        // A bad URI or a failure to open is logged instead of thrown, so the button click cannot
        // break the screen.
        try {
            class_156.method_668().method_673(URI.create(url));
        } catch (Exception ex) {
            DebugLog.error("Failed to open link " + url, ex);
        }
    }

    private String buildMetaLine(TrackInfo track, PlayerState state) {
        String artist = track != null ? track.artist() : "";
        String service = track != null && track.service() != null ? track.service().getLabel() : "";
        // Buffering wins over playing, and without a snapshot the status is "Idle".
        String status = state == null
                ? "Idle"
                : state.buffering()
                ? "Buffering"
                : state.playing()
                ? "Playing"
                : "Paused";

        // Blank parts are dropped, so a track with artist and service gives "artist • service •
        // Playing", and no track gives just the status.
        StringBuilder builder = new StringBuilder();
        appendMeta(builder, artist);
        appendMeta(builder, service);
        appendMeta(builder, status);
        return builder.toString();
    }

    private void appendMeta(StringBuilder builder, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        // The separator goes only between values, never before the first.
        if (builder.length() > 0) {
            builder.append(" \u2022 ");
        }
        builder.append(value);
    }

    private String formatTime(int seconds) {
        // Negative input counts as zero; hours appear only when nonzero, so 125 gives "02:05" and
        // 3725 gives "01:02:05".
        int total = Math.max(0, seconds);
        int hours = total / 3600;
        int minutes = (total % 3600) / 60;
        int secs = total % 60;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%02d:%02d", minutes, secs);
    }
}
