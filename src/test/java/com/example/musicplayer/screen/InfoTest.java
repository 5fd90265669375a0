/*
 * Opens the Info tab over a two-track library and compares pixels of its content area before and
 * after turns of the mouse wheel.
 */
package com.example.musicplayer.screen;

import static com.example.musicplayer.Game.MUSIC;
import static com.example.musicplayer.screen.LibraryTest.countPixels;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.musicplayer.Game;
import com.example.musicplayer.audio.AudioPlayer;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InfoTest {
    @BeforeAll
    static void start() throws Exception {
        Game.start(() -> {
            Game.copy("tone.ogg", MUSIC.resolve("a.ogg"));
            Game.copy("tone.mp3", MUSIC.resolve("b.mp3"));
        });
    }

    /** The content area, inside the panel's pulsing border. */
    private static int[] pixels(BufferedImage frame) {
        // 494 × 246 pixels from (94, 44), right of the tab column and inside the 576 × 356 panel
        // at (12, 12).
        return frame.getRGB(94, 44, 494, 246, null, 0, 494);
    }

    private static int[] scrolled(double amount) {
        Game.client.mouseScrolled(300, 200, amount);
        return pixels(Game.frame());
    }

    @Test
    void theInfoTabDrawsAndTheWheelMovesItsTextAndBack() throws Exception {
        // Both tracks are scanned before the player opens.
        Game.waitFor("scanned", () -> AudioPlayer.getInstance().getPlaylist().size() == 2, 5000);
        Game.pressM();
        Game.tab(6);
        BufferedImage first = Game.settledFrame();
        // More than 20 pixels of 0xFF1DB954 near the content's top-left show the tab has drawn.
        assertTrue(countPixels(first, 0xFF1DB954, 94, 44, 300, 64) > 20);

        // One notch down changes the content and one up restores it; a further notch up leaves it
        // as it was, because the text does not scroll above its start.
        assertFalse(Arrays.equals(pixels(first), scrolled(-1)));
        scrolled(1);
        assertArrayEquals(pixels(first), scrolled(1));
    }
}
