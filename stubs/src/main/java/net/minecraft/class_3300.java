// Стенд-ин Minecraft: ResourceManager; namespace:path читается из assets/<namespace>/<path> на пути классов.
package net.minecraft;

import java.util.Optional;

public class class_3300 {
    public Optional<class_3298> method_14486(class_2960 id) {
        String path = "assets/" + id.method_12836() + "/" + id.method_12832();
        if (class_3300.class.getClassLoader().getResource(path) == null) return Optional.empty();
        return Optional.of(new class_3298(path));
    }
}
