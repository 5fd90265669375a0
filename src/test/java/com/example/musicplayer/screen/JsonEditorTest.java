/*
 * Types into the Json tab's text editor with keys and clicks, saves with Ctrl and key 83, and
 * reads the saved file from disk. Lines are 12 pixels apart: y 66 hits the first line, y 78 the
 * second, and x 400 lies past the end of these short lines.
 */
package com.example.musicplayer.screen;

import static com.example.musicplayer.Game.CTRL;
import static com.example.musicplayer.Game.MUSIC;
import static com.example.musicplayer.Game.click;
import static com.example.musicplayer.Game.key;
import static com.example.musicplayer.Game.type;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.musicplayer.Game;

import java.nio.file.Files;
import java.util.stream.IntStream;

import net.minecraft.class_2561;
import net.minecraft.class_327;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JsonEditorTest {
    private static final int UP = 265, DOWN = 264, LEFT = 263, HOME = 268, END = 269, BACKSPACE = 259, DELETE = 261;

    @BeforeAll
    static void start() throws Exception {
        Game.start(() -> { });
    }

    @Test
    void theJsonTabEditsSavesReloadsAndSwitchesToThemeJson() throws Exception {
        Files.writeString(MUSIC.resolve("metadata.json"), "{\n  \"tracks\": {}\n}");
        Game.client.method_1507(new MusicPlayerScreen(class_2561.method_43471("gui.musicplayer.title")));
        Game.tab(5);
        // The cursor goes to the end of the second line, so ! is appended; a goes after { above, b
        // goes in at column 2 below, Home and Delete drop a leading space, End and Backspace
        // remove the !, and c goes between the braces.
        click(400, 78);
        type("!");
        key(UP, 0);
        type("a");
        key(DOWN, 0);
        type("b");
        key(HOME, 0);
        key(DELETE, 0);
        key(END, 0);
        key(BACKSPACE, 0);
        key(LEFT, 0);
        type("c");
        key(Game.GLFW_ENTER, 0);
        // The saved text keeps {c} on one line, so Ctrl with key 90 leaves no trace of the Enter.
        key(90, CTRL);
        key(83, CTRL);
        assertEquals("{a\n b\"tracks\": {c}\n}", Game.read("metadata.json"));

        type("zz");
        // The saved text holds w but no zz, so the edit typed before the click at (498, 272) does
        // not survive it, and w lands at the very start.
        click(498, 272);
        type("w");
        key(83, CTRL);
        assertEquals("w{a\n b\"tracks\": {c}\n}", Game.read("metadata.json"));

        // The click lands 3 pixels past the breadcrumb's end, drawn from x 102 and measured with
        // class_327's method_1727; after the three clicks the editor holds theme.json, as the last
        // read shows.
        int breadcrumbWidth = new class_327().method_1727("config \u203a music_player \u203a metadata.json  \u25be");
        click(102 + breadcrumbWidth + 3, 54);
        click(110, 54);
        click(150, 90);
        click(400, 66);
        type("t");
        key(83, CTRL);
        assertEquals("{t\n}", Game.read("theme.json"));
    }

    @Test
    void theWheelScrollsTheUnfocusedEditorAndAClickLandsOnTheLineShown() throws Exception {
        Files.writeString(MUSIC.resolve("metadata.json"), String.join("\n", IntStream.range(0, 40).mapToObj(String::valueOf).toList()));
        Game.client.method_1507(new MusicPlayerScreen(class_2561.method_43471("gui.musicplayer.title")));
        Game.tab(5);
        for (int notch = 0; notch < 3; notch++) {
            Game.client.mouseScrolled(400, 150, -1);
        }
        click(400, 78);
        type("x");
        key(83, CTRL);
        assertEquals("4x", Game.read("metadata.json").split("\n")[4]);
    }
}
