// Стенд-ин Minecraft: RenderLayer (здесь только текстура, которой рисовать).
package net.minecraft;

/**
 * Holds only a texture, whereas vanilla layers also differ in shader and blending.
 */
public record class_1921(class_2960 texture) {
    public static class_1921 method_23578(class_2960 texture) {
        return new class_1921(texture);
    }

    public static class_1921 method_23580(class_2960 texture) {
        return new class_1921(texture);
    }

    public static class_1921 method_23572(class_2960 texture) {
        return new class_1921(texture);
    }
}
