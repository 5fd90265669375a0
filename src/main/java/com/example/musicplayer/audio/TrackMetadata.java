/*
 * Gson model of metadata.json: a map from audio file name to TrackInfo, whose title, artist,
 * thumbnail and lyrics strings may each be absent and then stay null. fromJson and toJson create
 * their own pretty-printing Gson, and each accessor keeps the map non-null except where Gson
 * itself returns null.
 */
package com.example.musicplayer.audio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Reads metadata.json for optional track display data.
 */
@Environment(EnvType.CLIENT)
public class TrackMetadata {
    /**
     * A JSON "tracks": null overwrites this default with null, which is why fromJson, getAllTracks
     * and toJson call ensureTracks.
     */
    @SerializedName("tracks")
    private Map<String, TrackInfo> tracks = new HashMap<>();

    @Environment(EnvType.CLIENT)
    public static class TrackInfo {
        @SerializedName("title")
        private String title;

        @SerializedName("artist")
        private String artist;

        @SerializedName("thumbnail")
        private String thumbnail;

        @SerializedName("lyrics")
        private String lyrics;

        public String getTitle() {
            return title;
        }

        public String getArtist() {
            return artist;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getLyrics() {
            return lyrics;
        }
    }

    /**
     * Returns null for a null name, a null map or an unknown name. Callers check for null before
     * reading fields.
     */
    public TrackInfo getTrackInfo(String filename) {
        if (filename == null || tracks == null) {
            return null;
        }
        return tracks.get(filename);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, TrackInfo> getAllTracks() {
        ensureTracks();
        return tracks;
    }

    /**
     * Load metadata from JSON string.
     */
    public static TrackMetadata fromJson(String json) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // Gson returns null for empty input, and that null is passed on to the caller without a
        // map being created.
        TrackMetadata metadata = gson.fromJson(json, TrackMetadata.class);
        if (metadata != null) {
            metadata.ensureTracks();
        }
        return metadata;
    }

    /**
     * Convert metadata to JSON string.
     */
    public String toJson() {
        ensureTracks();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(this);
    }

    private void ensureTracks() {
        if (tracks == null) {
            tracks = new HashMap<>();
        }
    }
}
