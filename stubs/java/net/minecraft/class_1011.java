/*
 * Keeps an image as an ARGB AWT image; close does nothing here, unlike the game's native image,
 * which frees its native memory.
 */
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the game's native image, kept as an ARGB AWT image.
 */
public class class_1011 implements AutoCloseable {
    final BufferedImage image;
    private final class_1012 format;

    public class_1011(class_1012 format, int width, int height, boolean useStb) {
        this.format = format;
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Reads a PNG or JPG.
     */
    public static class_1011 method_4309(InputStream input) throws IOException {
        BufferedImage read = ImageIO.read(input);
        if (read == null) {
            throw new IOException("Not a PNG or JPG image");
        }
        class_1011 result = new class_1011(class_1012.field_4997, read.getWidth(), read.getHeight(), false);
        result.image.createGraphics().drawImage(read, 0, 0, null);
        return result;
    }

    public int method_4307() {
        return image.getWidth();
    }

    public int method_4323() {
        return image.getHeight();
    }

    public class_1012 method_4318() {
        return format;
    }

    public int method_4315(int x, int y) {
        return image.getRGB(x, y);
    }

    public void method_4305(int x, int y, int color) {
        image.setRGB(x, y, color);
    }

    @Override
    public void close() {
    }

    public enum class_1012 {
        /** Four 8-bit channels. */
        field_4997
    }
}
