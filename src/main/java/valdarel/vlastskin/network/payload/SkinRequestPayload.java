/*
 * Client-to-server request naming the player whose skin is wanted. Only that UUID is serialized,
 * and NetworkManager's request receiver is keyed on this type's ID.
 */
package valdarel.vlastskin.network.payload;

import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record SkinRequestPayload(UUID requestedPlayer) implements class_8710 {
    public static final class_2960 PACKET_ID = class_2960.method_60655("vlastskin", "skin_request");
    public static final class_8710.class_9154<SkinRequestPayload> ID = new class_8710.class_9154<>(PACKET_ID);
    /**
     * The writer puts the single UUID on the buffer and the reader takes it back into a new
     * instance, so encoding and decoding stay symmetric.
     */
    public static final class_9139<class_2540, SkinRequestPayload> CODEC = class_9139.method_56438(
            (payload, buf) -> buf.method_10797(payload.requestedPlayer),
            buf -> new SkinRequestPayload(buf.method_10790()));

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
