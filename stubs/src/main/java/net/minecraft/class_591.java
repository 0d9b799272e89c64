// Стенд-ин Minecraft: PlayerEntityModel (голова, шляпа, тело, руки широкие или тонкие, ноги).
package net.minecraft;

public class class_591<T> extends class_583<T> {
    private final class_630 root;
    public final boolean thinArms;
    public final class_630 field_3398;
    public final class_630 field_3394;
    public final class_630 field_3391;
    public final class_630 field_3401;
    public final class_630 field_27433;
    public boolean field_3400;

    public class_591(class_630 root, boolean thinArms) {
        this.root = root;
        this.thinArms = thinArms;
        // Only head, hat, body and arms are looked up; the game's model also holds legs and
        // outer-layer parts.
        this.field_3398 = root.method_32086("head");
        this.field_3394 = root.method_32086("hat");
        this.field_3391 = root.method_32086("body");
        this.field_3401 = root.method_32086("right_arm");
        this.field_27433 = root.method_32086("left_arm");
    }

    @Override
    public void method_60879(class_4587 matrices, class_4588 vertices, int light, int overlay) {
        root.method_22698(matrices, vertices, light, overlay);
    }
}
