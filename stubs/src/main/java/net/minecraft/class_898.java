// Стенд-ин Minecraft: EntityRenderDispatcher; рендерер игрока выбирается по модели его SkinTextures, как в ванили.
package net.minecraft;

public class class_898 {
    private final class_1007 wide;
    private final class_1007 slim;
    private boolean renderShadows = true;

    public class_898(class_5617.class_5618 ctx) {
        this.wide = new class_1007(ctx, false);
        this.slim = new class_1007(ctx, true);
    }

    public class_1007 method_3953(class_742 player) {
        return player.method_52814().comp_1629() == class_8685.class_7920.field_41122 ? slim : wide;
    }

    public void method_3948(boolean value) {
        renderShadows = value;
    }

    public void method_3954(class_1297 entity, double x, double y, double z, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        // Only players are drawn, and the shadow setting is stored but never read, unlike
        // Minecraft, which renders every entity type.
        if (!(entity instanceof class_742 player)) return;
        matrices.method_22903();
        matrices.method_46416((float) x, (float) y, (float) z);
        method_3953(player).method_4215(player, yaw, tickDelta, matrices, vertexConsumers, light);
        matrices.method_22909();
    }
}
