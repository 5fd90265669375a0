package net.fabricmc.api;

/**
 * Stand-in for the loader API's client entrypoint, called after every common one.
 */
public interface ClientModInitializer {
    void onInitializeClient();
}
