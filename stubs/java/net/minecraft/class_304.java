// Stand-in for Minecraft 1.20's KeyBinding (class_304): a key press with no screen open counts once for each binding of that key.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    private static final List<class_304> BINDINGS = new CopyOnWriteArrayList<>();
    private final String translationKey;
    private final int code;
    private final String category;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
    }

    public static void register(class_304 binding) {
        BINDINGS.add(binding);
    }

    public static void onKeyPressed(int keyCode) {
        for (class_304 binding : BINDINGS) {
            if (binding.code == keyCode) {
                binding.timesPressed++;
            }
        }
    }

    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }
}
