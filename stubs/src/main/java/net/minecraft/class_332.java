// Стенд-ин Minecraft: DrawContext; рисует в картинку кадра через Java2D (координаты GUI, масштаб окна уже в Graphics2D),
// со сдвигом и масштабом своего MatrixStack.
package net.minecraft;

import org.joml.Matrix4f;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.List;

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
        return drawText(textRenderer, text, x, y, color, shadow);
    }

    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return drawText(textRenderer, text, x, y, color, true);
    }

    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        return drawString(textRenderer, text, x, y, color, true);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        drawText(textRenderer, text, centerX - textRenderer.method_27525(text) / 2, y, color, true);
    }

    /** Текст по частям: у части со своим цветом стиля — этот цвет. */
    private int drawText(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        if (!(text instanceof class_5250 mutable)) return drawString(textRenderer, text.getString(), x, y, color, shadow);
        class_5251 own = mutable.style().color();
        int segmentColor = own != null ? own.rgb() | color & 0xFF000000 : color;
        x = drawString(textRenderer, mutable.ownString(), x, y, segmentColor, shadow) - (shadow ? 1 : 0);
        for (class_2561 sibling : mutable.siblings()) x = drawText(textRenderer, sibling, x, y, segmentColor, shadow) - (shadow ? 1 : 0);
        return x + (shadow ? 1 : 0);
    }

    private int drawString(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        // Also logs each string to the client's frame text list; the game does not.
        class_310.method_1551().frameText.add(text);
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

    /** Всплывающая подсказка: строки в тёмной рамке у курсора. */
    public void method_51434(class_327 textRenderer, List<class_2561> lines, int x, int y) {
        int width = 0;
        for (class_2561 line : lines) width = Math.max(width, textRenderer.method_27525(line));
        // Placed at cursor plus (12, -12) with no shift to stay on screen; the game moves tooltips
        // back inside the window.
        int left = x + 12, top = y - 12, height = lines.size() * 10;
        method_25294(left - 3, top - 3, left + width + 3, top + height + 1, 0xF0100010);
        for (int i = 0; i < lines.size(); i++) drawText(textRenderer, lines.get(i), left, top + i * 10, 0xFFFFFF, true);
    }

    /** Часть текстуры (u, v, w, h) из картинки размера textureWidth x textureHeight. */
    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        class_1011 image = class_310.method_1551().method_1531().image(texture);
        Graphics2D graphics = graphics();
        // A missing image gives a flat gray fill here, where the game draws its missing-texture
        // pattern.
        if (image == null) {
            graphics.setColor(new Color(0xFF8B8B8B, true));
            graphics.fillRect(x, y, width, height);
        } else {
            int sx = image.method_4307() / textureWidth, sy = image.method_4323() / textureHeight;
            graphics.drawImage(image.image(), x, y, x + width, y + height, (int) u * sx, (int) v * sy, ((int) u + width) * sx, ((int) v + height) * sy, null);
        }
        graphics.dispose();
    }

    /** Предмет: цветной квадрат 16x16 с первой буквой его id. */
    public void method_51427(class_1799 stack, int x, int y) {
        if (stack.method_7960()) return;
        // No item model is drawn: a square colored by the id's hash with the first letter after
        // the colon.
        String id = stack.method_7909().toString();
        method_25294(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | id.hashCode() & 0x7F7F7F);
        String letter = id.substring(id.indexOf(':') + 1, id.indexOf(':') + 2).toUpperCase();
        drawString(class_310.method_1551().field_1772, letter, x + 5, y + 4, 0xFFFFFF, true);
    }

    public void method_51431(class_327 textRenderer, class_1799 stack, int x, int y) {
        // Count only; the game also draws durability bars and cooldown overlays.
        if (stack.method_7947() > 1) {
            String count = String.valueOf(stack.method_7947());
            drawString(textRenderer, count, x + 17 - textRenderer.method_1727(count), y + 9, 0xFFFFFF, true);
        }
    }
}
