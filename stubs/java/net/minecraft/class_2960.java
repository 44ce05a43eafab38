// Stand-in for Minecraft 1.20's Identifier (class_2960): a resource at assets/<namespace>/<path> on the classpath.
package net.minecraft;

public record class_2960(String namespace, String path) {
    public String resourcePath() {
        return "assets/" + namespace + "/" + path;
    }
}
