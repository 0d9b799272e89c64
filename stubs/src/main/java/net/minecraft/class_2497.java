// Стенд-ин Minecraft: NbtInt.
package net.minecraft;

public record class_2497(int value) implements class_2520 {
    public static class_2497 method_23247(int value) {
        return new class_2497(value);
    }

    @Override
    public byte method_10711() {
        return 3;
    }

    @Override
    public class_2520 method_10707() {
        return this;
    }

    public int method_10701() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
