/*
 * Reads every fabric.mod.json on the classpath and runs main, then client entrypoints. Unlike the
 * real loader, it takes each entrypoint only as a plain class name built with a no-argument
 * constructor, and it also fills the game's language map itself.
 */
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2561;

/**
 * Stand-in for the mod loader: the game directory is the working directory, and the mods are the
 * fabric.mod.json files on the classpath.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of("").toAbsolutePath().resolve("config");
    }

    /**
     * What the loader does at start: reads every mod's metadata and language file, then calls all
     * "main" entrypoints, then all "client" ones.
     */
    public void invokeEntrypoints() throws Exception {
        List<JsonObject> mods = new ArrayList<>();
        ClassLoader loader = FabricLoader.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                mods.add(mod);
                loadLanguage(loader, mod.get("id").getAsString());
            }
        }
        for (String kind : List.of("main", "client")) {
            for (JsonObject mod : mods) {
                JsonArray entrypoints = mod.getAsJsonObject("entrypoints").getAsJsonArray(kind);
                for (JsonElement entrypoint : entrypoints == null ? new JsonArray() : entrypoints) {
                    Object instance = Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance();
                    if (kind.equals("main")) {
                        ((ModInitializer) instance).onInitialize();
                    } else {
                        ((ClientModInitializer) instance).onInitializeClient();
                    }
                }
            }
        }
    }

    private static void loadLanguage(ClassLoader loader, String modId) throws IOException {
        try (InputStream input = loader.getResourceAsStream("assets/" + modId + "/lang/en_us.json")) {
            if (input != null) {
                JsonObject lang = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : lang.entrySet()) {
                    class_2561.LANGUAGE.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
    }
}
