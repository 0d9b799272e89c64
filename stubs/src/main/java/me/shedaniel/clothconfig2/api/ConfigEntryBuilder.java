// Замена Cloth Config: построители строк настроек.
package me.shedaniel.clothconfig2.api;

import net.minecraft.class_2561;

/**
 * Cloth Config returns a separate builder type for each field kind; here all share FieldBuilder.
 */
public class ConfigEntryBuilder {
    public FieldBuilder<Boolean> startBooleanToggle(class_2561 name, boolean value) {
        return new FieldBuilder<>(AbstractConfigListEntry.Kind.TOGGLE, name, value, null);
    }

    public FieldBuilder<String> startStrField(class_2561 name, String value) {
        return new FieldBuilder<>(AbstractConfigListEntry.Kind.TEXT, name, value, null);
    }

    public FieldBuilder<Integer> startIntField(class_2561 name, int value) {
        return new FieldBuilder<>(AbstractConfigListEntry.Kind.INT, name, value, null);
    }

    public <E extends Enum<E>> FieldBuilder<E> startEnumSelector(class_2561 name, Class<E> type, E value) {
        return new FieldBuilder<>(AbstractConfigListEntry.Kind.ENUM, name, value, type);
    }
}
