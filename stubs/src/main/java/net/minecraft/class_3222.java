// Стенд-ин Minecraft: ServerPlayerEntity (игрок на сервере, свой клиент или LAN-гость).
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    private final MinecraftServer server;
    public final class_3244 field_13987;

    public class_3222(MinecraftServer server, String name, class_634 client) {
        super(name);
        this.server = server;
        this.field_13987 = new class_3244(this, client);
    }

    public MinecraftServer method_5682() {
        return server;
    }

    /** Сообщение в чат этому игроку. */
    public void method_43496(class_2561 message) {
        field_13987.sendChat(message);
    }
}
