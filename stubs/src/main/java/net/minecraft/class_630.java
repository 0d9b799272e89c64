// Стенд-ин Minecraft: ModelPart; рисуется плоской передней гранью своей области текстуры, с детьми.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class class_630 {
    private final int x, y, w, h, u, v;
    private final Map<String, class_630> children = new LinkedHashMap<>();
    public float field_3654;
    public float field_3675;
    public boolean field_3665 = true;

    public class_630(int x, int y, int w, int h, int u, int v) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.u = u;
        this.v = v;
    }

    public class_630 child(String name, class_630 part) {
        children.put(name, part);
        return this;
    }

    public class_630 method_32086(String name) {
        class_630 part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public void method_17138(class_630 other) {
        field_3654 = other.field_3654;
        field_3675 = other.field_3675;
    }

    public int width() {
        return w;
    }

    public void method_22698(class_4587 matrices, class_4588 vertices, int light, int overlay) {
        if (!field_3665) return;
        // Only the flat front face is drawn; rotations, light and overlay are ignored, unlike
        // Minecraft, which draws rotated cuboids.
        if (w > 0) vertices.drawFace(matrices.pose(), x, y, w, h, u, v);
        for (class_630 child : children.values()) child.method_22698(matrices, vertices, light, overlay);
    }
}
