// Stand-in for Minecraft 1.20's EntryListWidget (class_350): rows of itemHeight at the left position and size that are set,
// scrolled by the wheel up to the maximum, a click reaching the entry under the mouse, entries drawn inside the list's area.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_350<E extends class_350.class_351<E>> implements class_364, class_4068 {
    protected final class_310 field_22740;
    protected final int itemHeight;
    public int field_22742;
    protected int height;
    protected int top;
    protected int bottom;
    protected int left;
    private final List<E> entries = new ArrayList<>();
    private double scrollAmount;
    private boolean renderBackground = true;
    private class_364 focused;

    public class_350(class_310 client, int width, int height, int top, int bottom, int itemHeight) {
        this.field_22740 = client;
        this.itemHeight = itemHeight;
        method_25323(width, height, top, bottom);
    }

    public void method_25323(int width, int height, int top, int bottom) {
        this.field_22742 = width;
        this.height = height;
        this.top = top;
        this.bottom = bottom;
    }

    public void method_25333(int left) {
        this.left = left;
    }

    public void method_31322(boolean renderBackground) {
        this.renderBackground = renderBackground;
    }

    /**
     * Ignores the flag: this stub never draws the top and bottom shadows Minecraft draws unless
     * they are turned off.
     */
    public void method_31323(boolean renderHorizontalShadows) {
    }

    protected void method_25339() {
        entries.clear();
    }

    protected int method_25321(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public double method_25341() {
        return scrollAmount;
    }

    public void method_25307(double amount) {
        scrollAmount = class_3532.method_15350(amount, 0.0, method_25331());
    }

    public int method_25331() {
        return Math.max(0, entries.size() * itemHeight - (bottom - top - 4));
    }

    public int method_25322() {
        return 220;
    }

    public int method_25342() {
        return left + field_22742 / 2 - method_25322() / 2 + 2;
    }

    public int method_31383() {
        return method_25342() + method_25322();
    }

    protected int method_25329() {
        return field_22742 / 2 + 124;
    }

    public E method_25336() {
        return null;
    }

    public class_364 method_25399() {
        return focused;
    }

    public abstract void method_37020(class_6382 builder);

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return mouseY >= top && mouseY <= bottom && mouseX >= left && mouseX <= left + field_22742;
    }

    private E entryAt(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseY - top) + (int) scrollAmount - 4;
        int index = offset / itemHeight;
        boolean inRow = mouseX >= method_25342() && mouseX <= method_31383();
        return inRow && offset >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!method_25405(mouseX, mouseY)) {
            return false;
        }
        E entry = entryAt(mouseX, mouseY);
        if (entry != null && entry.method_25402(mouseX, mouseY, button)) {
            focused = entry;
        }
        // Consumes every click inside the list, even off any entry, and the scrollbar cannot be
        // dragged here, unlike in Minecraft.
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        method_25307(scrollAmount - amount * itemHeight / 2.0);
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (renderBackground) {
            // A flat fill stands in for the dirt texture Minecraft draws here.
            context.method_25294(left, top, left + field_22742, bottom, 0xFF202020);
        }
        context.method_44379(left, top, left + field_22742, bottom);
        int rowLeft = method_25342();
        for (int i = 0; i < entries.size(); i++) {
            int y = top + 4 - (int) scrollAmount + i * itemHeight;
            if (y + itemHeight < top || y > bottom) {
                continue;
            }
            boolean hovered = method_25405(mouseX, mouseY) && entryAt(mouseX, mouseY) == entries.get(i);
            // Marks the row under the mouse; Minecraft instead outlines the selected entry, and
            // this stub keeps no selection.
            if (hovered) {
                context.method_25294(rowLeft - 2, y - 2, rowLeft + method_25322() - 2, y + itemHeight - 2, 0xFF2C3440);
            }
            entries.get(i).method_25343(context, i, y, rowLeft, method_25322(), itemHeight - 4, mouseX, mouseY, hovered, delta);
        }
        int max = method_25331();
        if (max > 0) {
            int barX = method_25329();
            int span = bottom - top;
            int barHeight = Math.max(32, span * span / (span + max));
            int barY = top + (int) (scrollAmount * (span - barHeight) / max);
            context.method_25294(barX, top, barX + 6, bottom, 0xFF000000);
            context.method_25294(barX, barY, barX + 6, barY + barHeight, 0xFF808080);
        }
        context.method_44380();
    }

    public abstract static class class_351<E extends class_351<E>> implements class_364 {
        public abstract void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                                          int mouseX, int mouseY, boolean hovered, float delta);
    }
}
