// Стенд-ин Minecraft: ClientPlayerEntity (игрок этого клиента в мире).
package net.minecraft;

public class class_746 extends class_742 {
    public class_746(String name) {
        super(name);
    }
}
