// Стенд-ин Minecraft: TextRenderer; меряет текст тем же шрифтом Java2D, которым рисует DrawContext.
package net.minecraft;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class class_327 {
    public static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 8);
    private static final FontMetrics METRICS;

    static {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        METRICS = g.getFontMetrics(FONT);
        g.dispose();
    }

    public final int field_2000 = 9;

    public int method_1727(String text) {
        // Widths come from Java2D font metrics rather than from Minecraft's own glyph widths.
        return METRICS.stringWidth(text);
    }

    /** Начало строки, которое помещается в ширину. */
    public String method_27523(String text, int width) {
        int end = text.length();
        while (end > 0 && method_1727(text.substring(0, end)) > width) end--;
        return text.substring(0, end);
    }

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }
}
