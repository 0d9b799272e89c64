// Стенд-ин Minecraft: ItemStack (предмет, количество, компоненты).
package net.minecraft;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, 0);
    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean method_7960() {
        // Only a null item or a count of zero or less counts as empty here, whereas Minecraft also
        // treats air as empty.
        return item == null || count <= 0;
    }

    public class_1792 method_7909() {
        return item;
    }

    public int method_7947() {
        return count;
    }

    public void method_7939(int count) {
        this.count = count;
    }

    public void method_7933(int amount) {
        this.count += amount;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> void method_57379(class_9331<? super T> type, T value) {
        components.put(type, value);
    }

    /** Зачарование с уровнем в компонент enchantments. */
    public void method_7978(class_6880<class_1887> enchantment, int level) {
        class_9304 current = method_57824(class_9334.field_49633);
        Map<class_6880<class_1887>, Integer> levels = new java.util.LinkedHashMap<>(current == null ? Map.of() : current.levels);
        levels.put(enchantment, level);
        method_57379(class_9334.field_49633, new class_9304(levels));
    }

    /** Картинка для подсказки (у ванильных предметов нет). */
    public Optional<class_5632> method_32347() {
        // This is always empty in this stub, whereas Minecraft asks the item, and bundles return
        // data.
        return Optional.empty();
    }

    /** Строки подсказки, как в ванили: имя, зачарования, описание, затем то, что добавят моды через ItemTooltipCallback. */
    public List<class_2561> method_7950(class_1792.class_9635 context, class_1657 player, class_1836 type) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(method_7964());
        class_9304 enchantments = method_57824(class_9334.field_49633);
        // Each enchantment line here is its id followed by the level as a plain number, whereas
        // Minecraft shows the translated name with a Roman numeral.
        if (enchantments != null) enchantments.levels.forEach((e, level) -> lines.add(class_2561.method_43470(e.value.id + " " + level)));
        class_9290 lore = method_57824(class_9334.field_49632);
        if (lore != null) lines.addAll(lore.lines);
        ItemTooltipCallback.EVENT.invoker().getTooltip(this, context, type, lines);
        return lines;
    }

    /** Имя: custom_name, иначе имя предмета. */
    public class_2561 method_7964() {
        class_2561 custom = method_57824(class_9334.field_49631);
        return custom != null ? custom : item.method_7848();
    }
}
