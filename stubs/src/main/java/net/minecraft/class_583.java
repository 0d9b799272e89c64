// Стенд-ин Minecraft: EntityModel.
package net.minecraft;

public abstract class class_583<T> {
    public boolean field_3449;
    public boolean field_3448;

    public abstract void method_60879(class_4587 matrices, class_4588 vertices, int light, int overlay);
}
