// Stand-in for Minecraft 1.20's TitleScreen (class_442): Singleplayer enters a stand-in world, Quit ends the game.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Title"));
    }

    @Override
    protected void method_25426() {
        int x = field_22789 / 2 - 100;
        int y = field_22790 / 4 + 48;
        method_37063(class_4185.method_46430(class_2561.method_43470("Singleplayer"), button -> field_22787.enterWorld())
                .method_46434(x, y, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Quit Game"), button -> field_22787.method_1592())
                .method_46434(x, y + 48, 200, 20).method_46431());
    }

    /**
     * Minecraft refuses Esc through shouldCloseOnEsc; this stub gets the same result with a close
     * that does nothing.
     */
    @Override
    public void method_25419() {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xFF3A5A78);
        context.drawCentered(field_22793, class_2561.method_43470("MINECRAFT (stand-in)"), field_22789 / 2, 30, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
