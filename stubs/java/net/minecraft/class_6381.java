// Stand-in for Minecraft 1.20's NarrationPart (class_6381).
package net.minecraft;

public enum class_6381 {
    field_33788,
    field_33789
}
