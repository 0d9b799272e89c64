// Стенд-ин Minecraft: DrawContext; рисует в картинку кадра через Java2D (координаты GUI, масштаб окна уже в Graphics2D).
package net.minecraft;

import org.joml.Matrix4f;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public class class_332 {
    private final Graphics2D base;
    private final class_4587 matrices = new class_4587();

    public class_332(Graphics2D graphics) {
        this.base = graphics;
        graphics.setFont(class_327.FONT);
    }

    public class_4587 method_51448() {
        return matrices;
    }

    /** Graphics2D с текущим сдвигом и масштабом MatrixStack. */
    private Graphics2D graphics() {
        Graphics2D g = (Graphics2D) base.create();
        Matrix4f m = matrices.pose();
        g.transform(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        return g;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        Graphics2D graphics = graphics();
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        graphics.dispose();
    }

    public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return drawString(textRenderer, text.getString(), x, y, color, shadow);
    }

    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return drawString(textRenderer, text.getString(), x, y, color, true);
    }

    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        return drawString(textRenderer, text, x, y, color, true);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        String s = text.getString();
        drawString(textRenderer, s, centerX - textRenderer.method_1727(s) / 2, y, color, true);
    }

    private int drawString(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        Graphics2D graphics = graphics();
        int baseline = y + 7;
        if (shadow) {
            graphics.setColor(new Color((color & 0xFCFCFC) >> 2 | color & 0xFF000000, true));
            graphics.drawString(text, x + 1, baseline + 1);
        }
        graphics.setColor(new Color(color, true));
        graphics.drawString(text, x, baseline);
        graphics.dispose();
        return x + textRenderer.method_1727(text) + (shadow ? 1 : 0);
    }
}
