// Замена Cloth Config: построитель строки настроек (значение по умолчанию, границы числа, куда сохранить).
package me.shedaniel.clothconfig2.api;

import net.minecraft.class_2561;

import java.util.function.Consumer;

public class FieldBuilder<T> {
    private final AbstractConfigListEntry.Kind kind;
    private final class_2561 name;
    private final T value;
    private final Class<?> enumClass;
    private Integer min;
    private Integer max;
    private Consumer<T> saveConsumer;

    FieldBuilder(AbstractConfigListEntry.Kind kind, class_2561 name, T value, Class<?> enumClass) {
        this.kind = kind;
        this.name = name;
        this.value = value;
        this.enumClass = enumClass;
    }

    public FieldBuilder<T> setDefaultValue(T defaultValue) {
        // Ignores the default, unlike Cloth Config, which keeps it for the entry's reset button.
        return this;
    }

    public FieldBuilder<T> setMin(int min) {
        this.min = min;
        return this;
    }

    public FieldBuilder<T> setMax(int max) {
        this.max = max;
        return this;
    }

    public FieldBuilder<T> setSaveConsumer(Consumer<T> saveConsumer) {
        this.saveConsumer = saveConsumer;
        return this;
    }

    public AbstractConfigListEntry<T> build() {
        return new AbstractConfigListEntry<>(kind, name, value, min, max, enumClass, saveConsumer);
    }
}
