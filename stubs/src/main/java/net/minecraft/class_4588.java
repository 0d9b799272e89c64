// Стенд-ин Minecraft: VertexConsumer; здесь рисует плоскую грань части модели из области текстуры прямо в кадр.
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class class_4588 {
    private final Graphics2D graphics;
    private final class_2960 texture;

    public class_4588(Graphics2D graphics, class_2960 texture) {
        this.graphics = graphics;
        this.texture = texture;
    }

    public class_2960 texture() {
        return texture;
    }

    /** Прямоугольник (x, y, w, h) в пикселях модели (1/16 блока) с областью текстуры (u, v, w, h). */
    public void drawFace(Matrix4f pose, int x, int y, int w, int h, int u, int v) {
        if (graphics == null) return;
        Vector3f a = pose.transformPosition(new Vector3f(x / 16f, y / 16f, 0));
        Vector3f b = pose.transformPosition(new Vector3f((x + w) / 16f, (y + h) / 16f, 0));
        int x0 = Math.round(Math.min(a.x, b.x)), y0 = Math.round(Math.min(a.y, b.y));
        int x1 = Math.round(Math.max(a.x, b.x)), y1 = Math.round(Math.max(a.y, b.y));
        class_1011 image = class_310.method_1551().method_1531().image(texture);
        if (image == null) {
            graphics.setColor(new Color(0xFF8A8A8A, true));
            graphics.fillRect(x0, y0, x1 - x0, y1 - y0);
            return;
        }
        BufferedImage img = image.image();
        int scale = Math.max(1, img.getWidth() / 64);
        if ((u + w) * scale > img.getWidth() || (v + h) * scale > img.getHeight()) return;
        graphics.drawImage(img, x0, y0, x1, y1, u * scale, v * scale, (u + w) * scale, (v + h) * scale, null);
    }
}
