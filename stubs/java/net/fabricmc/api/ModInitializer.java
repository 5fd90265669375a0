package net.fabricmc.api;

/**
 * Stand-in for the loader API's common entrypoint, which the loader calls once at start.
 */
public interface ModInitializer {
    void onInitialize();
}
