// Stand-in for Minecraft 1.20's Screen (class_437): children drawn in the order they were added, the mouse and keys
// passed to them, Esc closing the screen.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public abstract class class_437 implements class_364, class_4068 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_364 & class_4068> T method_37063(T child) {
        children.add(child);
        return child;
    }

    protected void method_37066(class_364 child) {
        children.remove(child);
        if (focused == child) {
            focused = null;
        }
    }

    protected void method_37067() {
        children.clear();
        focused = null;
    }

    public List<class_364> children() {
        return children;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_364 child : new ArrayList<>(children)) {
            ((class_4068) child).method_25394(context, mouseX, mouseY, delta);
        }
    }

    private void setFocused(class_364 element) {
        if (focused != null && focused != element) {
            focused.method_25365(false);
        }
        focused = element;
        if (element != null) {
            element.method_25365(true);
        }
    }

    private Optional<class_364> hovered(double mouseX, double mouseY) {
        return new ArrayList<>(children).stream().filter(child -> child.method_25405(mouseX, mouseY)).findFirst();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                setFocused(child);
                dragging = button == 0;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return focused != null && dragging && focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    // The release goes to the element being dragged, wherever the mouse is.
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        boolean wasDragging = dragging;
        dragging = false;
        return focused != null && wasDragging && focused.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        return hovered(mouseX, mouseY).filter(child -> child.method_25401(mouseX, mouseY, amount)).isPresent();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Esc always closes, with no shouldCloseOnEsc check, and Tab or arrow keys never move
        // focus as they do in Minecraft.
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }
}
