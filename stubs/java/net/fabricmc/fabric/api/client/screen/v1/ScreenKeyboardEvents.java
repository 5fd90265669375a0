package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_437;

/**
 * Stand-in for the loader API's per-screen keyboard events: a key press reaches the screen only when
 * every allowKeyPress listener of that screen returns true.
 */
public final class ScreenKeyboardEvents {
    private static final Map<class_437, Event<AllowKeyPress>> ALLOW_KEY_PRESS = new WeakHashMap<>();

    private ScreenKeyboardEvents() {
    }

    /**
     * Only allowKeyPress is kept; the API has more key events.
     */
    public static synchronized Event<AllowKeyPress> allowKeyPress(class_437 screen) {
        return ALLOW_KEY_PRESS.computeIfAbsent(screen, key -> new Event<>(listeners -> (current, keyCode, scancode, modifiers) ->
                listeners.stream().allMatch(listener -> listener.allowKeyPress(current, keyCode, scancode, modifiers))));
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(class_437 screen, int key, int scancode, int modifiers);
    }
}
