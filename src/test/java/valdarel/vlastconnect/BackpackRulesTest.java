/*
 * Checks the backpack tooltip rules on the multiplayer Game server with left Shift held. answer()
 * sends backpack replies from the server to the client, and shown() reads the tooltip data of a
 * fresh BackpackTest.backpack stack carrying that tag. Covered are the object, legacy and preview
 * reply forms, grouping under backpackSeparateDifferentItems and backpackStackPreview, the preview
 * cache, and the awaiting window. After each test Shift is released, the config is replaced with
 * defaults and the client goes back to the title screen.
 */
package valdarel.vlastconnect;

import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import valdarel.Game;
import valdarel.vlastconnect.client.BackpackRequestTracker;
import valdarel.vlastconnect.client.BackpackTooltipData;
import valdarel.vlastconnect.client.VlastconnectClient;
import valdarel.vlastconnect.client.VlastconnectConfig;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Правила рюкзаков: формы ответа сервера, группировка по двум настройкам, окно ожидания. */
class BackpackRulesTest {
    /**
     * Two diamond swords differing only in Enchantments, two stone stacks differing in nbt and
     * amount, and a compass in slot 53, the last of 54 slots.
     */
    private static final String ITEMS = "[{\"slot\":0,\"key\":\"minecraft:diamond_sword\",\"amount\":1,\"Enchantments\":[{\"id\":\"minecraft:sharpness\",\"lvl\":5}]},"
            + "{\"slot\":1,\"key\":\"minecraft:diamond_sword\",\"amount\":1},"
            + "{\"slot\":2,\"key\":\"minecraft:stone\",\"amount\":2,\"nbt\":{\"Damage\":3}},"
            + "{\"slot\":3,\"key\":\"minecraft:stone\",\"amount\":1},"
            + "{\"slot\":53,\"key\":\"minecraft:compass\",\"amount\":1}]";

    @BeforeEach
    void join() {
        Game.multiplayer();
        // Shift stays pressed for the whole test and is released in leave.
        Game.client().onKey(GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_PRESS, 0);
    }

    @AfterEach
    void leave() {
        Game.client().onKey(GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_RELEASE, 0);
        // A fresh config undoes settings a test changed, since the client is shared between tests.
        VlastconnectConfig.INSTANCE = new VlastconnectConfig();
        Game.titleScreen();
    }

    private static void answer(String data) {
        // The server-side player is looked up by the client player's UUID; the UTF-8 bytes go out
        // unchanged, and two ticks let the client receive and handle them.
        class_3222 me = MinecraftServer.gameServer().method_3760().method_14602(Game.client().field_1724.method_5667());
        ServerPlayNetworking.send(me, new VlastconnectClient.BackpackContentsResponsePayload(new class_2540(Unpooled.wrappedBuffer(data.getBytes(StandardCharsets.UTF_8)))));
        Game.ticks(2);
    }

    private static BackpackTooltipData shown(String unique) {
        // Builds a new backpack stack on each call, so the tooltip data reflects the current
        // config; orElseThrow fails when the stack has none.
        return (BackpackTooltipData) BackpackTest.backpack(unique).method_32347().orElseThrow();
    }

    @Test
    void objectFormGroupsBySettingsOrKeepsSlots() {
        // Object form: uniqueTag names the backpack and items lists the entries.
        answer("{\"uniqueTag\":\"bp-r1\",\"items\":" + ITEMS + "}");
        // Обе настройки включены: одинаковые предметы с разными чарами и NBT — отдельные стаки
        assertEquals(5, shown("bp-r1").items().size());
        VlastconnectConfig.INSTANCE.backpackSeparateDifferentItems = false;
        // With separation off, stacks merge by item key: swords 1+1=2, stone 2+1=3, compass 1,
        // which leaves 3 stacks.
        assertEquals(Map.of("minecraft:compass", 1, "minecraft:diamond_sword", 2, "minecraft:stone", 3), BackpackTest.counts(shown("bp-r1")));
        assertEquals(3, shown("bp-r1").items().size());
        VlastconnectConfig.INSTANCE.backpackStackPreview = false;
        // With stack preview off as well, slots() is indexed by slot number: 54 entries with empty
        // ones null, so slot 4 is null and slot 53 holds the compass.
        class_1799[] slots = shown("bp-r1").slots();
        assertEquals(54, slots.length);
        assertEquals("minecraft:compass", slots[53].method_7909().toString());
        assertNull(slots[4]);
        // The cache keeps slot|key|amount entries joined by commas, without the Enchantments or
        // nbt parts.
        assertEquals("0|minecraft:diamond_sword|1,1|minecraft:diamond_sword|1,2|minecraft:stone|2,3|minecraft:stone|1,53|minecraft:compass|1",
                VlastconnectClient.BACKPACK_PREVIEW_CACHE.get("bp-r1"));
    }

    @Test
    void legacyContentsAndThePreviewFormStillWork() {
        // Legacy form: the tag on the first line, the items array on the next.
        answer("bp-legacy\n[{\"slot\":5,\"key\":\"minecraft:apple\",\"amount\":7}]");
        assertEquals(Map.of("minecraft:apple", 7), BackpackTest.counts(shown("bp-legacy")));
        assertEquals("5|minecraft:apple|7", VlastconnectClient.BACKPACK_PREVIEW_CACHE.get("bp-legacy"));

        class_3222 me = MinecraftServer.gameServer().method_3760().method_14602(Game.client().field_1724.method_5667());
        // Preview form: a tag line, then slot|key|amount entries; bread 3 in slot 0 and 2 in slot
        // 4 sum to 5.
        ServerPlayNetworking.send(me, new VlastconnectClient.BackpackPreviewResponsePayload(new class_2540(Unpooled.wrappedBuffer(
                "bp-preview\n0|minecraft:bread|3,4|minecraft:bread|2".getBytes(StandardCharsets.UTF_8)))));
        Game.ticks(2);
        assertEquals(5, BackpackTest.counts(shown("bp-preview")).get("minecraft:bread"));
    }

    @Test
    void awaitingLastsFromTheRequestUntilTheAnswer() {
        assertFalse(BackpackRequestTracker.isAwaiting("bp-wait"));
        // The request time alone makes the tooltip show awaiting; the answer for the same tag ends
        // it.
        BackpackRequestTracker.setRequestTime("bp-wait");
        assertTrue(shown("bp-wait").awaiting());
        answer("{\"uniqueTag\":\"bp-wait\",\"items\":[{\"slot\":0,\"key\":\"minecraft:stick\",\"amount\":1}]}");
        assertFalse(BackpackRequestTracker.isAwaiting("bp-wait"));
        assertFalse(shown("bp-wait").awaiting());
    }
}
