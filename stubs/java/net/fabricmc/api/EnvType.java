package net.fabricmc.api;

/**
 * Stand-in for the loader API's side marker.
 */
public enum EnvType {
    /**
     * Unlike the loader's enum, this one has no SERVER.
     */
    CLIENT
}
