// Стенд-ин Fabric API: регистрация клавиш мода.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    public static class_304 registerKeyBinding(class_304 binding) {
        // Unlike Fabric, registering the same binding twice does not throw.
        class_304.ALL.add(binding);
        return binding;
    }
}
