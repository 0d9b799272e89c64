// Стенд-ин Minecraft: PlayerEntity; UUID офлайн-игрока считается по имени, как в ванили.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class class_1657 extends class_1309 {
    private final class_1661 inventory = new class_1661();

    public class_1657(String name) {
        // Always the offline UUID; the game takes it from the profile.
        super(name, offlineUuid(name));
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
