package net.minecraft;

import java.nio.file.Path;
import java.util.List;

/**
 * Stand-in for the game's screen: the game gives it its client, text renderer and scaled size, draws
 * it every frame and hands it the input. What a screen does not take is dropped, but Escape closes it.
 */
public abstract class class_437 {
    private final class_2561 title;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    public class_2561 method_25440() {
        return title;
    }

    /**
     * The game's side of opening a screen.
     */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22793 = client.textRenderer;
        this.field_22789 = width;
        this.field_22790 = height;
        method_25426();
    }

    protected void method_25426() {
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    public boolean method_25421() {
        return true;
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double amount) {
        return false;
    }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape always closes here, while the game first asks the screen whether Escape may close
        // it and lets it override closing.
        if (keyCode == 256) {
            class_310.method_1551().method_1507(null);
            return true;
        }
        return false;
    }

    public boolean method_25400(char chr, int modifiers) {
        return false;
    }

    public void method_29638(List<Path> paths) {
    }
}
