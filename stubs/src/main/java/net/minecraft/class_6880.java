// Стенд-ин Minecraft: RegistryEntry (запись реестра со значением).
package net.minecraft;

public final class class_6880<T> {
    final T value;

    class_6880(T value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_6880<?> other && other.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
