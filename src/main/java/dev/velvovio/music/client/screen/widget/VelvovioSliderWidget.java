/*
 * Abstract slider that passes its value to onApplyValue after every click, drag step and release,
 * while setValueSilently can change the value without calling it. It also exposes whether a drag
 * is in progress between click and release. Subclasses only implement onApplyValue.
 */
package dev.velvovio.music.client.screen.widget;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_3532;
import net.minecraft.class_357;

@Environment(EnvType.CLIENT)
public abstract class VelvovioSliderWidget extends class_357 {
    private boolean dragging;
    /**
     * True only while setValueSilently runs. method_25344 checks it to skip the apply.
     */
    private boolean suppressApply;

    protected VelvovioSliderWidget(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message, value);
    }

    /**
     * Clamps to the range 0 to 1 (e.g. 1.4 becomes 1.0), stores the value and calls method_25346
     * with applying suppressed. The flag is reset afterwards, so later user input applies as
     * usual.
     */
    public void setValueSilently(double value) {
        suppressApply = true;
        this.field_22753 = class_3532.method_15350(value, 0.0, 1.0);
        method_25346();
        suppressApply = false;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        // Set before super runs, so isDragging is already true once the click's value is applied.
        dragging = true;
        super.method_25348(mouseX, mouseY);
        method_25344();
    }

    @Override
    protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
        super.method_25349(mouseX, mouseY, deltaX, deltaY);
        // Applies after each drag step, so onApplyValue can receive many calls during one drag.
        method_25344();
    }

    @Override
    public void method_25357(double mouseX, double mouseY) {
        // Cleared on release. The final value is then applied once more, which may repeat the last
        // value from the drag.
        dragging = false;
        super.method_25357(mouseX, mouseY);
        method_25344();
    }

    public boolean isDragging() {
        return dragging;
    }

    @Override
    protected void method_25344() {
        // Skips the callback only during setValueSilently. Every other path passes the current
        // field_22753 to onApplyValue.
        if (suppressApply) {
            return;
        }
        onApplyValue(this.field_22753);
    }

    protected abstract void onApplyValue(double value);
}
