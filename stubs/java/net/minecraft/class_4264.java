// Stand-in for Minecraft 1.20's PressableWidget (class_4264): a click, Enter or Space presses it.
package net.minecraft;

public abstract class class_4264 extends class_339 {
    protected class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public abstract void method_25306();

    @Override
    public void method_25348(double mouseX, double mouseY) {
        method_25306();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Same keys as Minecraft (Enter, Space, keypad Enter), but no press sound is played.
        if (field_22763 && field_22764 && (keyCode == 257 || keyCode == 32 || keyCode == 335)) {
            method_25306();
            return true;
        }
        return false;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        boolean hovered = method_25405(mouseX, mouseY);
        drawFrame(context, !field_22763 ? 0xFF2B2B2B : hovered ? 0xFF7F8FA6 : 0xFF5A5F66);
        context.drawCentered(class_310.method_1551().field_1772, method_25369(), method_46426() + field_22758 / 2,
                method_46427() + (field_22759 - 8) / 2, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
