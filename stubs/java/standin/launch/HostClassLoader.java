// Stand-in host (for Fabric loader, not served here): loads the game's and the mod's classes itself, each class's bytes
// passed through the mixin transformer; everything else (the JDK, libraries, this launcher) comes from the parent.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class HostClassLoader extends ClassLoader {
    private static final String[] OWN = {"net.minecraft.", "net.fabricmc.", "dev.velvovio.", "standin.game."};
    private final IMixinTransformer transformer;

    static {
        registerAsParallelCapable();
    }

    HostClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("velvovio-host", parent);
        this.transformer = transformer;
    }

    static byte[] readClass(String name) throws IOException {
        try (InputStream in = HostClassLoader.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static boolean own(String name) {
        for (String prefix : OWN) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!own(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes;
                try {
                    bytes = readClass(name);
                } catch (IOException ex) {
                    throw new ClassNotFoundException(name, ex);
                }
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                bytes = transformer.transformClassBytes(name, name, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }
}
