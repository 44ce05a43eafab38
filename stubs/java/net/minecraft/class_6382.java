// Stand-in for Minecraft 1.20's NarrationMessageBuilder (class_6382); the host has no narrator and keeps what is put.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public class class_6382 {
    public final Map<class_6381, class_2561> parts = new EnumMap<>(class_6381.class);

    public void method_37034(class_6381 part, class_2561 text) {
        parts.put(part, text);
    }
}
