// Стенд-ин Minecraft: EntityModelLoader; строит дерево частей модели игрока (передние грани развёртки скина 64x64).
package net.minecraft;

public class class_5599 {
    public class_630 method_32072(class_5601 layer) {
        int arm = layer == class_5602.field_27581 ? 3 : 4;
        // Parts are fixed flat rectangles here, not built from Minecraft's model definitions.
        return new class_630(0, 0, 0, 0, 0, 0)
                .child("head", new class_630(-4, -8, 8, 8, 8, 8))
                .child("hat", new class_630(-4, -8, 8, 8, 40, 8))
                .child("body", new class_630(-4, 0, 8, 12, 20, 20))
                .child("right_arm", new class_630(-4 - arm, 0, arm, 12, 44, 20))
                .child("left_arm", new class_630(4, 0, arm, 12, 36, 52))
                .child("right_leg", new class_630(-4, 12, 4, 12, 4, 20))
                .child("left_leg", new class_630(0, 12, 4, 12, 20, 52));
    }
}
