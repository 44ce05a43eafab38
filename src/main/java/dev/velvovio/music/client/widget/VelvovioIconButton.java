/*
 * Draws a 256x256 texture shrunk or stretched to the button's bounds, and runs the supplied action
 * when pressed. Drawing pushes a matrix, moves to the widget's corner, scales, draws at the origin
 * and then pops. This undoes the transform before anything else is drawn.
 */
package dev.velvovio.music.client.widget;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4264;
import net.minecraft.class_6382;
import net.minecraft.class_7919;

/**
 * Image button that draws a 256x256 texture scaled to its size, with an "Open Velvovio" tooltip.
 */
@Environment(EnvType.CLIENT)
public class VelvovioIconButton extends class_4264 {

    private static final int TEXTURE_SIZE = 256;

    private final class_2960 texture;
    private final Runnable action;

    public VelvovioIconButton(int x, int y, int width, int height, class_2960 texture, Runnable action) {
        super(x, y, width, height, class_2561.method_43470("Velvovio"));
        this.texture = texture;
        this.action = action;
        this.method_47400(class_7919.method_47407(class_2561.method_43470("Open Velvovio")));
    }

    @Override
    public void method_25306() {
        this.action.run();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(this.method_46426(), this.method_46427(), 0f);
        // For a 22-pixel button, 22/256 ≈ 0.086, so all 256 texels cover exactly 22 pixels. The
        // float cast keeps integer division from truncating the ratio to 0.
        float scaleX = this.field_22758 / (float) TEXTURE_SIZE;
        float scaleY = this.field_22759 / (float) TEXTURE_SIZE;
        context.method_51448().method_22905(scaleX, scaleY, 1f);
        // The texture is drawn at 0,0 because the translation above already moved the origin to
        // the button's corner.
        context.method_25290(this.texture, 0, 0, 0, 0, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE);
        context.method_51448().method_22909();
    }

    @Override
    protected void method_47399(class_6382 builder) {
        this.method_37021(builder);
    }
}
