/*
 * Imports audio through TrackImportService into the music folder and checks what lands on disk and
 * in metadata.json. Names are cleaned and kept unique, a cover goes under covers and lyrics under
 * lyrics, and the entry records them as paths relative to the folder. The first test also waits
 * for the periodic scan to read the new entry back into the player's playlist.
 */
package com.example.musicplayer.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.musicplayer.Game;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackImportServiceTest {
    private static final Path MUSIC = Game.MUSIC;

    @TempDir
    Path source;

    @BeforeAll
    static void start() throws Exception {
        Game.start(() -> { });
    }

    @Test
    void importCopiesAudioCoverAndTypedLyricsAndTheNextScanReadsTheEntryBack() throws Exception {
        // "My Song!.OGG" becomes My_Song_.ogg: the space and the ! turn into underscores and the
        // extension is lowered.
        Path audio = Game.copy("tone.ogg", source.resolve("My Song!.OGG"));
        Path cover = Files.write(source.resolve("front.png"), new byte[] {1, 2});
        Path lyricsFile = Files.writeString(source.resolve("words.txt"), "from file");

        // Both typed lyrics and a lyrics file are given, and the typed text wins; the title's
        // spaces are trimmed.
        MusicTrack track = TrackImportService.importTrack(audio, cover, lyricsFile, "typed words", " Title ", "Artist");

        assertEquals(MUSIC.resolve("My_Song_.ogg"), track.getFilePath());
        assertTrue(Files.isRegularFile(MUSIC.resolve("covers/front.png")));
        assertEquals("typed words", Files.readString(MUSIC.resolve("lyrics/My_Song_.txt")));
        JsonObject entry = Game.entry("My_Song_.ogg");
        assertEquals("Title", entry.get("title").getAsString());
        assertEquals("covers/front.png", entry.get("thumbnail").getAsString());
        assertEquals("lyrics/My_Song_.txt", entry.get("lyrics").getAsString());

        // The scan is periodic, hence the 7 s wait; the scanned track must carry the artist, the
        // title and both paths resolved against the music folder.
        Game.waitFor("next scan", () -> AudioPlayer.getInstance().getPlaylist().stream().anyMatch(scanned ->
                scanned.getDisplayName().equals("Artist - Title")
                        && MUSIC.resolve("covers/front.png").equals(scanned.getThumbnailPath())
                        && MUSIC.resolve("lyrics/My_Song_.txt").equals(scanned.getLyricsPath())), 7000);
    }

    @Test
    void aTakenNameKeepsBothFilesAndALyricsFileIsCopiedWithoutTypedText() throws Exception {
        Path audio = Game.copy("tone.mp3", source.resolve("twice.mp3"));
        Path lyricsFile = Files.writeString(source.resolve("twice.txt"), "from file");

        // This form takes no lyrics; its third argument becomes the title, A.
        TrackImportService.importTrack(audio, null, "A", "B");
        // A blank typed text counts as none, so the lyrics file is copied, and a cover path that
        // does not exist leaves no thumbnail key.
        MusicTrack second = TrackImportService.importTrack(audio, source.resolve("absent.png"), lyricsFile, " ", "C", "D");

        // twice.mp3 is taken, so the copy becomes twice_2.mp3 and the first file stays; the lyrics
        // still land at lyrics/twice.txt.
        assertEquals(MUSIC.resolve("twice_2.mp3"), second.getFilePath());
        assertTrue(Files.isRegularFile(MUSIC.resolve("twice.mp3")));
        assertEquals("from file", Files.readString(MUSIC.resolve("lyrics/twice.txt")));
        assertEquals("A", Game.entry("twice.mp3").get("title").getAsString());
        assertEquals("C", Game.entry("twice_2.mp3").get("title").getAsString());
        assertFalse(Game.entry("twice_2.mp3").has("thumbnail"));
    }
}
