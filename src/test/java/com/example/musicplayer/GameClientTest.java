/*
 * Drives the client from the mod's start to its shutdown: the music folder gets one copied tone,
 * then the tests press M, press Escape and click, and read back what field_1755 holds. The method
 * order makes the shutdown test run last, since it stops the client that the others use.
 */
package com.example.musicplayer;

import static com.example.musicplayer.Game.MUSIC;
import static com.example.musicplayer.Game.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.musicplayer.audio.AudioPlayer;
import com.example.musicplayer.screen.MusicPlayerScreen;

import java.nio.file.Files;

import net.minecraft.class_2561;
import net.minecraft.class_437;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameClientTest {
    @BeforeAll
    static void start() throws Exception {
        // One track is copied in before the mods start, so the playlist has an entry for
        // playTrack(0) in the last test.
        Game.start(() -> Game.copy("tone.ogg", MUSIC.resolve("tone.ogg")));
    }

    @Test
    void clientEntrypointCreatesTheFolderAndMetadataTemplate() throws Exception {
        assertTrue(Files.isDirectory(MUSIC));
        // Game.start deleted the whole folder before the entrypoints ran, so this folder and
        // template were made by the mod itself.
        assertTrue(Game.read("metadata.json").contains("\"example.ogg\""));
    }

    @Test
    void mOpensThePlayerWithNoScreenOpenAndTheTitleIsTranslated() {
        client.method_1507(null);
        Game.pressM();
        assertInstanceOf(MusicPlayerScreen.class, client.field_1755);
        assertEquals("Music Player", client.field_1755.method_25440().getString());
    }

    @Test
    void mOpensThePlayerOverAnotherScreen() {
        client.method_1507(new class_437(class_2561.method_43471("other")) {
        });
        // No tick follows this key press, unlike pressM, so over another screen the press alone is
        // enough to replace it.
        Game.key(77, 0);
        assertInstanceOf(MusicPlayerScreen.class, client.field_1755);
    }

    @Test
    void escapeLeavesTheFocusedFieldFirstThenClosesThePlayer() {
        client.method_1507(null);
        Game.pressM();
        // The click at (450, 28) focuses the search field, so the first Escape only takes the
        // focus and the screen stays open.
        Game.click(450, 28);
        Game.key(Game.GLFW_ESCAPE, 0);
        assertInstanceOf(MusicPlayerScreen.class, client.field_1755);
        Game.key(Game.GLFW_ESCAPE, 0);
        assertNull(client.field_1755);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void closingTheClientStopsTheScannerAndThePlayer() throws Exception {
        AudioPlayer player = AudioPlayer.getInstance();
        player.playTrack(0);
        Game.waitFor("playing", player::isPlaying, 5000);
        client.stop();
        assertFalse(player.isPlaying());
        assertNull(player.getCurrentTrack());
        // The player is checked at once after stop, but the scanner thread, found by its name, is
        // given up to 2 s to end.
        Game.waitFor("scanner stopped", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("MusicPlayerScanner")), 2000);
    }
}
