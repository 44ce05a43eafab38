// Stand-in host (for Fabric loader, not served here): like the loader, it reads fabric.mod.json from the classpath, applies
// the mixins of the mixin configs it names with the real mixin library, then starts the game (standin.game.Game) through
// a class loader that passes the game's and the mod's classes through the mixin transformer.
// Start: Launcher (the README's client command)
package standin.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    private static HostClassLoader loader;

    private Launcher() {}

    public static JsonObject modJson() {
        try (Reader reader = new InputStreamReader(Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception ex) {
            throw new IllegalStateException("fabric.mod.json not found on the classpath", ex);
        }
    }

    /**
     * Sets up the mixin library once and returns the class loader that the game runs in.
     */
    public static synchronized ClassLoader loader() {
        if (loader != null) {
            return loader;
        }
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (JsonElement config : modJson().getAsJsonArray("mixins")) {
            Mixins.addConfiguration(config.getAsString());
        }
        try {
            // Mixins are only selected and applied once the environment has reached the DEFAULT phase.
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Could not start the mixin environment", ex);
        }
        loader = new HostClassLoader(Launcher.class.getClassLoader(), HostMixinService.transformerFactory.createTransformer());
        return loader;
    }

    public static void main(String[] args) throws Exception {
        Class.forName("standin.game.Game", true, loader()).getMethod("openWindow").invoke(null);
    }
}
