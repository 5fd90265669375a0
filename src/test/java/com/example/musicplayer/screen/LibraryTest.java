/*
 * Checks the Library tab over twelve copies of tone.ogg, two of them named in metadata.json, and
 * the cover and lyrics that the Playing tab draws. A new MusicPlayerScreen is opened before each
 * test, and each row click is read back through the track the shared player starts. Rows are 24
 * pixels tall from y 80, so row 0 is hit at y 80 and row 8 at y 272.
 */
package com.example.musicplayer.screen;

import static com.example.musicplayer.Game.CTRL;
import static com.example.musicplayer.Game.MUSIC;
import static com.example.musicplayer.Game.click;
import static com.example.musicplayer.Game.key;
import static com.example.musicplayer.Game.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.musicplayer.Game;
import com.example.musicplayer.audio.AudioPlayer;
import com.example.musicplayer.audio.MusicTrack;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.class_2561;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LibraryTest {
    private static final AudioPlayer PLAYER = AudioPlayer.getInstance();

    @BeforeAll
    static void start() throws Exception {
        Game.start(() -> {
            for (int i = 1; i <= 12; i++) {
                // Zero-padded numbers make the file-name titles sort in number order.
                Game.copy("tone.ogg", MUSIC.resolve(String.format("t%02d.ogg", i)));
            }
            // A 4 × 4 all-red cover lets a single pixel show that the cover was drawn.
            BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < 16; i++) {
                red.setRGB(i % 4, i / 4, 0xFFFF0000);
            }
            Files.createDirectories(MUSIC.resolve("covers"));
            ImageIO.write(red, "png", MUSIC.resolve("covers/red.png").toFile());
            Files.writeString(Files.createDirectories(MUSIC.resolve("lyrics")).resolve("moon.txt"), "Line one\nLine two");
            // t05 gets an artist so search can match it by artist, and t07 gets another title, a
            // cover and lyrics.
            Files.writeString(MUSIC.resolve("metadata.json"), """
                    {"tracks": {
                      "t05.ogg": {"title": "t05", "artist": "Beepers"},
                      "t07.ogg": {"title": "Moonlight", "thumbnail": "covers/red.png", "lyrics": "lyrics/moon.txt"}
                    }}""");
        });
    }

    @BeforeEach
    void openPlayer() {
        Game.client.method_1507(new MusicPlayerScreen(class_2561.method_43471("gui.musicplayer.title")));
    }

    private static String playedAfterClickingRow(int row) {
        // Resetting the player first clears any current track, so an empty string means the click
        // played nothing, as on a row past the filtered list.
        PLAYER.shutdown();
        PLAYER.initialize();
        click(150, 80 + 24 * row);
        MusicTrack current = PLAYER.getCurrentTrack();
        return current == null ? "" : current.getTitle();
    }

    @Test
    void theLibraryListsTheScannedTracksInDisplayNameOrderAndARowClickPlaysIt() throws Exception {
        List<String> titles = PLAYER.getPlaylist().stream().map(MusicTrack::getTitle).toList();
        // "Beepers - t05" and "Moonlight" sort before the t01 to t12 names, so row 2 is t01 and
        // row 8 is t09.
        assertEquals(List.of("t05", "Moonlight", "t01", "t02", "t03", "t04", "t06", "t08", "t09", "t10", "t11", "t12"), titles);
        assertEquals("t01", playedAfterClickingRow(2));
        assertEquals("t09", playedAfterClickingRow(8));
    }

    @Test
    void searchFiltersByTitleOrArtist() throws Exception {
        click(450, 28);
        // BEEP in capitals still finds t05 through its artist Beepers and leaves no second row.
        type("BEEP");
        assertEquals("t05", playedAfterClickingRow(0));
        assertEquals("", playedAfterClickingRow(1));

        click(450, 28);
        // Ctrl with key 65 lets moon replace BEEP; appended, it would give BEEPmoon, which matches
        // nothing.
        key(65, CTRL);
        type("moon");
        assertEquals("Moonlight", playedAfterClickingRow(0));
    }

    @Test
    void cutAndPasteInTheSearchBoxGoThroughTheClipboard() throws Exception {
        click(450, 28);
        type("moon");
        key(65, CTRL);
        // Cutting the selected text empties the box, so the full list returns with t05 first.
        key(88, CTRL);
        assertEquals("t05", playedAfterClickingRow(0));
        click(450, 28);
        key(86, CTRL);
        // Two pastes give moonmoon, which matches nothing, so the cut text is on the clipboard and
        // stays there.
        key(86, CTRL);
        assertEquals("", playedAfterClickingRow(0));
        click(450, 28);
        key(65, CTRL);
        // Selecting all, then one paste, puts moon back alone.
        key(86, CTRL);
        assertEquals("Moonlight", playedAfterClickingRow(0));
    }

    @Test
    void theWheelScrollsALongList() throws Exception {
        // One frame is drawn before the first wheel turn, as Game.click does before a click.
        Game.frame();
        Game.client.mouseScrolled(300, 150, -1);
        assertEquals("Moonlight", playedAfterClickingRow(0));
        // One notch moves one row, but three notches stop at offset 2 with t01 on top instead of
        // offset 3, and one notch back up shows Moonlight.
        Game.client.mouseScrolled(300, 150, -1);
        Game.client.mouseScrolled(300, 150, -1);
        assertEquals("t01", playedAfterClickingRow(0));
        Game.client.mouseScrolled(300, 150, 1);
        assertEquals("Moonlight", playedAfterClickingRow(0));
    }

    @Test
    void nowPlayingDrawsTheCoverThroughTheTextureManagerAndTheLyrics() throws Exception {
        // Playlist index 1 is Moonlight, with the red cover and two lyric lines.
        PLAYER.playTrack(1);
        Game.waitFor("loaded", () -> !PLAYER.isLoading(), 5000);
        Game.tab(1);
        BufferedImage frame = Game.settledFrame();
        // (195, 145) lies inside the drawn cover, and the box x 311 to 569, y 176 to 186 holds
        // white lyric text; t05 has neither.
        assertEquals(0xFFFF0000, frame.getRGB(195, 145));
        assertTrue(countPixels(frame, 0xFFFFFFFF, 311, 176, 570, 187) > 0);

        PLAYER.playTrack(0);
        Game.waitFor("loaded", () -> !PLAYER.isLoading(), 5000);
        frame = Game.frame();
        assertNotEquals(0xFFFF0000, frame.getRGB(195, 145));
        assertEquals(0, countPixels(frame, 0xFFFFFFFF, 311, 176, 570, 187));
    }

    /**
     * Counts exact ARGB matches in the half-open box [x1, x2) × [y1, y2); InfoTest uses it too.
     */
    static int countPixels(BufferedImage image, int color, int x1, int y1, int x2, int y2) {
        int count = 0;
        for (int y = y1; y < y2; y++) {
            for (int x = x1; x < x2; x++) {
                if (image.getRGB(x, y) == color) {
                    count++;
                }
            }
        }
        return count;
    }
}
