// Стенд-ин Fabric API: отправка пакетов на сервер и приём пакетов от него (в потоке клиента).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_634;
import net.minecraft.class_746;
import net.minecraft.class_8710;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.comp_2242(), handler) == null;
    }

    public static boolean canSend(class_8710.class_9154<?> type) {
        return class_310.method_1551().method_1562() != null && ServerPlayNetworking.hasReceiver(type.comp_2242());
    }

    public static void send(class_8710 payload) {
        class_634 handler = class_310.method_1551().method_1562();
        if (handler == null) throw new IllegalStateException("Cannot send packets when not in game!");
        class_3222 player = handler.serverPlayer();
        byte[] data;
        try {
            data = PayloadTypeRegistry.playC2S().encode(payload);
        } catch (RuntimeException e) {
            System.err.println("[Client] " + e.getMessage());
            player.field_13987.method_52396(class_2561.method_43470("Internal Exception: " + e.getMessage()));
            return;
        }
        class_2960 id = payload.method_56479().comp_2242();
        // Hands the encoded bytes directly to the in-process server's receiver on its thread,
        // instead of sending a packet over a connection.
        player.method_5682().execute(() -> ServerPlayNetworking.receive(player, id, data));
    }

    public static boolean hasReceiver(class_2960 id) {
        return RECEIVERS.containsKey(id);
    }

    /** Пакет от сервера: декодируется кодеком S2C и отдаётся получателю. */
    @SuppressWarnings("unchecked")
    public static void receive(class_2960 id, byte[] data) {
        class_8710 payload = PayloadTypeRegistry.playS2C().decode(id, data);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(id);
        class_310 client = class_310.method_1551();
        // Calls the handler on whatever thread called receive; Fabric API runs play handlers on
        // the client thread.
        if (handler != null) handler.receive(payload, new Context(client, client.field_1724));
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_310 client, class_746 player) {
    }
}
