/*
 * Scrollable list of tracks built on class_350. setTracks replaces the backing list, logs each
 * item with placeholders filled in, and rebuilds one entry per non-null track, where each entry
 * keeps its position in that list. When an entry is clicked with button 0, the track and that
 * position go to onSelect. Each entry draws a title and artist trimmed to fit, plus a
 * right-aligned duration string taken from durationText.
 */
package dev.velvovio.music.client.screen.widget;

import dev.velvovio.music.client.model.TrackInfo;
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
public class TrackListWidget extends class_350<TrackListWidget.TrackEntry> {
    /**
     * Holds the last list given, nulls included. Null items get no entry, so entries can be fewer
     * than elements.
     */
    private final List<TrackInfo> tracks = new ArrayList<>();
    /**
     * May be null. Clicks then return false and are not consumed.
     */
    private final BiConsumer<TrackInfo, Integer> onSelect;

    public TrackListWidget(class_310 client, int width, int height, int top, int itemHeight,
                           BiConsumer<TrackInfo, Integer> onSelect) {
        // Vertical bounds run from top to top + height, so the list spans height pixels.
        super(client, width, height, top, top + height, itemHeight);
        this.onSelect = onSelect;
    }

    public void setTracks(List<TrackInfo> items) {
        setTracks(items, false);
    }

    public void setTracks(List<TrackInfo> items, boolean keepScroll) {
        // Scroll is captured before anything is cleared. keepScroll true puts it back, and false
        // resets it to 0.0.
        double scroll = this.method_25341();
        tracks.clear();
        method_25339();
        // A null argument leaves the list empty instead of failing.
        if (items != null) {
            tracks.addAll(items);
        }
        DebugLog.info("Track list updated count=" + tracks.size());
        for (int i = 0; i < tracks.size(); i++) {
            TrackInfo track = tracks.get(i);
            if (track == null) {
                continue;
            }
            String title = track.title();
            String artist = track.artist();
            // The log shows the same placeholders used for drawing. The trackId is logged as is,
            // without the preview applied to title and artist.
            if (title == null || title.isBlank()) {
                title = "Unknown title";
            }
            if (artist == null || artist.isBlank()) {
                artist = "Unknown artist";
            }
            DebugLog.info("Track list item[" + i + "] id=" + track.trackId()
                    + " title=" + DebugLog.preview(title)
                    + " artist=" + DebugLog.preview(artist)
                    + " duration=" + track.duration()
                    + " service=" + track.service());
        }
        // A null item gets no entry. Each entry's index is its position in tracks, and that
        // position is what onSelect receives.
        for (int i = 0; i < tracks.size(); i++) {
            // An entry's index is its position in tracks. For [A, null, B], B carries index 2.
            if (tracks.get(i) != null) {
                method_25321(new TrackEntry(tracks.get(i), i));
            }
        }
        this.method_25307(keepScroll ? scroll : 0.0);
    }

    public List<TrackInfo> getTracks() {
        // An unmodifiable copy, so the backing list cannot be changed through it.
        return List.copyOf(tracks);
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
        // Rows are 12 px narrower than field_22742, e.g. 220 becomes 208.
        return this.field_22742 - 12;
    }

    @Override
    public void method_37020(class_6382 builder) {
        // Passes the fixed text "Tracks" to the builder under field_33788.
        builder.method_37034(class_6381.field_33788, class_2561.method_43470("Tracks"));
    }

    /**
     * Null gives an empty string, and a negative width counts as 0. Fitting text is returned
     * unchanged. Otherwise the text is cut to the width left after "..." and "..." is added, e.g.
     * width 60 with "..." measuring 9 gives a 51 px cut. If "..." alone does not fit, the text is
     * cut to the full width with no ellipsis.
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
    public class TrackEntry extends class_350.class_351<TrackEntry> {
        private final TrackInfo track;
        /**
         * Position in the tracks list, not the render-time index parameter, which goes unused.
         */
        private final int index;

        public TrackEntry(TrackInfo track, int index) {
            this.track = track;
            this.index = index;
        }

        @Override
        public void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                           int mouseX, int mouseY, boolean hovered, float delta) {
            int titleColor = 0xFFFFFFFF;
            int metaColor = 0xFFAAAAAA;
            String title = track.title();
            String artist = track.artist();
            // Null or blank fields become placeholders, matching what setTracks logs.
            if (title == null || title.isBlank()) {
                title = "Unknown title";
            }
            if (artist == null || artist.isBlank()) {
                artist = "Unknown artist";
            }

            String duration = track.durationText();
            int durationWidth = TrackListWidget.this.field_22740.field_1772.method_1727(duration);
            int durationPad = 25;
            // Title and artist share this width: 15 px of margin plus 25 px of padding are
            // reserved beside the duration. For example, entryWidth 208 with durationWidth 24
            // leaves 144 px.
            int maxWidth = entryWidth - durationWidth - 15 - durationPad;
            String titleText = trimWithEllipsis(title, maxWidth);
            String artistText = trimWithEllipsis(artist, maxWidth);

            context.method_25303(TrackListWidget.this.field_22740.field_1772, titleText,
                    x, y + 2, titleColor);
            context.method_25303(TrackListWidget.this.field_22740.field_1772, artistText,
                    x, y + 14, metaColor);
            // The duration sits 25 px in from the row's right edge, on the title line, y + 2.
            context.method_25303(TrackListWidget.this.field_22740.field_1772, duration,
                    x + entryWidth - durationWidth - durationPad, y + 2, metaColor);
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            // Only button 0, GLFW's primary button, triggers selection and returns true. Any other
            // button returns false.
            if (button == 0 && onSelect != null) {
                onSelect.accept(track, index);
                return true;
            }
            return false;
        }
    }
}
