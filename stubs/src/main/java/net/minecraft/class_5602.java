// Стенд-ин Minecraft: EntityModelLayers (слои моделей игрока).
package net.minecraft;

public class class_5602 {
    public static final class_5601 field_27577 = new class_5601("player");
    public static final class_5601 field_27581 = new class_5601("player_slim");
}
