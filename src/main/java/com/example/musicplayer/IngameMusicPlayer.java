package com.example.musicplayer;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common-side entry point; it only logs, so all audio, scanning and key handling live in the
 * client initializer.
 */
public class IngameMusicPlayer implements ModInitializer {

    /**
     * Used as the logger name and must match the mod id in the mod metadata.
     */
    public static final String MOD_ID = "musicplayer";

    // This logger is used to write text to the console and the log file.
    // It is considered best practice to use your mod id as the logger's name.
    // That way, it's clear which mod wrote info, warnings, and errors.
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // This code runs as soon as Minecraft is in a mod-load-ready state.
        LOGGER.info("Ingame Music Player initialized (common)");
    }
}
