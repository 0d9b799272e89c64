// Стенд-ин Fabric API: приём пакетов от клиентов (в потоке сервера) и отправка пакетов игрокам.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.comp_2242(), handler) == null;
    }

    public static boolean canSend(class_3222 player, class_8710.class_9154<?> type) {
        // Checks the in-process client's receiver table, where Fabric API checks the channels the
        // client announced.
        return !player.field_13987.isGuest() && ClientPlayNetworking.hasReceiver(type.comp_2242());
    }

    public static void send(class_3222 player, class_8710 payload) {
        byte[] data;
        try {
            data = PayloadTypeRegistry.playS2C().encode(payload);
        } catch (RuntimeException e) {
            System.err.println("[Server] " + e.getMessage());
            player.field_13987.method_52396(class_2561.method_43470("Internal Exception: " + e.getMessage()));
            return;
        }
        player.field_13987.sendPayload(payload.method_56479().comp_2242(), data);
    }

    public static boolean hasReceiver(class_2960 id) {
        return RECEIVERS.containsKey(id);
    }

    /** Пакет от клиента игрока: декодируется кодеком C2S и отдаётся получателю в потоке сервера. */
    @SuppressWarnings("unchecked")
    public static void receive(class_3222 player, class_2960 id, byte[] data) {
        class_8710 payload = PayloadTypeRegistry.playC2S().decode(id, data);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(id);
        // Runs the handler on the calling thread; Fabric API schedules play handlers on the server
        // thread.
        if (handler != null) handler.receive(payload, new Context(player));
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_3222 player) {
    }
}
