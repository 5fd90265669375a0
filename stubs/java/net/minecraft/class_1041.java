package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryUtil;

/**
 * Stand-in for the game's window. The game draws through the stand-in client's AWT window; this
 * holds a hidden GLFW window with no client API, so GLFW calls on the handle run. Without a display
 * it is made on GLFW's null platform, which has no input.
 */
public class class_1041 {
    private final long handle;

    class_1041(boolean display) {
        long window = MemoryUtil.NULL;
        if (!display) {
            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        }
        if (GLFW.glfwInit()) {
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
            window = GLFW.glfwCreateWindow(1, 1, "", MemoryUtil.NULL, MemoryUtil.NULL);
        }
        this.handle = window;
    }

    /**
     * This can be NULL if GLFW fails; the game's never is.
     */
    public long method_4490() {
        return handle;
    }

    void close() {
        if (handle != MemoryUtil.NULL) {
            GLFW.glfwDestroyWindow(handle);
            GLFW.glfwTerminate();
        }
    }
}
