package com.example.musicplayer.audio;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One audio file of the library with the display data metadata.json gives it.
 */
@Environment(EnvType.CLIENT)
public class MusicTrack {
    /**
     * Final and set only in the constructor; the title and display-name fallbacks are derived from
     * it.
     */
    private final Path filePath;
    private String title;
    private String artist;
    private Path thumbnailPath;
    private Path lyricsPath;
    /**
     * Seconds; 0 until the player has decoded the file.
     */
    private float duration = 0;

    public MusicTrack(Path filePath) {
        this.filePath = filePath;
    }

    public Path getFilePath() {
        return filePath;
    }

    /**
     * Never null: without a title it is the file name without its extension.
     */
    public String getTitle() {
        // A blank title counts as missing, so a metadata entry of "" or spaces still shows the
        // file name.
        if (title == null || title.isBlank()) {
            String name = filePath.getFileName().toString();
            int dot = name.lastIndexOf('.');
            // dot > 0 keeps a name that starts with its only dot, like ".ogg", whole instead of
            // empty. Only the last extension goes: "a.b.ogg" gives "a.b".
            return dot > 0 ? name.substring(0, dot) : name;
        }
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Never null: without an artist it is "Unknown Artist".
     */
    public String getArtist() {
        return hasArtist() ? artist : "Unknown Artist";
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public Path getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(Path thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public Path getLyricsPath() {
        return lyricsPath;
    }

    public void setLyricsPath(Path lyricsPath) {
        this.lyricsPath = lyricsPath;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    /**
     * "Artist - Title" when an artist is set, else the title.
     */
    public String getDisplayName() {
        // Uses the raw field, so "Unknown Artist" never appears in the display name the library
        // sorts and shows.
        return hasArtist() ? artist + " - " + getTitle() : getTitle();
    }

    /**
     * Shared by getArtist and getDisplayName, so a blank artist can never give " - Title".
     */
    private boolean hasArtist() {
        return artist != null && !artist.isBlank();
    }
}
