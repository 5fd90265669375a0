package net.minecraft;

import java.awt.GraphicsEnvironment;
import java.awt.Graphics2D;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;

/**
 * Stand-in for the game client: it holds the open screen, ticks, draws the screen and routes input
 * as the game does. Coordinates are scaled screen pixels; key codes are GLFW's. The stand-in window
 * (standin.GameClient) drives it, and tests can drive it with no window.
 */
public class class_310 {
    private static class_310 instance;

    public class_437 field_1755;
    public final class_309 field_1774 = new class_309();
    final class_327 textRenderer = new class_327();
    private final class_1060 textureManager = new class_1060();
    private final class_1041 window = new class_1041(!GraphicsEnvironment.isHeadless());
    private final int width;
    private final int height;

    public class_310(int width, int height) {
        this.width = width;
        this.height = height;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /**
     * Opens a screen, or closes the open one with null.
     */
    public void method_1507(class_437 screen) {
        // Unlike the game, the old screen gets no removed() call, and null leaves no screen rather
        // than opening the title screen.
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, width, height);
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, width, height);
        }
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void render(Graphics2D graphics, int mouseX, int mouseY) {
        if (field_1755 != null) {
            // The frame delta is always 0 here, unlike the game's partial tick.
            field_1755.method_25394(new class_332(graphics), mouseX, mouseY, 0.0F);
        }
    }

    /**
     * With no screen open the press counts on the key bindings; else the screen's allowKeyPress
     * listeners may cancel it before the screen gets it.
     */
    public void keyPressed(int keyCode, int scanCode, int modifiers) {
        class_437 screen = field_1755;
        if (screen == null) {
            class_304.onKeyPressed(keyCode);
        } else if (ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, keyCode, scanCode, modifiers)) {
            screen.method_25404(keyCode, scanCode, modifiers);
        }
    }

    public void charTyped(char chr, int modifiers) {
        if (field_1755 != null) {
            field_1755.method_25400(chr, modifiers);
        }
    }

    public void mousePressed(double x, double y, int button) {
        if (field_1755 != null) {
            field_1755.method_25402(x, y, button);
        }
    }

    public void mouseDragged(double x, double y, int button, double deltaX, double deltaY) {
        if (field_1755 != null) {
            field_1755.method_25403(x, y, button, deltaX, deltaY);
        }
    }

    public void mouseReleased(double x, double y, int button) {
        if (field_1755 != null) {
            field_1755.method_25406(x, y, button);
        }
    }

    public void mouseScrolled(double x, double y, double amount) {
        if (field_1755 != null) {
            field_1755.method_25401(x, y, amount);
        }
    }

    public void filesDropped(List<Path> paths) {
        if (field_1755 != null) {
            field_1755.method_29638(paths);
        }
    }

    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        window.close();
    }
}
