package net.minecraft;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

/**
 * Stand-in for the game's text renderer: one small AWT font, measured in screen pixels.
 */
public class class_327 {
    /**
     * Widths follow an AWT font, not the game's.
     */
    static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 8);

    final FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(FONT);

    public int method_1727(String text) {
        return metrics.stringWidth(text);
    }

    /**
     * The longest start of the text that fits the width.
     */
    public String method_27523(String text, int width) {
        int end = 0;
        while (end < text.length() && method_1727(text.substring(0, end + 1)) <= width) {
            end++;
        }
        return text.substring(0, end);
    }
}
