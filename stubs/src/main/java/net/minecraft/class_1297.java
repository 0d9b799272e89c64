// Стенд-ин Minecraft: Entity (имя и UUID).
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private final class_2561 name;
    private final UUID uuid;

    public class_1297(String name, UUID uuid) {
        this.name = class_2561.method_43470(name);
        this.uuid = uuid;
    }

    public class_2561 method_5477() {
        return name;
    }

    public UUID method_5667() {
        return uuid;
    }
}
