// Стенд-ин Minecraft: PlayerInventory (36 ячеек основного инвентаря).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_1661 {
    public final List<class_1799> field_7547 = new ArrayList<>(Collections.nCopies(36, class_1799.field_8037));

    /** Кладёт стак в первую пустую ячейку; false, если места нет. */
    public boolean method_7394(class_1799 stack) {
        int free = field_7547.indexOf(class_1799.field_8037);
        if (free < 0) return false;
        field_7547.set(free, stack);
        return true;
    }
}
