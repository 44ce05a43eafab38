// Stand-in for Minecraft 1.20's InputUtil (class_3675): only its key type.
package net.minecraft;

public final class class_3675 {
    private class_3675() {}

    public enum class_307 {
        field_1668,
        field_1671,
        field_1672
    }
}
