package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

/**
 * Stand-in for the loader API's key binding registry: a registered binding counts the game's key
 * presses.
 */
public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    /**
     * There is no duplicate-id check, unlike the API.
     */
    public static class_304 registerKeyBinding(class_304 keyBinding) {
        class_304.REGISTERED.add(keyBinding);
        return keyBinding;
    }
}
