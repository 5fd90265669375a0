package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the game's draw context, drawing in screen pixels onto an AWT graphics.
 */
public class class_332 {
    private final Graphics2D graphics;
    private final Deque<Rectangle> clips = new ArrayDeque<>();

    public class_332(Graphics2D graphics) {
        this.graphics = graphics;
        graphics.setFont(class_327.FONT);
    }

    /**
     * Fills the box with an ARGB color, blended by its alpha.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /**
     * Draws text with its top at y; the shadow is the color at a quarter brightness, one pixel
     * down and right.
     */
    public void method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        int baseline = y + renderer.metrics.getAscent() - 1;
        if (shadow) {
            graphics.setColor(new Color((color & 0xFF000000) | (color & 0xFCFCFC) >> 2, true));
            graphics.drawString(text, x + 1, baseline + 1);
        }
        graphics.setColor(new Color(color, true));
        graphics.drawString(text, x, baseline);
    }

    /**
     * Pushes a clip rectangle, inside the one already pushed.
     */
    public void method_44379(int x1, int y1, int x2, int y2) {
        Rectangle clip = new Rectangle(x1, y1, x2 - x1, y2 - y1);
        if (!clips.isEmpty()) {
            clip = clip.intersection(clips.peek());
        }
        clips.push(clip);
        graphics.setClip(clip.isEmpty() ? new Rectangle() : clip);
    }

    public void method_44380() {
        clips.pop();
        graphics.setClip(clips.peek());
    }

    /**
     * Draws the region (u, v, regionWidth, regionHeight) of a registered texture, whose size is
     * taken as textureWidth × textureHeight, scaled into the box.
     */
    public void method_25293(class_2960 id, int x, int y, int width, int height, float u, float v,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        class_1043 texture = class_310.method_1551().method_1531().get(id);
        // This draws nothing for an unknown id; the game draws its missing-texture pattern
        // instead.
        if (texture == null) {
            return;
        }
        BufferedImage image = texture.image.image;
        float scaleX = (float) image.getWidth() / textureWidth, scaleY = (float) image.getHeight() / textureHeight;
        graphics.drawImage(image, x, y, x + width, y + height, Math.round(u * scaleX), Math.round(v * scaleY),
                Math.round((u + regionWidth) * scaleX), Math.round((v + regionHeight) * scaleY), null);
    }
}
