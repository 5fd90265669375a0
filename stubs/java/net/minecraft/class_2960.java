package net.minecraft;

/**
 * Stand-in for the game's resource id; equal ids name the same texture.
 */
public record class_2960(String namespace, String path) {
    /**
     * There is no character check, unlike the game's, which throws.
     */
    public static class_2960 method_43902(String namespace, String path) {
        return new class_2960(namespace, path);
    }
}
