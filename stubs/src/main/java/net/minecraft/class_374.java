// Стенд-ин Minecraft: ToastManager; тосты печатаются и показываются в кадре.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_374 {
    public final List<class_370> toasts = new CopyOnWriteArrayList<>();

    public void method_1999(class_368 toast) {
        // Non-system toasts are dropped; the game shows them.
        if (toast instanceof class_370 system) {
            toasts.add(system);
            System.out.println("[TOAST] " + system.title().getString() + ": " + system.description().getString());
        }
    }
}
