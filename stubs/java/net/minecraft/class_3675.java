package net.minecraft;

/**
 * Stand-in for the game's input utilities; only the kind of a key binding's input.
 */
public final class class_3675 {
    private class_3675() {
    }

    /**
     * Keyboard keys only, unlike the game, which also has scan-code and mouse kinds.
     */
    public enum class_307 {
        /** A keyboard key, named by its GLFW key code. */
        field_1668
    }
}
