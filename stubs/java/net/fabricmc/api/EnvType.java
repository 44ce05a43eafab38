// Stand-in for Fabric loader's API (not served here).
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
