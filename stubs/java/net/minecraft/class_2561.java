package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's text: a translation key, resolved from the mods' language files.
 */
public final class class_2561 {
    /**
     * Filled by the loader stand-in from each mod's assets/&lt;mod id&gt;/lang/en_us.json.
     */
    public static final Map<String, String> LANGUAGE = new ConcurrentHashMap<>();

    private final String key;

    private class_2561(String key) {
        this.key = key;
    }

    public static class_2561 method_43471(String key) {
        return new class_2561(key);
    }

    public String getString() {
        return LANGUAGE.getOrDefault(key, key);
    }
}
