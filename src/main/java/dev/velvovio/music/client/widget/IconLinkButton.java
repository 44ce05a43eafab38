/*
 * Draws one texture over its own square bounds and runs the supplied action when pressed. The
 * tooltip text also serves as the widget's message, and it is attached as a hover tooltip only
 * when one is given.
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
 * Small icon-only button that runs an action when pressed, with an optional tooltip.
 */
@Environment(EnvType.CLIENT)
public class IconLinkButton extends class_4264 {

    private final class_2960 texture;
    private final Runnable action;

    public IconLinkButton(int x, int y, int size, class_2960 texture, class_2561 tooltip, Runnable action) {
        // A null tooltip falls back to the literal message "Icon", so the widget still has text
        // for narration when no hover tooltip is set.
        super(x, y, size, size, tooltip != null ? tooltip : class_2561.method_43470("Icon"));
        this.texture = texture;
        this.action = action;
        if (tooltip != null) {
            this.method_47400(class_7919.method_47407(tooltip));
        }
    }

    @Override
    public void method_25306() {
        this.action.run();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // The drawn region and the texture size both equal the widget's width and height, so the
        // texture maps one-to-one with no scaling. For example, a 16x16 button draws a 16x16
        // texture.
        context.method_25290(this.texture, this.method_46426(), this.method_46427(), 0, 0, this.field_22758, this.field_22759, this.field_22758, this.field_22759);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        this.method_37021(builder);
    }
}
