// Стенд-ин Minecraft: NbtCompound (именованные элементы NBT; toString — SNBT).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class class_2487 implements class_2520 {
    /**
     * Keeps insertion order, so keys and SNBT output follow the order of puts, whereas vanilla
     * uses an unordered hash map.
     */
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    /** Число или массив чисел NBT других типов: 1 byte, 2 short, 4 long, 5 float, 6 double, 11 int[]. */
    public record Value(byte type, Object value) implements class_2520 {
        @Override
        public byte method_10711() {
            return type;
        }

        @Override
        public class_2520 method_10707() {
            return this;
        }

        @Override
        public String toString() {
            if (value instanceof int[] ints) {
                StringBuilder sb = new StringBuilder("[I;");
                for (int i = 0; i < ints.length; i++) sb.append(i > 0 ? "," : "").append(ints[i]);
                return sb.append(']').toString();
            }
            return value + switch (type) {
                case 1 -> "b";
                case 2 -> "s";
                case 4 -> "L";
                case 5 -> "f";
                default -> "d";
            };
        }
    }

    @Override
    public byte method_10711() {
        return 10;
    }

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        entries.forEach((k, v) -> copy.entries.put(k, v.method_10707()));
        return copy;
    }

    @Override
    public class_2520 method_10707() {
        return method_10553();
    }

    public class_2520 method_10566(String key, class_2520 value) {
        return entries.put(key, value);
    }

    public void method_10582(String key, String value) {
        entries.put(key, class_2519.method_23256(value));
    }

    public void method_10569(String key, int value) {
        entries.put(key, class_2497.method_23247(value));
    }

    public void method_10556(String key, boolean value) {
        entries.put(key, new Value((byte) 1, (byte) (value ? 1 : 0)));
    }

    public void method_10575(String key, short value) {
        entries.put(key, new Value((byte) 2, value));
    }

    public void method_10549(String key, double value) {
        entries.put(key, new Value((byte) 6, value));
    }

    public void method_10539(String key, int[] value) {
        entries.put(key, new Value((byte) 11, value));
    }

    private Number number(String key) {
        class_2520 e = entries.get(key);
        if (e instanceof class_2497 i) return i.value();
        if (e instanceof Value v && v.value() instanceof Number n) return n;
        return 0;
    }

    public boolean method_10577(String key) {
        // Tests the whole int value, whereas vanilla tests only the low byte. A stored 256 gives
        // true here and false in vanilla.
        return number(key).intValue() != 0;
    }

    public short method_10568(String key) {
        return number(key).shortValue();
    }

    public double method_10574(String key) {
        return number(key).doubleValue();
    }

    public int[] method_10561(String key) {
        return entries.get(key) instanceof Value v && v.value() instanceof int[] ints ? ints : new int[0];
    }

    /** Список элементов типа type (пустой, если ключа нет или элементы другого типа). */
    public class_2499 method_10554(String key, int type) {
        if (entries.get(key) instanceof class_2499 list && (list.isEmpty() || list.get(0).method_10711() == type)) return list;
        return new class_2499();
    }

    public boolean method_33133() {
        return entries.isEmpty();
    }

    public class_2520 method_10580(String key) {
        return entries.get(key);
    }

    public Set<String> method_10541() {
        return entries.keySet();
    }

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    /** Есть ли ключ этого типа (99 — любое число). */
    public boolean method_10573(String key, int type) {
        class_2520 e = entries.get(key);
        if (e == null) return false;
        return e.method_10711() == type || type == 99 && (e instanceof class_2497 || e instanceof Value v && v.value() instanceof Number);
    }

    public class_2487 method_10562(String key) {
        return entries.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    public String method_10558(String key) {
        return entries.get(key) instanceof class_2519 s ? s.value() : "";
    }

    public int method_10550(String key) {
        return number(key).intValue();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, class_2520> e : entries.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            String key = e.getKey();
            sb.append(key.matches("[A-Za-z0-9._+-]+") ? key : class_2519.method_23256(key).toString()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
