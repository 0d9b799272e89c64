/*
 * Registers server-side receivers once per class that play the server plugin's part. Contents
 * requests are logged in REQUESTS and answered from CONTENTS when it holds the tag; preview and
 * slot requests are only logged. Each test gives a backpack, a player_head carrying a unique tag,
 * to the player on the Game server, opens the inventory with E, hovers the first cell, presses
 * Shift, and then checks the drawn text, the logged requests and the tooltip data. leave()
 * releases Shift, resets the config, returns to the title screen and clears REQUESTS.
 */
package valdarel.vlastconnect;

import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_490;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import valdarel.Game;
import valdarel.vlastconnect.client.BackpackTooltipData;
import valdarel.vlastconnect.client.VlastconnectClient;
import valdarel.vlastconnect.client.VlastconnectConfig;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** Подсказка рюкзака: Shift над рюкзаком в инвентаре, запросы к серверу и его ответ. */
class BackpackTest {
    /** Ответы плагина сервера по uniqueTag (что отдаёт на запрос содержимого) и что он получил. */
    static final Map<String, String> CONTENTS = new ConcurrentHashMap<>();
    /**
     * Thread-safe collections, since the receivers fill them on the server side while test code
     * reads them.
     */
    static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    /**
     * Reads every readable byte, consuming them, and decodes the bytes as UTF-8.
     */
    private static String text(class_2540 buf) {
        byte[] raw = new byte[buf.readableBytes()];
        buf.method_52979(raw);
        return new String(raw, StandardCharsets.UTF_8);
    }

    @BeforeAll
    static void plugin() {
        Game.client();
        // Only tags present in CONTENTS get an answer; for others nothing comes back, so the
        // client keeps awaiting. CONTENTS is never cleared, so each test uses its own tag.
        ServerPlayNetworking.registerGlobalReceiver(VlastconnectClient.BackpackContentsRequestPayload.ID, (p, c) -> {
            String unique = text(p.buf());
            REQUESTS.add("contents:" + unique);
            String answer = CONTENTS.get(unique);
            if (answer != null) {
                ServerPlayNetworking.send(c.player(), new VlastconnectClient.BackpackContentsResponsePayload(new class_2540(Unpooled.wrappedBuffer(answer.getBytes(StandardCharsets.UTF_8)))));
            }
        });
        // Preview and slot requests are only logged, each under its own prefix.
        ServerPlayNetworking.registerGlobalReceiver(VlastconnectClient.BackpackPreviewRequestPayload.ID, (p, c) -> REQUESTS.add("preview:" + text(p.buf())));
        ServerPlayNetworking.registerGlobalReceiver(VlastconnectClient.BackpackPreviewRequestSlotPayload.ID, (p, c) -> REQUESTS.add("slot:" + text(p.buf())));
    }

    @AfterEach
    void leave() {
        Game.client().onKey(GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_RELEASE, 0);
        VlastconnectConfig.INSTANCE = new VlastconnectConfig();
        Game.titleScreen();
        // Clearing REQUESTS after each test means every test sees only its own requests.
        REQUESTS.clear();
    }

    static class_1799 backpack(String unique) {
        // A player_head with a custom name whose custom data holds PublicBukkitValues with
        // exbacks:backpack_unique_tag set to unique, the value that later shows up in the logged
        // requests.
        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(class_2960.method_60654("minecraft:player_head")), 1);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470("Рюкзак путника"));
        class_2487 pub = new class_2487();
        pub.method_10582("exbacks:backpack_unique_tag", unique);
        class_2487 root = new class_2487();
        root.method_10566("PublicBukkitValues", pub);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(root));
        return stack;
    }

    /** Вход на игровой сервер, предмет в первой ячейке, инвентарь (E), курсор над ячейкой. */
    static class_1799 hoverInInventory(class_1799 stack) {
        Game.multiplayer();
        class_310 client = Game.client();
        class_3222 me = MinecraftServer.gameServer().method_3760().method_14602(client.field_1724.method_5667());
        // The server gives the stack, and two ticks sync it to the client before E opens the
        // inventory.
        MinecraftServer.gameServer().give(me, stack);
        Game.ticks(2);
        Game.key(GLFW.GLFW_KEY_E);
        assertInstanceOf(class_490.class, client.field_1755);
        int scale = client.method_22683().method_4495();
        // GUI point (width/2 - 72, height/2 - 21), from -81+9 and -30+9, scaled to window pixels;
        // width/2 is integer division, e.g. 427 gives 213.
        client.onCursorPos((client.field_1755.field_22789 / 2 - 81 + 9) * scale, (client.field_1755.field_22790 / 2 - 30 + 9) * scale);
        // Returns the client's own stack in slot 0 of field_7547, not the stack passed in; tooltip
        // data is read from this one.
        return client.field_1724.method_31548().field_7547.get(0);
    }

    static void shift() {
        Game.client().onKey(GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_PRESS, 0);
    }

    static BackpackTooltipData data(class_1799 stack) {
        // Gives null instead of throwing when the stack has no tooltip data.
        return (BackpackTooltipData) stack.method_32347().orElse(null);
    }

    @Test
    void withoutShiftTheTooltipAsksForShift() {
        hoverInInventory(backpack("bp-hint"));
        // Without Shift only the hint is drawn, and no request is sent.
        assertTrue(Game.drawnText().contains("Hold Shift to see the contents"), Game.drawnText());
        assertTrue(REQUESTS.isEmpty());
    }

    @Test
    void withShiftItRequestsAwaitsAndShowsTheContents() {
        CONTENTS.put("bp-1", "{\"uniqueTag\":\"bp-1\",\"items\":[{\"slot\":0,\"key\":\"minecraft:diamond\",\"amount\":5},"
                + "{\"slot\":4,\"key\":\"minecraft:diamond\",\"amount\":3},{\"slot\":9,\"key\":\"minecraft:stone\",\"amount\":64},"
                + "{\"slot\":13,\"key\":\"minecraft:diamond_sword\",\"amount\":1,\"display\":{\"Name\":\"{\\\"text\\\":\\\"Меч\\\"}\",\"Lore\":[\"Острый\"]},"
                + "\"Enchantments\":[{\"id\":\"minecraft:sharpness\",\"lvl\":2}]}]}");
        class_1799 stack = hoverInInventory(backpack("bp-1"));
        shift();
        // The first frame after Shift shows the loading text, before any tick.
        assertTrue(Game.drawnText().contains("Загрузка..."), "ожидание до ответа сервера");
        Game.ticks(1);
        // After one tick the first two requests are contents then preview, in that order.
        assertEquals(List.of("contents:bp-1", "preview:bp-1"), REQUESTS.subList(0, 2));
        Game.ticks(3);
        BackpackTooltipData shown = data(stack);
        assertFalse(shown.awaiting());
        // With default settings slots() is null and items() holds grouped stacks: diamonds 5 + 3 =
        // 8.
        assertNull(shown.slots());
        assertEquals(Map.of("minecraft:diamond", 8, "minecraft:stone", 64, "minecraft:diamond_sword", 1), counts(shown));
        // Имя, зачарования и описание доходят до предмета превью (компоненты под именами среды выполнения)
        class_1799 sword = shown.items().stream().filter(s -> s.method_7909().toString().equals("minecraft:diamond_sword")).findFirst().orElseThrow();
        // The sword's tooltip lines in order: the name from display.Name, the sharpness level,
        // then the Lore line.
        assertEquals(List.of("Меч", "minecraft:sharpness 2", "Острый"), sword.method_7950(null, null, null).stream().map(class_2561::getString).toList());
        assertFalse(Game.drawnText().contains("Загрузка..."));
    }

    static Map<String, Integer> counts(BackpackTooltipData data) {
        Map<String, Integer> counts = new java.util.TreeMap<>();
        // Sums stack counts per item id; TreeMap keeps the keys sorted.
        for (class_1799 s : data.items()) counts.merge(s.method_7909().toString(), s.method_7947(), Integer::sum);
        return counts;
    }

    @Test
    void requestsAreThrottledToOneASecondPerBackpack() throws Exception {
        hoverInInventory(backpack("bp-slow"));
        shift();
        // Three frames within one second send a single contents request; bp-slow has no CONTENTS
        // entry, so no answer ends the wait.
        Game.drawnText();
        Game.drawnText();
        Game.drawnText();
        Game.ticks(1);
        assertEquals(1, REQUESTS.stream().filter("contents:bp-slow"::equals).count());
        // After 1.1 s the next frame may ask again, which brings the count to 2.
        Thread.sleep(1100);
        Game.drawnText();
        Game.ticks(1);
        assertEquals(2, REQUESTS.stream().filter("contents:bp-slow"::equals).count());
    }

    @Test
    void anEmptyBackpackSaysSoInsteadOfWaitingForever() {
        // An empty items list ends awaiting and shows Пустой instead of the loading text.
        CONTENTS.put("bp-empty", "{\"uniqueTag\":\"bp-empty\",\"items\":[]}");
        class_1799 stack = hoverInInventory(backpack("bp-empty"));
        shift();
        assertTrue(Game.drawnText().contains("Загрузка..."));
        Game.ticks(3);
        assertTrue(Game.drawnText().contains("Пустой"), Game.drawnText());
        assertFalse(data(stack).awaiting());
    }

    @Test
    void otherItemsKeepTheirTooltipAndSingleplayerRequestsNothing() {
        class_1799 stone = hoverInInventory(new class_1799(class_7923.field_41178.method_10223(class_2960.method_60654("minecraft:stone")), 3));
        shift();
        assertTrue(Game.drawnText().contains("Stone"));
        // An ordinary item gets no backpack tooltip data and causes no request.
        assertTrue(stone.method_32347().isEmpty());
        assertTrue(REQUESTS.isEmpty());

        Game.titleScreen();
        Game.singleplayer();
        class_3222 me = Game.client().method_1576().method_3760().method_14602(Game.client().field_1724.method_5667());
        // In singleplayer the backpack is given through method_1576 and hovered at the same GUI
        // point as in hoverInInventory; no request reaches the receivers.
        Game.client().method_1576().give(me, backpack("bp-sp"));
        Game.ticks(2);
        Game.key(GLFW.GLFW_KEY_E);
        int scale = Game.client().method_22683().method_4495();
        Game.client().onCursorPos((Game.client().field_1755.field_22789 / 2 - 72) * scale, (Game.client().field_1755.field_22790 / 2 - 21) * scale);
        shift();
        Game.drawnText();
        Game.ticks(3);
        assertTrue(REQUESTS.isEmpty());
    }
}
