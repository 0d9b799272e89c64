// Стенд-ин Minecraft: DataComponentTypes (пользовательские данные, имя, описание, зачарования и прочее, что ставит превью рюкзака).
package net.minecraft;

public class class_9334 {
    public static final class_9331<class_9279> field_49628 = new class_9331<>("minecraft:custom_data");
    public static final class_9331<Integer> field_49629 = new class_9331<>("minecraft:damage");
    public static final class_9331<class_9300> field_49630 = new class_9331<>("minecraft:unbreakable");
    public static final class_9331<class_2561> field_49631 = new class_9331<>("minecraft:custom_name");
    public static final class_9331<class_9290> field_49632 = new class_9331<>("minecraft:lore");
    public static final class_9331<class_9304> field_49633 = new class_9331<>("minecraft:enchantments");
    public static final class_9331<class_9280> field_49637 = new class_9331<>("minecraft:custom_model_data");
}
