/*
 * After the target screen's init completes, this adds a 28-pixel logo button in its top-right
 * corner. Pressing it opens the Velvovio screen on the current client instance. The size is larger
 * than the 22 pixels used in the other menu.
 */
package dev.velvovio.music.mixin.client;

import dev.velvovio.music.VelvoVioClient;
import dev.velvovio.music.client.widget.VelvovioIconButton;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_442.class)
public abstract class TitleScreenMixin extends class_437 {

    private static final class_2960 LOGO_TEXTURE = new class_2960("velvovio", "textures/gui/velvovio_logo.png");

    protected TitleScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void velvovio$addLogoButton(CallbackInfo ci) {
        int size = 28;
        int margin = 8;
        // With a screen width of 427, x = 427 - 28 - 8 = 391. The right-hand gap is 8 pixels, the
        // same as the top gap set by y.
        int x = this.field_22789 - size - margin;
        int y = margin;

        this.method_37063(new VelvovioIconButton(x, y, size, size, LOGO_TEXTURE, () -> {
            VelvoVioClient.openVelvovioScreen(class_310.method_1551());
        }));
    }
}
