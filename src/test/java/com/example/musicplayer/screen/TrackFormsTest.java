/*
 * Checks the player's add and edit forms end to end through the test game. Dropped files fill the
 * add form, and saving writes the track into the music folder and metadata.json and adds it to the
 * playlist. Editing rewrites an existing entry. The music folder is seeded once for the whole
 * class with aaa.ogg and its metadata, each test opens a fresh player screen, and results are read
 * back through Game.entry, Game.read and the AudioPlayer playlist. Clicks use fixed screen
 * coordinates, so a layout change moves them.
 */
package com.example.musicplayer.screen;

import static com.example.musicplayer.Game.CTRL;
import static com.example.musicplayer.Game.MUSIC;
import static com.example.musicplayer.Game.click;
import static com.example.musicplayer.Game.key;
import static com.example.musicplayer.Game.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.musicplayer.Game;
import com.example.musicplayer.audio.AudioPlayer;
import com.example.musicplayer.audio.MusicTrack;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_2561;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackFormsTest {
    /**
     * A folder per test for the files dropped onto the screen, kept apart from the music folder
     * they are imported into.
     */
    @TempDir
    Path source;

    @BeforeAll
    static void start() throws Exception {
        Game.start(() -> {
            Game.copy("tone.ogg", MUSIC.resolve("aaa.ogg"));
            // Seeds an existing cover and metadata entry for aaa.ogg, so the edit test has a
            // title, artist and thumbnail to replace or remove.
            Files.write(Files.createDirectories(MUSIC.resolve("covers")).resolve("old.png"), new byte[] {1});
            Files.writeString(MUSIC.resolve("metadata.json"), """
                    {"tracks": {"aaa.ogg": {"title": "Old", "artist": "Old Artist", "thumbnail": "covers/old.png"}}}""");
        });
    }

    @BeforeEach
    void openPlayer() {
        // A new screen for each test, so form state from one test does not carry into the next.
        Game.client.method_1507(new MusicPlayerScreen(class_2561.method_43471("gui.musicplayer.title")));
    }

    @Test
    void addImportsADroppedTrackWithCoverAndTypedLyricsNamedFromTheFile() throws Exception {
        Game.tab(2);
        // The name follows "artist - title"; the assertions below expect it split at the dash and
        // stored with underscores in place of spaces.
        Path audio = Game.copy("tone.ogg", source.resolve("Some Artist - Some Title.ogg"));
        Path cover = Files.write(source.resolve("art.png"), new byte[] {1});
        // Dropping audio and image in one call fills both the track and its cover.
        Game.client.filesDropped(List.of(audio, cover));
        click(200, 256);
        type("la la");
        // Saves the form; the click at (200, 256) focused the box that took the lyrics "la la".
        click(535, 274);

        JsonObject entry = Game.entry("Some_Artist_-_Some_Title.ogg");
        assertEquals("Some Title", entry.get("title").getAsString());
        assertEquals("Some Artist", entry.get("artist").getAsString());
        assertEquals("covers/art.png", entry.get("thumbnail").getAsString());
        // lyrics holds a path inside the music folder, read back to check that the typed text was
        // written.
        assertEquals("la la", Game.read(entry.get("lyrics").getAsString()));
        // Display names join artist and title with " - ", the same form as the dropped file name.
        assertTrue(AudioPlayer.getInstance().getPlaylist().stream().anyMatch(track -> track.getDisplayName().equals("Some Artist - Some Title")));
    }

    @Test
    void addSaysWhatIsMissingAndSelectAllReplacesAField() throws Exception {
        Game.tab(2);
        // solo.ogg has no artist part in its name, so the first save below is refused.
        Game.client.filesDropped(List.of(Game.copy("tone.ogg", source.resolve("solo.ogg"))));
        // Captures the message strip before saving, so the refusal shows as a change in it.
        int[] hint = messagePixels();
        click(535, 274);
        // A refused save copies nothing into the music folder.
        assertFalse(Files.exists(MUSIC.resolve("solo.ogg")));
        int[] missing = messagePixels();
        assertFalse(Arrays.equals(hint, missing));
        // The changed strip must contain some 0xFF888888 pixels.
        assertNotEquals(0, Arrays.stream(missing).filter(color -> color == 0xFF888888).count());

        click(200, 126);
        // Ctrl+A before typing replaces the title field's whole text rather than appending to it.
        key(65, CTRL);
        type("Solo Song");
        click(200, 156);
        type("Me");
        click(535, 274);
        assertEquals("Solo Song", Game.entry("solo.ogg").get("title").getAsString());
        assertEquals("Me", Game.entry("solo.ogg").get("artist").getAsString());
    }

    private static int[] messagePixels() throws InterruptedException {
        BufferedImage frame = Game.settledFrame();
        // Reads a 320 by 12 strip from (164, 270) as ARGB ints, row by row, with offset 0 and a
        // scan width of 320.
        return frame.getRGB(164, 270, 320, 12, null, 0, 320);
    }

    @Test
    void editSavesANewTitleAndArtistAndNoCoverRemovesTheCover() throws Exception {
        Game.tab(5);
        Game.tab(3);
        // Selects the track to edit; the entry checked below is aaa.ogg.
        click(150, 77);
        click(400, 88);
        key(65, CTRL);
        type("New Title");
        click(400, 118);
        key(65, CTRL);
        type("New Artist");
        click(366, 274);
        click(300, 254);
        type("Q");
        click(547, 274);
        Game.tab(5);
        click(556, 272);

        // After saving, title and artist are replaced, and the thumbnail and lyrics keys are
        // absent from the entry rather than left empty.
        JsonObject entry = Game.entry("aaa.ogg");
        assertEquals("New Title", entry.get("title").getAsString());
        assertEquals("New Artist", entry.get("artist").getAsString());
        assertFalse(entry.has("thumbnail"));
        assertFalse(entry.has("lyrics"));
        // Finds the playlist track by file path, since its display name changed, and checks the
        // new name and that it has no thumbnail.
        MusicTrack track = AudioPlayer.getInstance().getPlaylist().stream()
                .filter(candidate -> candidate.getFilePath().equals(MUSIC.resolve("aaa.ogg"))).findFirst().orElseThrow();
        assertEquals("New Artist - New Title", track.getDisplayName());
        assertNull(track.getThumbnailPath());
    }
}
