// Стенд-ин Minecraft: LivingEntityRenderer (хранит модель).
package net.minecraft;

public abstract class class_922<T extends class_1309, M extends class_583<T>> extends class_897<T> {
    protected M field_4737;

    /**
     * Unlike Minecraft's constructor, this one takes no shadow radius.
     */
    protected class_922(class_5617.class_5618 ctx, M model) {
        super(ctx);
        this.field_4737 = model;
    }
}
