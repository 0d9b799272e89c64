// Стенд-ин Minecraft: ServerPlayNetworkHandler; доставляет пакеты своему клиенту или, для LAN-гостя, печатает и запоминает их.
package net.minecraft;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3244 {
    public final class_3222 field_14140;
    private final class_634 client;
    /** Что отправлено игроку: пакеты (всем) и строки чата (гостю). */
    public final List<class_8710> received = new CopyOnWriteArrayList<>();
    public final List<String> chat = new CopyOnWriteArrayList<>();
    private volatile boolean connected = true;

    public class_3244(class_3222 player, class_634 client) {
        this.field_14140 = player;
        this.client = client;
    }

    public boolean isGuest() {
        return client == null;
    }

    public boolean isConnected() {
        return connected;
    }

    public void sendPayload(class_2960 id, byte[] data) {
        if (!connected) return;
        class_8710 payload = PayloadTypeRegistry.playS2C().decode(id, data);
        received.add(payload);
        if (client != null) {
            client.client().execute(() -> ClientPlayNetworking.receive(id, data));
            return;
        }
        // With no client, the payload is only kept in received and printed, and nothing goes over
        // a network as in Minecraft.
        System.out.println("[Guest " + field_14140.method_5477().getString() + "] получен " + id + ": " + payload);
    }

    public void syncInventory(class_1799 stack) {
        if (client != null) client.client().execute(() -> client.client().field_1724.method_31548().method_7394(stack));
    }

    public void sendChat(class_2561 message) {
        if (client != null) {
            client.client().execute(() -> client.client().addChatLine(message.getString()));
            return;
        }
        chat.add(message.getString());
        System.out.println("[Guest " + field_14140.method_5477().getString() + "] чат: " + message.getString());
    }

    /** Разрыв соединения (ошибка кодирования пакета или выход). */
    public void method_52396(class_2561 reason) {
        if (!connected) return;
        connected = false;
        System.out.println("[Server] " + field_14140.method_5477().getString() + " отключён: " + reason.getString());
        field_14140.method_5682().removePlayer(field_14140);
        if (client != null) client.client().execute(() -> client.client().onDisconnected(reason));
    }
}
