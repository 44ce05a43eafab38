/*
 * Lists the music services a track can come from, each with a short id kept in saved config and a
 * display label; YOUTUBE is the only one and also the fallback.
 */
package dev.velvovio.music.client.model;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum ServiceType {
    YOUTUBE("yt", "YouTube");

    private final String id;
    private final String label;

    ServiceType(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /**
     * An unknown or null id gives YOUTUBE.
     */
    public static ServiceType fromId(String id) {
        for (ServiceType type : values()) {
            // The argument may be null; calling equals on the constant's own id keeps a null
            // argument from throwing.
            if (type.id.equals(id)) {
                return type;
            }
        }
        return YOUTUBE;
    }
}
