// Стенд-ин Minecraft: RegistryByteBuf (буфер пакетов игрового состояния).
package net.minecraft;

import io.netty.buffer.ByteBuf;

public class class_9129 extends class_2540 {
    public class_9129(ByteBuf buf) {
        super(buf);
    }
}
