package com.example.musicplayer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Plays the game's part in tests: the stand-in client at screen size 600 × 380, where the player's
 * panel is 576 × 356 at (12, 12), and the loader's start. Each test class runs in its own JVM, in
 * target/game.
 */
public final class Game {
    /**
     * Resolved once per JVM from the loader's config folder. Every test class in this package and
     * the mod read the same folder.
     */
    public static final Path MUSIC = FabricLoader.getInstance().getConfigDir().resolve("music_player");
    public static final int GLFW_ESCAPE = 256, GLFW_ENTER = 257, CTRL = 2;
    public static class_310 client;

    private Game() {
    }

    /** Empties the music folder, then the loader starts the mods. */
    public static void start(Setup setup) throws Exception {
        if (Files.exists(MUSIC)) {
            try (Stream<Path> paths = Files.walk(MUSIC)) {
                // Reverse order puts each child before its parent, so every folder is already
                // empty when Files.delete reaches it.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
        // Recreated before setup so its copies land in an existing folder.
        Files.createDirectories(MUSIC);
        // Runs before the client and the entrypoints, so the first scan already sees the files
        // setup wrote.
        setup.run();
        client = new class_310(600, 380);
        FabricLoader.getInstance().invokeEntrypoints();
    }

    public interface Setup {
        void run() throws IOException;
    }

    public static Path copy(String resource, Path target) throws IOException {
        // toAbsolutePath gives a bare file name a parent folder to create.
        Files.createDirectories(target.toAbsolutePath().getParent());
        // getResourceAsStream gives null for an absent resource, and Files.copy then throws
        // instead of writing an empty file.
        try (InputStream input = Game.class.getResourceAsStream("/" + resource)) {
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    public static BufferedImage frame() {
        BufferedImage image = new BufferedImage(600, 380, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        client.render(graphics, -1, -1);
        graphics.dispose();
        return image;
    }

    /** Draws a frame, as the game does between inputs, then clicks. */
    public static void click(double x, double y) {
        frame();
        client.mousePressed(x, y, 0);
        client.mouseReleased(x, y, 0);
    }

    public static void key(int keyCode, int modifiers) {
        client.keyPressed(keyCode, 0, modifiers);
    }

    public static void type(String text) {
        for (char c : text.toCharArray()) {
            client.charTyped(c, 0);
        }
    }

    /** Presses M, then lets a tick pass. */
    public static void pressM() {
        key(77, 0);
        client.tick();
    }

    /** 0 Library, 1 Playing, 2 Add, 3 Edit, 4 Theme, 5 Json, 6 Info. */
    public static void tab(int index) {
        // Tab buttons are 34 px apart from y = 66: tab 6 is clicked at (50, 270).
        click(50, 66 + 34 * index);
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so an already-true condition never waits.
        // It is polled every 20 ms, and the assertion fails with the label once time runs out.
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting: " + what);
            Thread.sleep(20);
        }
    }

    /** Waits out the panel's opening and tab animations before pixels are read. */
    public static BufferedImage settledFrame() throws InterruptedException {
        // A fixed pause, not a poll, so pixel tests need the animations to finish within 300 ms.
        Thread.sleep(300);
        return frame();
    }

    public static String read(String name) throws IOException {
        return Files.readString(MUSIC.resolve(name), StandardCharsets.UTF_8);
    }

    public static JsonObject entry(String audioFile) throws IOException {
        return JsonParser.parseString(read("metadata.json")).getAsJsonObject().getAsJsonObject("tracks").getAsJsonObject(audioFile);
    }
}
