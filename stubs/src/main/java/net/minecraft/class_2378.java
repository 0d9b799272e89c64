// Стенд-ин Minecraft: Registry (значение по Identifier).
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class class_2378<T> {
    private final Map<class_2960, T> entries = new ConcurrentHashMap<>();
    private final Function<class_2960, T> factory;

    public class_2378(Function<class_2960, T> factory) {
        this.factory = factory;
    }

    /** Каждый id — своя запись (реестр всех ванильных предметов и атрибутов стенд-ин не перечисляет). */
    public T method_10223(class_2960 id) {
        return id == null ? null : entries.computeIfAbsent(id, factory);
    }

    public class_6880<T> method_47983(T value) {
        return new class_6880<>(value);
    }
}
