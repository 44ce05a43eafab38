// Stand-in for Minecraft 1.20's Util (class_156): opening a link hands it to the desktop with xdg-open, as the game does on Linux.
package net.minecraft;

import java.io.IOException;
import java.net.URI;

public final class class_156 {
    private class_156() {}

    public static class_158 method_668() {
        return class_158.field_1133;
    }

    public enum class_158 {
        field_1133;

        public void method_673(URI uri) {
            try {
                new ProcessBuilder("xdg-open", uri.toString()).inheritIO().start();
            } catch (IOException ex) {
                System.err.println("Couldn't open link " + uri + ": " + ex);
            }
        }
    }
}
