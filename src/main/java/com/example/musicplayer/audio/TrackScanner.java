/*
 * Keeps the audio player's playlist in sync with the music folder. start creates the folder and a
 * template metadata.json if missing, starts a daemon thread that rescans every five seconds, and
 * runs a first scan on the calling thread. Each scan walks the folder tree for audio files and
 * loads metadata.json. It then builds a signature of those files' and any referenced covers' and
 * lyrics' paths, modification times and sizes. Only when the signature differs from the last one
 * does it rebuild MusicTrack objects and push them to AudioPlayer. lastScanSignature and
 * lastTrackCount carry state from one scan to the next.
 */
package com.example.musicplayer.audio;

import com.example.musicplayer.IngameMusicPlayer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Background thread for scanning the music directory and reading metadata
 */
@Environment(EnvType.CLIENT)
public class TrackScanner {

    private static final Path MUSIC_DIR = FabricLoader.getInstance()
        .getConfigDir()
        .resolve("music_player");
    private static final Path METADATA_FILE = MUSIC_DIR.resolve("metadata.json");

    private Thread scannerThread;
    private volatile boolean running = false;
    /**
     * Starts at -1 so the first scan always logs its count, even when it finds zero tracks.
     */
    private int lastTrackCount = -1;
    /**
     * The empty start value never equals a built signature, which always begins with "metadata:",
     * so the first scan always publishes a playlist.
     */
    private String lastScanSignature = "";

    /**
     * Start the scanner thread
     */
    public void start() {
        ensureDirectoryExists();
        createDefaultMetadata();

        running = true;
        scannerThread = new Thread(this::scanLoop, "MusicPlayerScanner");
        // As a daemon, the thread does not keep the JVM alive if stop is never called.
        scannerThread.setDaemon(true);
        scannerThread.start();

        // Do initial scan
        performScan();
    }

    /**
     * Stop the scanner thread
     */
    public void stop() {
        // Clearing running ends the loop at its next check. The interrupt wakes the thread from
        // its five-second sleep at once.
        running = false;
        if (scannerThread != null) {
            scannerThread.interrupt();
        }
    }

    /**
     * Ensure music directory exists
     */
    private void ensureDirectoryExists() {
        try {
            Files.createDirectories(MUSIC_DIR);
            IngameMusicPlayer.LOGGER.info("Music directory: {}", MUSIC_DIR);
        } catch (IOException e) {
            IngameMusicPlayer.LOGGER.error("Failed to create music directory", e);
        }
    }

    /**
     * Create default metadata.json template if it doesn't exist
     */
    private void createDefaultMetadata() {
        if (Files.exists(METADATA_FILE)) {
            return;
        }

        try {
            // The template refers to example files that do not exist, so the scan finds no
            // matching track and marks its cover and lyrics as missing in the signature.
            String defaultMetadata = """
                {
                  "tracks": {
                    "example.ogg": {
                      "title": "Example Track",
                      "artist": "Unknown Artist",
                      "thumbnail": "covers/example.png",
                      "lyrics": "lyrics/example.txt"
                    }
                  }
                }
            """;
            Files.writeString(METADATA_FILE, defaultMetadata, StandardCharsets.UTF_8);
            IngameMusicPlayer.LOGGER.info("Created metadata template: {}", METADATA_FILE);
        } catch (IOException e) {
            IngameMusicPlayer.LOGGER.error("Failed to create metadata.json", e);
        }
    }

    /**
     * Main scanning loop - runs periodically
     */
    private void scanLoop() {
        while (running) {
            try {
                Thread.sleep(5000); // Scan every 5 seconds
                performScan();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before leaving, so the thread ends with its
                // interrupted state intact.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Perform a single scan of the music directory
     */
    private void performScan() {
        try {
            List<Path> trackPaths = new ArrayList<>();

            // Find all audio files (.ogg, .mp3)
            if (Files.exists(MUSIC_DIR)) {
                // Files.walk descends into every subfolder, covers and lyrics included, but only
                // files with an audio extension are kept.
                try (Stream<Path> paths = Files.walk(MUSIC_DIR)) {
                    paths
                        .filter(Files::isRegularFile)
                        .filter(TrackImportService::isAudioFile)
                        .forEach(trackPaths::add);
                }
            }

            // Sorting makes the signature independent of the order the walk returns files in.
            trackPaths.sort(Comparator.comparing(path -> path.toString().toLowerCase(Locale.ROOT)));

            // Load metadata
            TrackMetadata metadata = loadMetadata();
            String scanSignature = buildScanSignature(trackPaths, metadata);
            if (scanSignature.equals(lastScanSignature)) {
                return;
            }

            // Create MusicTrack objects
            List<MusicTrack> tracks = new ArrayList<>(trackPaths.size());
            for (Path path : trackPaths) {
                tracks.add(new MusicTrack(path));
            }

            // Apply metadata to tracks
            for (MusicTrack track : tracks) {
                // Metadata is matched by bare file name, so audio files with the same name in
                // different subfolders share one entry.
                String filename = track.getFilePath().getFileName().toString();
                TrackMetadata.TrackInfo info = metadata.getTrackInfo(filename);

                if (info != null) {
                    track.setTitle(info.getTitle());
                    track.setArtist(info.getArtist());

                    Path thumbnailPath = resolveMetadataPath(info.getThumbnail());
                    // Cover and lyrics paths are set only when the file exists, so an entry
                    // pointing to a missing file still applies its title and artist.
                    if (thumbnailPath != null && Files.isRegularFile(thumbnailPath)) {
                        track.setThumbnailPath(thumbnailPath);
                    }

                    Path lyricsPath = resolveMetadataPath(info.getLyrics());
                    if (lyricsPath != null && Files.isRegularFile(lyricsPath)) {
                        track.setLyricsPath(lyricsPath);
                    }
                }
            }

            // The playlist is ordered by display name, ignoring case, not by the path order used
            // for the signature.
            tracks.sort(Comparator.comparing(track -> track.getDisplayName().toLowerCase(Locale.ROOT)));

            // Update audio player playlist
            AudioPlayer.getInstance().updatePlaylist(tracks);
            // Stored only after updatePlaylist returns. If the walk or signature fails with an I/O
            // error, the old signature stays and the next scan tries again.
            lastScanSignature = scanSignature;

            if (tracks.size() != lastTrackCount) {
                lastTrackCount = tracks.size();
                IngameMusicPlayer.LOGGER.info("Discovered {} track(s)", tracks.size());
            }

        } catch (IOException | UncheckedIOException e) {
            // The walk reports a folder that can't be read or vanished midway unchecked; the next
            // periodic scan tries again.
            IngameMusicPlayer.LOGGER.error("Error scanning music directory", e);
        }
    }

    /**
     * Load metadata from metadata.json
     */
    private TrackMetadata loadMetadata() {
        // A read or parse failure, or a null from fromJson, falls back to an empty TrackMetadata,
        // so the scan still lists the bare files.
        if (Files.exists(METADATA_FILE)) {
            try {
                String json = Files.readString(METADATA_FILE, StandardCharsets.UTF_8);
                TrackMetadata metadata = TrackMetadata.fromJson(json);
                if (metadata != null) {
                    return metadata;
                }
            } catch (Exception e) {
                IngameMusicPlayer.LOGGER.warn("Failed to load metadata.json", e);
            }
        }

        return new TrackMetadata();
    }

    /**
     * The metadata file itself is included, so any edit that changes its time or size, such as a
     * renamed title, forces a rebuild even when no audio file changed.
     */
    private String buildScanSignature(List<Path> trackPaths, TrackMetadata metadata) throws IOException {
        StringBuilder signature = new StringBuilder();
        appendPathState(signature, "metadata", METADATA_FILE);

        for (Path path : trackPaths) {
            appendPathState(signature, "track", path);
        }

        for (TrackMetadata.TrackInfo info : metadata.getAllTracks().values()) {
            Path thumbnailPath = resolveMetadataPath(info.getThumbnail());
            if (thumbnailPath != null) {
                appendPathState(signature, "thumbnail", thumbnailPath);
            }

            Path lyricsPath = resolveMetadataPath(info.getLyrics());
            if (lyricsPath != null) {
                appendPathState(signature, "lyrics", lyricsPath);
            }
        }

        return signature.toString();
    }

    private void appendPathState(StringBuilder signature, String label, Path path) throws IOException {
        // Normalizing to an absolute path gives the same text for a file however it was
        // referenced, so the signature only changes when the state on disk changes.
        Path normalizedPath = path.toAbsolutePath().normalize();
        signature.append(label).append(':').append(normalizedPath).append(':');

        if (Files.isRegularFile(normalizedPath)) {
            signature.append(Files.getLastModifiedTime(normalizedPath).toMillis())
                    .append(':')
                    .append(Files.size(normalizedPath));
        } else {
            // A missing file is recorded too, so a referenced cover appearing later changes the
            // signature and triggers a rescan.
            signature.append("missing");
        }

        signature.append('\n');
    }

    /**
     * Relative values resolve against the music folder; absolute ones are kept. Blank or null
     * means none, and so does a value the file system can't hold as a path.
     */
    private Path resolveMetadataPath(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }

        Path path;
        try {
            path = Path.of(value);
        } catch (InvalidPathException e) {
            return null;
        }
        if (!path.isAbsolute()) {
            path = MUSIC_DIR.resolve(path);
        }
        // Normalizing removes "." and ".." segments, so "covers/../a.png" resolves to the same
        // path as "a.png".
        return path.normalize();
    }
}
