// Stand-in for Minecraft 1.20's ClickableWidget (class_339): position, size, message, active and visible flags, and the left
// button's click, drag and release, and the tooltip under the mouse.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068 {
    private int x;
    private int y;
    public int field_22758;
    public int field_22759;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private class_2561 message;
    private class_7919 tooltip;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22764) {
            method_48579(context, mouseX, mouseY, delta);
            // Draws the tooltip at once, within this widget's own pass and only under the mouse;
            // Minecraft hands it to the screen, which draws it after every widget.
            if (tooltip != null && method_25405(mouseX, mouseY)) {
                class_327 renderer = class_310.method_1551().field_1772;
                String text = tooltip.text().getString();
                int tipX = Math.min(mouseX + 12, class_310.GUI_WIDTH - renderer.method_1727(text) - 4);
                int tipY = mouseY + 12;
                context.method_25294(tipX - 3, tipY - 3, tipX + renderer.method_1727(text) + 3, tipY + renderer.field_1772 + 2, 0xF0100010);
                context.method_25303(renderer, text, tipX, tipY, 0xFFFFFFFF);
            }
        }
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    protected abstract void method_47399(class_6382 builder);

    protected void method_37021(class_6382 builder) {
        // Puts only the message, without the usage hint Minecraft adds while the widget is active.
        builder.method_37034(class_6381.field_33788, message);
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Plays no click sound here, unlike Minecraft, which plays the button press sound before
        // the click.
        if (button == 0 && method_25405(mouseX, mouseY)) {
            method_25348(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button == 0 && field_22763 && field_22764) {
            method_25349(mouseX, mouseY, deltaX, deltaY);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0) {
            method_25357(mouseX, mouseY);
            return true;
        }
        return false;
    }

    public void method_25348(double mouseX, double mouseY) {
    }

    protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
    }

    public void method_25357(double mouseX, double mouseY) {
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }

    protected void drawFrame(class_332 context, int fill) {
        context.method_25294(x, y, x + field_22758, y + field_22759, 0xFF000000);
        context.method_25294(x + 1, y + 1, x + field_22758 - 1, y + field_22759 - 1, fill);
    }
}
