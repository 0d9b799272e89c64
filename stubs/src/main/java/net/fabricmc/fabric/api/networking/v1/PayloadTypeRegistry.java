// Стенд-ин Fabric API: кодеки пакетов по направлениям; повторная регистрация одного id бросает исключение, как в Fabric.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PayloadTypeRegistry<B extends class_9129> {
    /**
     * Only play-phase registries exist; Fabric API also has configuration-phase ones.
     */
    private static final PayloadTypeRegistry<class_9129> C2S = new PayloadTypeRegistry<>("C2S");
    private static final PayloadTypeRegistry<class_9129> S2C = new PayloadTypeRegistry<>("S2C");

    private final String side;
    private final Map<class_2960, class_9139<? super class_9129, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String side) {
        this.side = side;
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return C2S;
    }

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return S2C;
    }

    /**
     * Returns nothing here; Fabric API returns the registered type-and-codec pair.
     */
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        @SuppressWarnings("unchecked")
        class_9139<? super class_9129, ? extends class_8710> any = (class_9139<? super class_9129, ? extends class_8710>) codec;
        if (codecs.putIfAbsent(id.comp_2242(), any) != null) {
            throw new IllegalArgumentException("Packet type " + id.comp_2242() + " is already registered in " + side + "!");
        }
    }

    /** Кодирует пакет зарегистрированным кодеком; незарегистрированный тип не кодируется. */
    @SuppressWarnings("unchecked")
    public byte[] encode(class_8710 payload) {
        // encode and decode have no counterpart in Fabric API, where the connection does the
        // coding; here they turn payloads into byte arrays for the in-process hand-off.
        class_2960 id = payload.method_56479().comp_2242();
        class_9139<? super class_9129, class_8710> codec = (class_9139<? super class_9129, class_8710>) codecs.get(id);
        if (codec == null) throw new IllegalStateException("Failed to encode packet '" + side + "/" + id + "': not registered");
        class_9129 buf = new class_9129(Unpooled.buffer());
        codec.encode(buf, payload);
        byte[] data = new byte[buf.readableBytes()];
        buf.unwrap().readBytes(data);
        return data;
    }

    public class_8710 decode(class_2960 id, byte[] data) {
        var codec = codecs.get(id);
        if (codec == null) throw new IllegalStateException("Failed to decode packet '" + side + "/" + id + "': not registered");
        return codec.decode(new class_9129(Unpooled.wrappedBuffer(data)));
    }
}
