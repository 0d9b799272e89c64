// Стенд-ин Minecraft: PlayerEntityRenderer. Те же вызовы, что в ванили (getTexture, SkinTextures, модель, руки),
// рисует плоскую фигуру игрока текстурой скина и метку плаща, если плащ задан.
package net.minecraft;

public class class_1007 extends class_922<class_742, class_591<class_742>> {
    private final class_630 capeMark = new class_630(6, 0, 10, 16, 1, 1);

    public class_1007(class_5617.class_5618 ctx, boolean slim) {
        super(ctx, new class_591<>(ctx.method_32167(slim ? class_5602.field_27581 : class_5602.field_27577), slim));
    }

    public class_591<class_742> model() {
        return field_4737;
    }

    /**
     * Vanilla renders the posed model plus feature layers such as armor and the cape. This draws
     * only the model, shifted down 1.5 units, and a small box textured with the cape. It ignores
     * yaw and tickDelta.
     */
    public void method_4215(class_742 player, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        matrices.method_22903();
        matrices.method_46416(0, -1.5F, 0);
        field_4737.method_60879(matrices, vertexConsumers.getBuffer(class_1921.method_23580(method_4216(player))), light, class_4608.field_21444);
        class_2960 cape = player.method_52814().comp_1627();
        if (cape != null) capeMark.method_22698(matrices, vertexConsumers.getBuffer(class_1921.method_23580(cape)), light, class_4608.field_21444);
        matrices.method_22909();
    }

    public class_2960 method_4216(class_742 player) {
        return player.method_52814().comp_1626();
    }

    public void method_4220(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player) {
        renderArm(matrices, vertexConsumers, light, player, field_4737.field_3401);
    }

    public void method_4221(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player) {
        renderArm(matrices, vertexConsumers, light, player, field_4737.field_27433);
    }

    private void renderArm(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player, class_630 arm) {
        class_2960 texture = player.method_52814().comp_1626();
        arm.method_22698(matrices, vertexConsumers.getBuffer(class_1921.method_23578(texture)), light, class_4608.field_21444);
    }
}
