// Замена Cloth Config: строка настроек (название, текущее значение, границы, куда сохранить).
package me.shedaniel.clothconfig2.api;

import net.minecraft.class_2561;

import java.util.function.Consumer;

/**
 * Real Cloth Config makes this abstract, with one subclass per entry type; here kind selects the
 * behaviour.
 */
public class AbstractConfigListEntry<T> {
    public enum Kind { TOGGLE, TEXT, INT, ENUM }

    public final Kind kind;
    public final class_2561 name;
    public T value;
    public final Integer min;
    public final Integer max;
    public final Class<?> enumClass;
    private final Consumer<T> saveConsumer;

    public AbstractConfigListEntry(Kind kind, class_2561 name, T value, Integer min, Integer max, Class<?> enumClass, Consumer<T> saveConsumer) {
        this.kind = kind;
        this.name = name;
        this.value = value;
        this.min = min;
        this.max = max;
        this.enumClass = enumClass;
        this.saveConsumer = saveConsumer;
    }

    public void save() {
        if (saveConsumer != null) saveConsumer.accept(value);
    }
}
