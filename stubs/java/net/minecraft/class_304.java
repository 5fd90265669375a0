package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's key binding: the game counts each press of its key while no screen is open.
 */
public class class_304 {
    /**
     * Filled by the loader API's KeyBindingHelper stand-in.
     */
    public static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    private final int keyCode;
    private int timesPressed;

    /**
     * Only the key code is kept; the name, type and category are ignored.
     */
    public class_304(String translationKey, class_3675.class_307 type, int keyCode, String category) {
        this.keyCode = keyCode;
    }

    /**
     * True once for each press counted since the last call.
     */
    public synchronized boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public boolean method_1417(int keyCode, int scanCode) {
        return keyCode == this.keyCode;
    }

    /**
     * The game's side: a key pressed with no screen open counts on every binding of that key.
     */
    static void onKeyPressed(int keyCode) {
        for (class_304 binding : REGISTERED) {
            if (binding.keyCode == keyCode) {
                synchronized (binding) {
                    binding.timesPressed++;
                }
            }
        }
    }
}
