// Стенд-ин Minecraft: Enchantment (запись реестра зачарований мира).
package net.minecraft;

public class class_1887 {
    final class_2960 id;

    public class_1887(class_2960 id) {
        this.id = id;
    }
}
