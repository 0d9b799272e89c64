// Стенд-ин Minecraft: HeldItemRenderer; пустая основная рука рисуется рукой игрока, как в ванили.
package net.minecraft;

public class class_759 {
    private final class_898 dispatcher;

    public class_759(class_898 dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void method_3228(class_742 player, float tickDelta, float pitch, class_1268 hand, float swingProgress, class_1799 item,
                            float equipProgress, class_4587 matrices, class_4597 vertexConsumers, int light) {
        // Only an empty main hand is drawn here; held items and the off hand draw nothing, unlike
        // the game.
        if (hand == class_1268.field_5808 && item.method_7960()) {
            dispatcher.method_3953(player).method_4220(matrices, vertexConsumers, light, player);
        }
    }
}
