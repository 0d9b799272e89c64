// Стенд-ин Minecraft: LivingEntity (повороты тела и головы).
package net.minecraft;

import java.util.UUID;

public class class_1309 extends class_1297 {
    public float field_6283;
    public float field_6241;
    public float field_6259;

    public class_1309(String name, UUID uuid) {
        super(name, uuid);
    }
}
