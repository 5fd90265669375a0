/*
 * Drives the music player screen through the test game to check its theme tab. Picking a preset or
 * typing a hex colour writes theme.json, a reopened player draws with the saved accent, and
 * restoring resets the file. The header title must take a colour that contrasts with the dark
 * background. Each check either parses theme.json again or samples a settled frame, and every
 * click uses fixed scaled-screen coordinates, so the tests depend on the screen's layout.
 */
package com.example.musicplayer.screen;

import static com.example.musicplayer.Game.CTRL;
import static com.example.musicplayer.Game.MUSIC;
import static com.example.musicplayer.Game.click;
import static com.example.musicplayer.Game.key;
import static com.example.musicplayer.Game.type;
import static com.example.musicplayer.screen.LibraryTest.countPixels;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.musicplayer.Game;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.nio.file.Files;

import net.minecraft.class_2561;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ThemeTest {
    @BeforeAll
    static void start() throws Exception {
        // The empty setup adds no files to the music folder before the game starts.
        Game.start(() -> { });
    }

    private static void openPlayer() {
        // Each call opens a new screen instance, and the reopen checks rely on this to load the
        // saved theme.
        Game.client.method_1507(new MusicPlayerScreen(class_2561.method_43471("gui.musicplayer.title")));
    }

    private static JsonObject theme() throws Exception {
        // Parses theme.json on every call, so each assertion sees what the screen last wrote to
        // disk.
        return JsonParser.parseString(Game.read("theme.json")).getAsJsonObject();
    }

    private static void scrollContent(int notches) {
        // Sends one wheel step of -signum(notches) at (300, 200) per notch and draws a frame after
        // each, so scrollContent(10) sends ten steps of -1.0 and zero sends nothing.
        for (int i = 0; i < Math.abs(notches); i++) {
            Game.client.mouseScrolled(300, 200, -Math.signum(notches));
            Game.frame();
        }
    }

    @Test
    void presetAndTypedHexWriteThemeJsonReadBackOnReopenAndRestoreResetsIt() throws Exception {
        openPlayer();
        Game.tab(4);
        // This click picks the preset whose accent is 5555FF and highlight 0000AA.
        click(150, 127);
        assertEquals("5555FF", theme().get("accent").getAsString());
        assertEquals("0000AA", theme().get("highlight").getAsString());

        scrollContent(10);
        click(290, 209);
        // Key 65 with CTRL is Ctrl+A, which selects the field's text so the typed hex replaces it;
        // the lower-case input must be stored upper-case as FF0000.
        key(65, CTRL);
        type("ff0000");
        assertEquals("FF0000", theme().get("accent").getAsString());

        openPlayer();
        // The reopened player draws the saved accent, so the pixel at (500, 356) must be opaque
        // red 0xFFFF0000.
        assertEquals(0xFFFF0000, Game.settledFrame().getRGB(500, 356));

        Game.tab(4);
        // Scrolls further down to reach restore, which must bring back accent 1DB954 and panel
        // 181818 even after the typed accent.
        scrollContent(30);
        click(120, 278);
        assertEquals("1DB954", theme().get("accent").getAsString());
        assertEquals("181818", theme().get("panel").getAsString());
    }

    @Test
    void theTitleUsesTheAccentOnlyWhereItContrastsElseBlackOrWhiteByBrightness() throws Exception {
        // Accent 1DB954 on near-black 0D0D0D contrasts and is used; on grey 404040 it gives way to
        // white; light DDDDDD on white FFFFFF gives way to dark 111111.
        assertTitleColor("1DB954", "0D0D0D", 0xFF1DB954, 0xFFFFFFFF);
        assertTitleColor("1DB954", "404040", 0xFFFFFFFF, 0xFF1DB954);
        assertTitleColor("DDDDDD", "FFFFFF", 0xFF111111, 0xFFDDDDDD);
    }

    /** Writes a theme, opens the player and reads the header title's pixels. */
    private static void assertTitleColor(String accent, String dark, int expected, int absent) throws Exception {
        // Writes only accent and dark before the player opens, so the new screen reads this file.
        Files.writeString(MUSIC.resolve("theme.json"), "{\n  \"accent\": \"" + accent + "\",\n  \"dark\": \"" + dark + "\"\n}");
        openPlayer();
        BufferedImage frame = Game.settledFrame();
        // Needs more than 20 pixels of the expected colour and none of the rejected one inside the
        // header box given to countPixels.
        assertTrue(countPixels(frame, expected, 22, 22, 140, 34) > 20);
        assertEquals(0, countPixels(frame, absent, 22, 22, 140, 34));
    }
}
