// Stand-in host (for Minecraft and Fabric loader, not served here): calls the mod's "main" then "client" entrypoints from
// fabric.mod.json, creates the client with the title screen, and drives it: from a window (GameWindow), or without one
// for tests, where input is given in GUI coordinates and a frame is read as the texts it draws.
package standin.game;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_310;
import net.minecraft.class_442;

import standin.launch.Launcher;

public final class Game {
    private static class_310 client;

    private Game() {}

    public static synchronized class_310 start() {
        if (client != null) {
            return client;
        }
        JsonObject entrypoints = Launcher.modJson().getAsJsonObject("entrypoints");
        try {
            for (JsonElement name : entrypoints.getAsJsonArray("main")) {
                ((ModInitializer) instantiate(name.getAsString())).onInitialize();
            }
            for (JsonElement name : entrypoints.getAsJsonArray("client")) {
                ((ClientModInitializer) instantiate(name.getAsString())).onInitializeClient();
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Could not start an entrypoint", ex);
        }
        client = new class_310();
        client.method_1507(new class_442());
        return client;
    }

    private static Object instantiate(String className) throws ReflectiveOperationException {
        return Class.forName(className, true, Game.class.getClassLoader()).getDeclaredConstructor().newInstance();
    }

    public static void openWindow() {
        GameWindow.open(start());
    }

    public static void click(double x, double y) {
        client.mouseClicked(x, y);
        client.mouseReleased(x, y);
    }

    public static void key(int glfwKey) {
        client.keyPressed(glfwKey);
    }

    public static void type(String text) {
        text.chars().forEach(c -> client.charTyped((char) c));
    }

    public static void scroll(double x, double y, double amount) {
        client.mouseScrolled(x, y, amount);
    }

    public static List<String> frame() {
        return client.render(null, 0, 0).texts;
    }

    /**
     * Ticks about 20 times a second until the condition holds; false when it still fails after the timeout.
     */
    public static boolean tickUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            client.tick();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
