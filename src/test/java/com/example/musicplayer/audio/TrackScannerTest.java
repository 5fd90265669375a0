package com.example.musicplayer.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.example.musicplayer.Game;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrackScannerTest {
    private static final Path MUSIC = Game.MUSIC;
    private static final String METADATA = """
            {"tracks": {
              "beep.mp3": {"title": "Zed", "artist": "Alpha", "thumbnail": "covers/c.png", "lyrics": "lyrics/l.txt"},
              "Deep.ogg": {"title": "Deep", "thumbnail": "covers/missing.png", "lyrics": "no\\u0000path.txt"}
            }}""";

    @BeforeAll
    static void start() throws Exception {
        Game.start(() -> {
            Game.copy("tone.ogg", MUSIC.resolve("Band - Song.ogg"));
            Game.copy("tone.mp3", MUSIC.resolve("beep.mp3"));
            Game.copy("tone.ogg", MUSIC.resolve("a/sub/Deep.ogg"));
            Files.writeString(MUSIC.resolve("notes.txt"), "not audio");
            Game.copy("tone.ogg", MUSIC.resolve("song.wav"));
            Files.createDirectories(MUSIC.resolve("covers"));
            Files.createDirectories(MUSIC.resolve("lyrics"));
            Files.write(MUSIC.resolve("covers/c.png"), new byte[] {1});
            Files.writeString(MUSIC.resolve("lyrics/l.txt"), "la");
            Files.writeString(MUSIC.resolve("metadata.json"), METADATA);
        });
    }

    @Test
    @Order(1)
    void scanFindsAudioInSubfoldersAppliesMetadataAndOrdersByDisplayName() throws Exception {
        List<MusicTrack> tracks = AudioPlayer.getInstance().getPlaylist();
        assertEquals(List.of("Alpha - Zed", "Band - Song", "Deep"), tracks.stream().map(MusicTrack::getDisplayName).toList());
        assertEquals(MUSIC.resolve("covers/c.png"), tracks.get(0).getThumbnailPath());
        assertEquals(MUSIC.resolve("lyrics/l.txt"), tracks.get(0).getLyricsPath());
        assertEquals("Unknown Artist", tracks.get(1).getArtist());
        assertEquals(MUSIC.resolve("a/sub/Deep.ogg"), tracks.get(2).getFilePath());
        assertNull(tracks.get(2).getThumbnailPath());
        assertNull(tracks.get(2).getLyricsPath());
        assertEquals(METADATA, Game.read("metadata.json"));
    }

    @Test
    @Order(2)
    void aFileAddedLaterAppearsOnTheNextPeriodicScan() throws Exception {
        Game.copy("tone.mp3", MUSIC.resolve("later.MP3"));
        Game.waitFor("periodic scan", () -> AudioPlayer.getInstance().getPlaylist().size() == 4, 7000);
    }
}
