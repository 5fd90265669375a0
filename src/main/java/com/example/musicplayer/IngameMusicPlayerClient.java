/*
 * Registers an open key, starts the audio player and a track scanner at client init, and shuts
 * both down when the client stops. Each client tick checks the key and then advances the audio
 * player. Every screen also gets a key handler, so the same key opens MusicPlayerScreen while
 * another screen is showing.
 */
package com.example.musicplayer;

import com.example.musicplayer.audio.AudioPlayer;
import com.example.musicplayer.audio.TrackScanner;
import com.example.musicplayer.screen.MusicPlayerScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side initialization for Ingame Music Player.
 */
@Environment(EnvType.CLIENT)
public class IngameMusicPlayerClient implements ClientModInitializer {
    private static final String CATEGORY = "key.category.musicplayer.main";
    /**
     * Registered once, when the class loads, with M as the default key. The tick loop and the
     * per-screen key handler both query this same binding.
     */
    public static final class_304 OPEN_MUSIC_PLAYER = KeyBindingHelper.registerKeyBinding(new class_304(
            "key.musicplayer.open",
            class_3675.class_307.field_1668,
            GLFW.GLFW_KEY_M,
            CATEGORY
    ));

    /**
     * Set in onInitializeClient and cleared by shutdown, so a null value means no scanner is
     * running.
     */
    private static TrackScanner trackScanner;

    @Override
    public void onInitializeClient() {
        IngameMusicPlayer.LOGGER.info("Ingame Music Player client initialized");

        // Initialize audio system
        AudioPlayer.getInstance().initialize();

        // Start track scanner
        trackScanner = new TrackScanner();
        trackScanner.start();

        // Register tick event to handle input
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Loops while method_1436 returns true. Several calls in one tick don't stack screens,
            // because openMusicPlayer returns early once a MusicPlayerScreen is current.
            while (OPEN_MUSIC_PLAYER.method_1436()) {
                openMusicPlayer(client);
            }

            // Update audio player tick state
            AudioPlayer.getInstance().tick();
        });

        // Every screen forwards its key presses, so the open key works over other screens too.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) ->
                ScreenKeyboardEvents.allowKeyPress(screen).register((current, key, scancode, modifiers) ->
                        !openMusicPlayerFromAnyScreen(key, scancode)));

        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> shutdown());
    }

    /**
     * Returns true whenever method_1417 accepts the key and scan code, even if openMusicPlayer
     * then does nothing because the player is already showing.
     */
    public static boolean openMusicPlayerFromAnyScreen(int keyCode, int scanCode) {
        if (!OPEN_MUSIC_PLAYER.method_1417(keyCode, scanCode)) {
            return false;
        }

        openMusicPlayer(class_310.method_1551());
        return true;
    }

    private static void openMusicPlayer(class_310 client) {
        if (client == null || client.field_1755 instanceof MusicPlayerScreen) {
            return;
        }
        client.method_1507(new MusicPlayerScreen(
                class_2561.method_43471("gui.musicplayer.title")
        ));
    }

    /**
     * Nulling trackScanner after stopping it makes a repeated call skip the scanner, while
     * AudioPlayer.shutdown still runs on every call.
     */
    public static void shutdown() {
        if (trackScanner != null) {
            trackScanner.stop();
            trackScanner = null;
        }
        AudioPlayer.getInstance().shutdown();
    }
}
