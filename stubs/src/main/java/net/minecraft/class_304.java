// Стенд-ин Minecraft: KeyBinding; считает нажатия своей клавиши, wasPressed() тратит одно.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    public static final List<class_304> ALL = new CopyOnWriteArrayList<>();
    private final String translationKey;
    private final int code;
    private final String category;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.code = code;
        // Unlike Minecraft, the constructor does not register the binding, so onKeyPressed counts
        // presses for it only once it is in ALL.
        this.category = category;
    }

    public static void onKeyPressed(int code) {
        for (class_304 binding : ALL) {
            if (binding.code == code) binding.timesPressed++;
        }
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public String method_1431() {
        return translationKey;
    }

    public String method_1423() {
        return category;
    }
}
