// Stand-in for Minecraft 1.20's GameMenuScreen (class_433), the pause menu: Back to Game, Save and Quit to Title.
package net.minecraft;

public class class_433 extends class_437 {
    /**
     * Ignores the flag: both buttons are always added, while Minecraft adds none when it is false.
     */
    public class_433(boolean showMenu) {
        super(class_2561.method_43470("Game Menu"));
    }

    @Override
    protected void method_25426() {
        int x = field_22789 / 2 - 102;
        int y = field_22790 / 4 + 24;
        method_37063(class_4185.method_46430(class_2561.method_43470("Back to Game"), button -> field_22787.method_1507(null))
                .method_46434(x, y, 204, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Save and Quit to Title"), button -> field_22787.leaveWorld())
                .method_46434(x, y + 96, 204, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0x90101010);
        context.drawCentered(field_22793, class_2561.method_43470("Game Menu"), field_22789 / 2, 40, 0xFFFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
