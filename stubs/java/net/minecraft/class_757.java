// Stand-in for Minecraft 1.20's GameRenderer (class_757): no blur, nothing rendered.
package net.minecraft;

public class class_757 {
}
