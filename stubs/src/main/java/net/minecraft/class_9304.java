// Стенд-ин Minecraft: ItemEnchantmentsComponent (зачарования предмета и их уровни).
package net.minecraft;

import java.util.Map;

public final class class_9304 {
    final Map<class_6880<class_1887>, Integer> levels;

    class_9304(Map<class_6880<class_1887>, Integer> levels) {
        this.levels = levels;
    }
}
