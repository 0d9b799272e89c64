/*
 * Client-to-server skin update holding only the new skin data string. The server takes the owner
 * from the connection, then stores and broadcasts the data under the sender's UUID.
 */
package valdarel.vlastskin.network.payload;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record SkinUpdateC2SPayload(String skinData) implements class_8710 {
    public static final class_2960 PACKET_ID = class_2960.method_60655("vlastskin", "skin_update_c2s");
    public static final class_8710.class_9154<SkinUpdateC2SPayload> ID = new class_8710.class_9154<>(PACKET_ID);
    /**
     * The single string field is encoded and decoded by a matching writer and reader.
     */
    public static final class_9139<class_2540, SkinUpdateC2SPayload> CODEC = class_9139.method_56438(
            (payload, buf) -> buf.method_10814(payload.skinData),
            buf -> new SkinUpdateC2SPayload(buf.method_19772()));

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
