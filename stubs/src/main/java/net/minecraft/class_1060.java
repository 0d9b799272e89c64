// Стенд-ин Minecraft: TextureManager; хранит зарегистрированные текстуры, остальные берёт из ресурсов или отдаёт "missing".
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private static final class_1044 MISSING = new class_1044() {
    };
    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();
    private final class_3300 resources;

    public class_1060(class_3300 resources) {
        this.resources = resources;
    }

    public void method_4616(class_2960 id, class_1044 texture) {
        textures.put(id, texture);
    }

    public class_1044 method_4619(class_2960 id) {
        // A failed or absent load is cached as MISSING, which holds no image, so image() gives
        // null. Vanilla's missing texture has real pixels.
        return textures.computeIfAbsent(id, key -> resources.method_14486(key).map(resource -> {
            try (var in = resource.method_14482()) {
                return (class_1044) new class_1043(class_1011.method_4309(in));
            } catch (Exception e) {
                return MISSING;
            }
        }).orElse(MISSING));
    }

    public void method_4615(class_2960 id) {
        textures.remove(id);
    }

    /** Картинка текстуры для рисования; null, если её нет. */
    public class_1011 image(class_2960 id) {
        return id != null && method_4619(id) instanceof class_1043 t ? t.method_4525() : null;
    }
}
