/*
 * Scrollable list of playlists built on class_350. setPlaylists replaces the backing list, logs
 * each item through DebugLog, and rebuilds one entry per non-null playlist, where each entry keeps
 * its position in that list. When an entry is clicked with button 0, that playlist and its
 * position go to onSelect. Each entry draws a title and author trimmed to fit, plus a
 * right-aligned track count when it is positive.
 */
package dev.velvovio.music.client.screen.widget;

import dev.velvovio.music.client.model.PlaylistInfo;
import dev.velvovio.music.client.util.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_350;
import net.minecraft.class_364;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class PlaylistListWidget extends class_350<PlaylistListWidget.PlaylistEntry> {
    /**
     * Backing copy of the last list given, nulls included. Entries are created only for non-null
     * items, so the entry count can be lower than this list's size.
     */
    private final List<PlaylistInfo> playlists = new ArrayList<>();
    /**
     * May be null. In that case clicks are left unconsumed.
     */
    private final BiConsumer<PlaylistInfo, Integer> onSelect;

    public PlaylistListWidget(class_310 client, int width, int height, int top, int itemHeight,
                              BiConsumer<PlaylistInfo, Integer> onSelect) {
        // Gets top and top + height as the vertical bounds, so the list covers exactly height
        // pixels starting at top.
        super(client, width, height, top, top + height, itemHeight);
        this.onSelect = onSelect;
    }

    public void setPlaylists(List<PlaylistInfo> items) {
        setPlaylists(items, false);
    }

    public void setPlaylists(List<PlaylistInfo> items, boolean keepScroll) {
        // Scroll is read before anything is cleared. With keepScroll true that earlier amount is
        // restored, and with false the list returns to 0.0.
        double scroll = this.method_25341();
        playlists.clear();
        method_25339();
        // A null list leaves the widget empty.
        if (items != null) {
            playlists.addAll(items);
        }
        DebugLog.info("Playlist list updated count=" + playlists.size());
        for (int i = 0; i < playlists.size(); i++) {
            PlaylistInfo playlist = playlists.get(i);
            if (playlist == null) {
                continue;
            }
            DebugLog.info("Playlist list item[" + i + "] id=" + DebugLog.preview(playlist.playlistId())
                    + " title=" + DebugLog.preview(playlist.title())
                    + " author=" + DebugLog.preview(playlist.author())
                    + " tracks=" + playlist.trackCount()
                    + " service=" + playlist.service());
        }
        // A null item gets no entry. Each entry's index is its position in playlists, and that
        // position is what onSelect receives.
        for (int i = 0; i < playlists.size(); i++) {
            // Indices stay tied to positions in the list. For [A, null, B], B's entry carries
            // index 2, not 1.
            if (playlists.get(i) != null) {
                method_25321(new PlaylistEntry(playlists.get(i), i));
            }
        }
        this.method_25307(keepScroll ? scroll : 0.0);
    }

    public List<PlaylistInfo> getPlaylists() {
        // Returns an unmodifiable copy, so callers cannot change the backing list.
        return List.copyOf(playlists);
    }

    public double getScrollAmountValue() {
        return this.method_25341();
    }

    public double getMaxScrollAmount() {
        return super.method_25331();
    }

    @Override
    protected int method_25329() {
        return this.method_31383() - 6;
    }

    @Override
    public int method_25322() {
        // Row width is 12 px narrower than field_22742, e.g. 200 becomes 188.
        return this.field_22742 - 12;
    }

    @Override
    public void method_37020(class_6382 builder) {
        // Supplies the fixed text "Playlists" to the builder under field_33788.
        builder.method_37034(class_6381.field_33788, class_2561.method_43470("Playlists"));
    }

    /**
     * Null gives an empty string, and a negative maxWidth counts as 0. Text that fits comes back
     * unchanged. Otherwise the text is cut to the width left after "..." and "..." is appended: if
     * "..." measures 9 and maxWidth is 50, the cut is to 41. When even "..." will not fit, the
     * text is cut to maxWidth with no ellipsis.
     */
    private String trimWithEllipsis(String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        int safeWidth = Math.max(0, maxWidth);
        if (this.field_22740.field_1772.method_1727(text) <= safeWidth) {
            return text;
        }
        int ellipsisWidth = this.field_22740.field_1772.method_1727("...");
        int available = Math.max(0, safeWidth - ellipsisWidth);
        if (available <= 0) {
            return this.field_22740.field_1772.method_27523(text, safeWidth);
        }
        return this.field_22740.field_1772.method_27523(text, available) + "...";
    }

    @Nullable
    @Override
    public class_364 method_25399() {
        return super.method_25336();
    }

    @Environment(EnvType.CLIENT)
    public class PlaylistEntry extends class_350.class_351<PlaylistEntry> {
        private final PlaylistInfo playlist;
        /**
         * Position in playlists set in setPlaylists. This is separate from the render-time index
         * parameter, which is ignored.
         */
        private final int index;

        public PlaylistEntry(PlaylistInfo playlist, int index) {
            this.playlist = playlist;
            this.index = index;
        }

        @Override
        public void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                           int mouseX, int mouseY, boolean hovered, float delta) {
            int titleColor = 0xFFFFFFFF;
            int metaColor = 0xFFAAAAAA;
            String title = playlist.title();
            String author = playlist.author();
            // Blank or null metadata falls back to placeholder text, so a row is never drawn
            // without labels.
            if (title == null || title.isBlank()) {
                title = "Unknown playlist";
            }
            if (author == null || author.isBlank()) {
                author = "Unknown author";
            }

            // Zero or negative counts show nothing, and the empty string measures as zero width.
            String count = playlist.trackCount() > 0 ? playlist.trackCount() + " tracks" : "";
            int countWidth = PlaylistListWidget.this.field_22740.field_1772.method_1727(count);
            int countPad = 6;
            // Title and author share this limit. For example, entryWidth 188 with countWidth 40
            // gives 133 px.
            int maxWidth = entryWidth - countWidth - 15;
            String titleText = trimWithEllipsis(title, maxWidth);
            String authorText = trimWithEllipsis(author, maxWidth);

            context.method_25303(PlaylistListWidget.this.field_22740.field_1772, titleText,
                    x, y + 2, titleColor);
            context.method_25303(PlaylistListWidget.this.field_22740.field_1772, authorText,
                    x, y + 14, metaColor);
            // The count is right-aligned 6 px from the row's edge, on the title's baseline, y + 2.
            context.method_25303(PlaylistListWidget.this.field_22740.field_1772, count,
                    x + entryWidth - countWidth - countPad, y + 2, metaColor);
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            // Only button 0, GLFW's primary button, selects. Returning true marks the click as
            // handled, while other buttons fall through with false.
            if (button == 0 && onSelect != null) {
                onSelect.accept(playlist, index);
                return true;
            }
            return false;
        }
    }
}
