package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's texture manager: textures by id, the same id again replaces one.
 */
public class class_1060 {
    private final Map<class_2960, class_1043> textures = new ConcurrentHashMap<>();

    /**
     * Replacing an id doesn't close the old texture here, unlike the game.
     */
    public void method_4616(class_2960 id, class_1043 texture) {
        textures.put(id, texture);
    }

    class_1043 get(class_2960 id) {
        return textures.get(id);
    }
}
