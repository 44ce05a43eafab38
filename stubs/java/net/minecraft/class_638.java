// Stand-in for Minecraft 1.20's ClientWorld (class_638): only marks that a world is entered.
package net.minecraft;

public class class_638 {
}
