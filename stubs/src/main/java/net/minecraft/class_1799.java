// Стенд-ин Minecraft: ItemStack (предмет, количество, компоненты).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, 0);
    private final class_1792 item;
    private final int count;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean method_7960() {
        return item == null || count <= 0;
    }

    public class_1792 method_7909() {
        return item;
    }

    public int method_7947() {
        return count;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> void method_57379(class_9331<? super T> type, T value) {
        components.put(type, value);
    }

    /** Имя: custom_name, иначе имя предмета. */
    public class_2561 method_7964() {
        class_2561 custom = method_57824(class_9334.field_49631);
        return custom != null ? custom : item.method_7848();
    }
}
