/*
 * Copies a chosen audio file, plus an optional cover and lyrics, into the music folder and records
 * it in metadata.json. The track is then returned as a MusicTrack. Every copied or written file
 * first gets a sanitized name, then a free one from uniquePath, so nothing already there is
 * overwritten. The metadata entry is keyed by the audio file's final name and points to the cover
 * and lyrics through "covers/…" and "lyrics/…" paths relative to the music folder. The is…File
 * checks match on extension alone, ignoring case.
 */
package com.example.musicplayer.audio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Imports tracks into the config/music_player library.
 */
@Environment(EnvType.CLIENT)
public final class TrackImportService {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path MUSIC_DIR = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("music_player");
    private static final Path COVERS_DIR = MUSIC_DIR.resolve("covers");
    private static final Path LYRICS_DIR = MUSIC_DIR.resolve("lyrics");
    private static final Path METADATA_FILE = MUSIC_DIR.resolve("metadata.json");

    private TrackImportService() {
    }

    public static boolean isAudioFile(Path path) {
        return hasExtension(path, ".ogg") || hasExtension(path, ".mp3");
    }

    public static boolean isCoverFile(Path path) {
        return hasExtension(path, ".png") || hasExtension(path, ".jpg") || hasExtension(path, ".jpeg");
    }

    public static boolean isLyricsFile(Path path) {
        return hasExtension(path, ".txt");
    }

    /**
     * Convenience overload that imports audio and cover only, passing null for both lyrics inputs.
     */
    public static MusicTrack importTrack(Path audioSource, Path coverSource, String title, String artist) throws IOException {
        return importTrack(audioSource, coverSource, null, null, title, artist);
    }

    public static MusicTrack importTrack(Path audioSource, Path coverSource, Path lyricsSource,
                                        String lyricsText, String title, String artist) throws IOException {
        // Also creates the folder that metadata.json is written into at the end of the import.
        Files.createDirectories(MUSIC_DIR);

        // The fallback keeps the source's type: a ".mp3" source falls back to "track.mp3", and any
        // other extension falls back to "track.ogg".
        String fallbackName = hasExtension(audioSource, ".mp3") ? "track.mp3" : "track.ogg";
        Path audioTarget = copyToUniquePath(
                audioSource,
                MUSIC_DIR,
                sanitizeFileName(audioSource.getFileName().toString(), fallbackName)
        );

        Path coverTarget = null;
        if (coverSource != null && Files.isRegularFile(coverSource)) {
            Files.createDirectories(COVERS_DIR);
            coverTarget = copyToUniquePath(
                    coverSource,
                    COVERS_DIR,
                    sanitizeFileName(coverSource.getFileName().toString(), "cover.png")
            );
        }

        Path lyricsTarget = null;
        // Pasted lyrics text takes precedence; lyricsSource is read only when lyricsText is null
        // or blank.
        if (lyricsText != null && !lyricsText.isBlank()) {
            Files.createDirectories(LYRICS_DIR);
            // The lyrics name follows the audio file's final name, so audio stored as "song_2.ogg"
            // gets lyrics "song_2.txt", which is then sanitized and made unique.
            String filename = stripExtension(audioTarget.getFileName().toString()) + ".txt";
            lyricsTarget = uniquePath(
                    LYRICS_DIR,
                    sanitizeFileName(filename, "lyrics.txt")
            );
            Files.writeString(lyricsTarget, lyricsText, StandardCharsets.UTF_8);
        } else if (lyricsSource != null && Files.isRegularFile(lyricsSource)) {
            Files.createDirectories(LYRICS_DIR);
            lyricsTarget = copyToUniquePath(
                    lyricsSource,
                    LYRICS_DIR,
                    sanitizeFileName(lyricsSource.getFileName().toString(), "lyrics.txt")
            );
        }

        updateMetadata(audioTarget.getFileName().toString(), title, artist, coverTarget, lyricsTarget);

        MusicTrack track = new MusicTrack(audioTarget);
        track.setTitle(title);
        track.setArtist(artist);
        if (coverTarget != null) {
            track.setThumbnailPath(coverTarget);
        }
        if (lyricsTarget != null) {
            track.setLyricsPath(lyricsTarget);
        }
        return track;
    }

    private static void updateMetadata(String filename, String title, String artist, Path coverTarget,
                                       Path lyricsTarget) throws IOException {
        JsonObject root = new JsonObject();
        // When the file is missing, or unreadable as JSON (a RuntimeException from Gson, or valid
        // JSON that isn't an object), the import starts from an empty root, and the rewrite below
        // drops any earlier entries. An IOException from reading still propagates.
        if (Files.isRegularFile(METADATA_FILE)) {
            try {
                JsonElement parsed = JsonParser.parseString(
                        Files.readString(METADATA_FILE, StandardCharsets.UTF_8)
                );
                if (parsed != null && parsed.isJsonObject()) {
                    root = parsed.getAsJsonObject();
                }
            } catch (RuntimeException ignored) {
                root = new JsonObject();
            }
        }

        JsonObject tracks;
        // Keeps the other entries and any other top-level keys, and replaces "tracks" only when it
        // is absent or not an object.
        if (root.has("tracks") && root.get("tracks").isJsonObject()) {
            tracks = root.getAsJsonObject("tracks");
        } else {
            tracks = new JsonObject();
            root.add("tracks", tracks);
        }

        JsonObject entry = new JsonObject();
        entry.addProperty("title", title.trim());
        entry.addProperty("artist", artist.trim());
        if (coverTarget != null) {
            entry.addProperty("thumbnail", "covers/" + coverTarget.getFileName());
        }
        if (lyricsTarget != null) {
            entry.addProperty("lyrics", "lyrics/" + lyricsTarget.getFileName());
        }

        // Any existing entry under the same file name is replaced, and the whole file is rewritten
        // with pretty printing.
        tracks.add(filename, entry);
        Files.writeString(METADATA_FILE, GSON.toJson(root), StandardCharsets.UTF_8);
    }

    private static Path copyToUniquePath(Path source, Path directory, String filename) throws IOException {
        Path target = uniquePath(directory, filename);
        // Files.copy is called without REPLACE_EXISTING, so it fails rather than overwrite.
        // uniquePath has picked a free name just before.
        Files.copy(source, target);
        return target;
    }

    /**
     * Splits at the last dot, then tries numbered names from 2 upward. If "song.ogg" and
     * "song_2.ogg" both exist, the result is "song_3.ogg". A name without a dot is numbered at its
     * end, as "notes_2".
     */
    private static Path uniquePath(Path directory, String filename) {
        String base = filename;
        String ext = "";
        int dot = filename.lastIndexOf('.');
        if (dot >= 0) {
            base = filename.substring(0, dot);
            ext = filename.substring(dot);
        }

        Path target = directory.resolve(filename);
        int counter = 2;
        while (Files.exists(target)) {
            target = directory.resolve(base + "_" + counter + ext);
            counter++;
        }
        return target;
    }

    /**
     * Lowercases only the extension and replaces other characters in the base with underscores. It
     * trims before turning spaces into underscores, so "My Song!.MP3" becomes "My_Song_.mp3". When
     * the base is empty or blank, as in ".ogg" or "   .ogg", the fallback is returned whole.
     */
    private static String sanitizeFileName(String filename, String fallback) {
        String ext = "";
        String base = filename;
        int dot = filename.lastIndexOf('.');
        if (dot >= 0) {
            base = filename.substring(0, dot);
            ext = filename.substring(dot).toLowerCase(Locale.ROOT);
        }
        base = base.replaceAll("[^A-Za-z0-9._ -]", "_")
                .trim()
                .replace(' ', '_');
        if (base.isBlank()) {
            return fallback;
        }
        return base + ext;
    }

    private static String stripExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot >= 0 ? filename.substring(0, dot) : filename;
    }

    private static boolean hasExtension(Path path, String extension) {
        // A null path, or one with no file-name part such as a root, counts as having no
        // extension.
        if (path == null || path.getFileName() == null) {
            return false;
        }
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(extension);
    }
}
