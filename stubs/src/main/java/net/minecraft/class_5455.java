// Стенд-ин Minecraft: DynamicRegistryManager мира (реестры, которые в игре приходят с сервера: здесь зачарования).
package net.minecraft;

import java.util.Map;

public class class_5455 {
    private final Map<class_5321<?>, class_2378<?>> registries = Map.of(class_7924.field_41265, new class_2378<>(class_1887::new));

    @SuppressWarnings("unchecked")
    public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
        // Any key but the enchantment registry gives null in this stub, unlike Minecraft, which
        // throws IllegalStateException for a missing registry.
        return (class_2378<E>) registries.get(key);
    }
}
