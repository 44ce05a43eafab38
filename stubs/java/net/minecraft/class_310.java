// Stand-in for Minecraft 1.20's MinecraftClient (class_310): the current screen, a stand-in world, tasks run on the client
// tick before the END_CLIENT_TICK callbacks, and input passed to the screen in GUI coordinates (or, with no screen open,
// keys to the key bindings and Esc to the pause menu). It renders no world; the host's window draws its frames.
package net.minecraft;

import java.awt.Graphics2D;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 implements Executor {
    public static final int GUI_WIDTH = 640;
    public static final int GUI_HEIGHT = 360;
    private static class_310 instance;
    public final class_327 field_1772 = new class_327();
    public final class_757 field_1773 = new class_757();
    public class_437 field_1755;
    public class_638 field_1687;
    public volatile boolean running = true;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void method_1507(class_437 screen) {
        if (screen == null && field_1687 == null) {
            screen = new class_442();
        }
        field_1755 = screen;
        if (screen != null) {
            // The screen is always sized to the fixed 640 by 360 GUI here, whereas the game passes
            // the window's current scaled width and height.
            screen.method_25423(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    @Override
    public void execute(Runnable task) {
        // Every task waits for the next tick() here, even one submitted on the client thread,
        // which the game would run at once.
        tasks.add(task);
    }

    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        for (ClientTickEvents.EndTick callback : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            callback.onEndTick(this);
        }
    }

    public void enterWorld() {
        field_1687 = new class_638();
        method_1507(null);
    }

    public void leaveWorld() {
        field_1687 = null;
        method_1507(new class_442());
    }

    public void method_1592() {
        running = false;
    }

    public class_332 render(Graphics2D graphics, int mouseX, int mouseY) {
        class_332 context = new class_332(graphics);
        if (field_1687 != null) {
            context.method_25294(0, 0, GUI_WIDTH, GUI_HEIGHT, 0xFF4E7A3A);
            context.method_25303(field_1772, "In a world: Esc for the menu", 4, 4, 0xFFFFFFFF);
        }
        if (field_1755 != null) {
            field_1755.method_25394(context, mouseX, mouseY, 0f);
        }
        return context;
    }

    public void keyPressed(int keyCode) {
        if (field_1755 != null) {
            field_1755.method_25404(keyCode, 0, 0);
        } else if (keyCode == 256) {
            method_1507(new class_433(true));
        } else {
            class_304.onKeyPressed(keyCode);
        }
    }

    public void charTyped(char chr) {
        if (field_1755 != null) {
            field_1755.method_25400(chr, 0);
        }
    }

    public void mouseClicked(double x, double y) {
        if (field_1755 != null) {
            field_1755.method_25402(x, y, 0);
        }
    }

    public void mouseDragged(double x, double y, double deltaX, double deltaY) {
        if (field_1755 != null) {
            field_1755.method_25403(x, y, 0, deltaX, deltaY);
        }
    }

    public void mouseReleased(double x, double y) {
        if (field_1755 != null) {
            field_1755.method_25406(x, y, 0);
        }
    }

    public void mouseScrolled(double x, double y, double amount) {
        if (field_1755 != null) {
            field_1755.method_25401(x, y, amount);
        }
    }
}
