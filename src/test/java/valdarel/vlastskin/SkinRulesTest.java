/*
 * Checks the rules that the skin commands and packets depend on, without the mod's own command
 * code. A standalone Brigadier dispatcher is built in the same shape as the /skin commands to pin
 * down greedy arguments, incomplete input, permission checks and the merging of two registrations.
 * Each payload codec is round-tripped through a buffer. The Fabric payload registries are checked
 * for per-direction registration and refusal.
 */
package valdarel.vlastskin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import org.junit.jupiter.api.Test;
import valdarel.Game;
import valdarel.vlastskin.network.payload.SkinRequestPayload;
import valdarel.vlastskin.network.payload.SkinResponsePayload;
import valdarel.vlastskin.network.payload.SkinUpdateC2SPayload;
import valdarel.vlastskin.network.payload.SkinUpdatePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Правила, на которых стоят команды и пакеты скинов. */
class SkinRulesTest {
    @Test
    void commandParsingGreedyUnknownIncompleteRequiresAndMerging() throws Exception {
        CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
        List<String> seen = new ArrayList<>();
        // greedyString takes the rest of the input, including spaces and quote characters, as a
        // single value.
        dispatcher.register(class_2170.method_9247("skin").then(class_2170.method_9247("set")
                .then(class_2170.method_9244("url", StringArgumentType.greedyString()).executes(c -> {
                    seen.add(StringArgumentType.getString(c, "url"));
                    return 1;
                }))));
        // Registering a second "skin" root merges into the existing node, so "set" and "op" both
        // hang under it. "op" needs permission level 2.
        dispatcher.register(class_2170.method_9247("skin").then(class_2170.method_9247("op").requires(s -> s.method_9259(2)).executes(c -> 2)));
        // A level-0 source stands in for an ordinary player.
        class_2168 player = new class_2168(null, 0);

        assertEquals(1, dispatcher.execute("skin set a b \"c\"", player));
        assertEquals(List.of("a b \"c\""), seen);
        // Each of the following fails: a missing argument, a literal with no executes, an unknown
        // root, and a node the source lacks permission for.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("skin set", player));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("skin", player));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("nothing", player));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("skin op", player));
        assertEquals(2, dispatcher.execute("skin op", new class_2168(null, 2)));
        // Even at level 4, this source cannot return a player from method_9207; the call throws.
        assertThrows(CommandSyntaxException.class, () -> new class_2168(null, 4).method_9207());
    }

    private static <T extends class_8710> void roundTrip(class_9139<? super class_9129, T> codec, T payload) {
        // Round trip: encode into a fresh buffer, decode it back, and require an equal payload
        // with no bytes left unread.
        class_9129 buf = new class_9129(Unpooled.buffer());
        codec.encode(buf, payload);
        assertEquals(payload, codec.decode(buf));
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void payloadCodecsRoundTripAndTypesRegisterOncePerDirection() {
        Game.client();
        UUID uuid = UUID.randomUUID();
        roundTrip(SkinRequestPayload.CODEC, new SkinRequestPayload(uuid));
        // Non-ASCII text inside the JSON must survive the round trip.
        roundTrip(SkinResponsePayload.CODEC, new SkinResponsePayload(uuid, "{\"texture\":\"скин.png\"}"));
        roundTrip(SkinUpdatePayload.CODEC, new SkinUpdatePayload(uuid, ""));
        // A 70000-character string must round-trip, so this codec's length limit has to be above
        // that.
        roundTrip(SkinUpdateC2SPayload.CODEC, new SkinUpdateC2SPayload("x".repeat(70000)));

        SkinUpdatePayload update = new SkinUpdatePayload(uuid, "data");
        // Encoding and decoding through the S2C registry by packet id must give an equal payload.
        assertEquals(update, PayloadTypeRegistry.playS2C().decode(SkinUpdatePayload.PACKET_ID, PayloadTypeRegistry.playS2C().encode(update)));
        // A second registration of the same id is refused. This is checked in both directions.
        assertThrows(IllegalArgumentException.class, () -> PayloadTypeRegistry.playS2C().register(SkinUpdatePayload.ID, SkinUpdatePayload.CODEC));
        assertThrows(IllegalArgumentException.class, () -> PayloadTypeRegistry.playC2S().register(SkinRequestPayload.ID, SkinRequestPayload.CODEC));
        // Response payloads are registered only for S2C, so encoding one as C2S fails.
        assertThrows(IllegalStateException.class, () -> PayloadTypeRegistry.playC2S().encode(new SkinResponsePayload(uuid, "")));
    }
}
