/*
 * Drives the vlastconnect client end to end against the local HTTP files and the game server run
 * by Game. It covers chat commands, the server entry added at start, the update flow, server
 * notifications, the info and resource pack screens, payloads in both directions, and disconnects.
 * plugin() registers server-side receivers once, and they collect every payload the client sends
 * into RECEIVED. leave() returns to the title screen and clears that list after each test, so
 * payload counts are per test. Changes to config flags, the scale option, pack selection and the
 * game server are undone in finally blocks.
 */
package valdarel.vlastconnect;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_419;
import net.minecraft.class_641;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import valdarel.Game;
import valdarel.vlastconnect.client.ChatClient;
import valdarel.vlastconnect.client.NotificationManager;
import valdarel.vlastconnect.client.VlastResourcePackManager;
import valdarel.vlastconnect.client.VlastconnectClient;
import valdarel.vlastconnect.client.VlastconnectConfig;
import valdarel.vlastconnect.client.ui.NotificationsScreen;
import valdarel.vlastconnect.client.ui.ResourcePackScreen;
import valdarel.vlastconnect.client.ui.ServerInfoScreen;
import valdarel.vlastconnect.client.ui.UpdateAvailableScreen;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** Клиент vlastconnect: команды, сервер в списке, обновление, уведомления, экраны, игровой сервер и отключение. */
class VlastconnectTest {
    /** Что получил стенд-ин игрового сервера (как его плагин). */
    static final List<class_8710> RECEIVED = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void plugin() {
        Game.client();
        // Registers a global receiver for each of the three payload types the client sends; each
        // one only appends the payload to RECEIVED, whose copy-on-write list lets tests stream it
        // while adds go on.
        ServerPlayNetworking.registerGlobalReceiver(VlastconnectClient.VlastconnectPayload.ID, (p, c) -> RECEIVED.add(p));
        ServerPlayNetworking.registerGlobalReceiver(VlastconnectClient.ScanPayload.ID, (p, c) -> RECEIVED.add(p));
        ServerPlayNetworking.registerGlobalReceiver(VlastconnectClient.ChatSendPayload.ID, (p, c) -> RECEIVED.add(p));
    }

    @AfterEach
    void leave() {
        Game.titleScreen();
        // Clearing after each test keeps count() results from adding up across tests.
        RECEIVED.clear();
    }

    private static List<String> servers() {
        class_641 list = new class_641(Game.client());
        list.method_2981();
        List<String> out = new java.util.ArrayList<>();
        // Each entry becomes field_3752=field_3761, the form the assertions match, for example
        // Vlast=play.game.example.
        for (int i = 0; i < list.method_2984(); i++) out.add(list.method_2982(i).field_3752 + "=" + list.method_2982(i).field_3761);
        return out;
    }

    private static <T> long count(Class<T> type) {
        // Uses isInstance, so payloads of a subtype of type are counted too.
        return RECEIVED.stream().filter(type::isInstance).count();
    }

    static void pollNotificationsNow() throws Exception {
        // Sets the private static lastServerCheckMs to 0 through reflection, so
        // NotificationManager's next check acts as if its last server poll was long ago and
        // fetches at once.
        Field last = NotificationManager.class.getDeclaredField("lastServerCheckMs");
        last.setAccessible(true);
        last.setLong(null, 0L);
    }

    @Test
    void chatCommandsHelpAddRemovePingAndResourcepack() throws Exception {
        Game.singleplayer();
        // With no argument the command prints its help, checked here by the prefix of the last
        // chat line.
        Game.chat("/vlastconnect");
        assertTrue(Game.lastChat().startsWith("VlastConnect команды:"), Game.lastChat());
        Game.chat("/vlastconnect removeserver");
        assertEquals("Серверы Vlast удалены из списка серверов!", Game.lastChat());
        // After removeserver, no saved entry may be named Vlast.
        assertTrue(servers().stream().noneMatch(s -> s.startsWith("Vlast=")));
        Game.chat("/vlastconnect addserver");
        assertEquals("Проверяем серверы Vlast и добавляем лучший...", Game.lastChat());
        // addserver only answers at once; the entry appears when the async check ends, hence the
        // wait.
        Game.until(() -> servers().stream().anyMatch(s -> s.startsWith("Vlast=")));
        var printed = new java.io.ByteArrayOutputStream();
        var console = System.out;
        // System.out is wrapped so the ping results, which go there and not to chat, can be read;
        // println still echoes each line to the real console.
        System.setOut(new java.io.PrintStream(printed, true, java.nio.charset.StandardCharsets.UTF_8) {
            @Override
            public void println(String line) {
                console.println(line);
                super.println(line);
            }
        });
        try {
            Game.chat("/vlastconnect ping");
            assertEquals("Проверяем пинг всех серверов Vlast...", Game.lastChat());
            // Waits for a line with 🏆 before the output is checked below.
            Game.until(() -> printed.toString(java.nio.charset.StandardCharsets.UTF_8).contains("🏆"));
        } finally {
            // Restored in finally so a timeout cannot leave later tests printing into the buffer.
            System.setOut(console);
        }
        // Домены (hosts-файл тестов ведёт их на 127.0.0.1) пингуются на порт игрового сервера
        assertTrue(printed.toString(java.nio.charset.StandardCharsets.UTF_8).contains("✅ play.game.example:25446"), printed.toString(java.nio.charset.StandardCharsets.UTF_8));

        Game.write("vlastconnect/resourcepacks", "[{\"name\":\"vlast_all.zip\",\"size\":200,\"lastModified\":" + System.currentTimeMillis() + ",\"downloadUrl\":\"/vlastconnect/resourcepack/vlast_all.zip\"}]");
        Game.zip("vlastconnect/resourcepack/vlast_all.zip", "Vlast");
        Path pack = Game.gameDir.resolve("resourcepacks/vlast_all.zip");
        Files.deleteIfExists(pack);
        // With auto-download off, the command still answers that the download started, yet no file
        // may appear after settle().
        VlastconnectConfig.INSTANCE.autoDownloadResourcePack = false;
        Game.chat("/vlastconnect resourcepack");
        assertEquals("Resource pack download started", Game.lastChat());
        Game.settle();
        assertFalse(Files.exists(pack));
        // Turned on, the same command must produce the file.
        VlastconnectConfig.INSTANCE.autoDownloadResourcePack = true;
        try {
            Game.chat("/vlastconnect resourcepack");
            Game.until(() -> Files.exists(pack));
        } finally {
            VlastconnectConfig.INSTANCE.autoDownloadResourcePack = false;
        }
    }

    @Test
    void startAddsTheBestVlastServerChosenByConnectTimeThenADomain() {
        Game.titleScreen();
        var list = new class_641(Game.client());
        list.method_2981();
        // Empties the saved list from the end down, so the entry checked below can only come from
        // the startup run.
        for (int i = list.method_2984() - 1; i >= 0; i--) list.method_2983(list.method_2982(i));
        list.method_2987();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(Game.client());
        Game.until(() -> servers().stream().anyMatch(s -> s.startsWith("Vlast=")));
        // 127.0.0.1:25446 отвечает быстрее всех, а он — IP, поэтому код берёт домен
        assertTrue(List.of("Vlast=play.game.example", "Vlast=mc.game.example").containsAll(servers()), servers().toString());
        // Домен без порта ведёт на игровой сервер через SRV-запись (stubs.srv)
        Game.click("Multiplayer");
        // Clicking the Vlast entry joins through a domain with no port; field_1724 being set and
        // method_1542 returning false show the join reached the game server.
        Game.click("Vlast");
        assertNotNull(Game.client().field_1724);
        assertFalse(Game.client().method_1542());
    }

    @Test
    void newerReleaseOnModrinthOffersUpdateWhichReplacesTheJar() throws Exception {
        Game.titleScreen();
        // An old 0.9.0 jar must already be gone after start; the 1.0.0 jar written next is the one
        // the update has to replace.
        assertFalse(Files.exists(Game.gameDir.resolve("mods/vlastconnect-0.9.0.jar")), "старая версия убрана при старте");
        Files.writeString(Game.gameDir.resolve("mods/vlastconnect-1.0.0.jar"), "current");
        Game.write("files/vlastconnect-9.9.9.jar", "NEW JAR");
        // The listing offers one release, 9.9.9, whose file the local HTTP server returns as the
        // text NEW JAR.
        Game.write("v2/project/vlast-connect/version", "[{\"version_number\":\"9.9.9\",\"version_type\":\"release\",\"files\":[{\"url\":\"" + Game.http.baseUrl()
                + "/files/vlastconnect-9.9.9.jar\",\"filename\":\"vlastconnect-9.9.9.jar\"}]}]");
        try {
            ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(Game.client());
            Game.until(() -> Game.client().field_1755 instanceof UpdateAvailableScreen);
            // Позже closes the screen, and firing CLIENT_STARTED again must offer the update once
            // more.
            Game.click("Позже");
            assertFalse(Game.client().field_1755 instanceof UpdateAvailableScreen);

            ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(Game.client());
            Game.until(() -> Game.client().field_1755 instanceof UpdateAvailableScreen);
            // Обновить must write the new jar with the served content and then remove the 1.0.0
            // jar, which is awaited on its own after the new jar appears.
            Game.click("Обновить");
            Path jar = Game.gameDir.resolve("mods/vlastconnect-9.9.9.jar");
            Game.until(() -> Files.exists(jar));
            assertEquals("NEW JAR", Files.readString(jar));
            Game.until(() -> !Files.exists(Game.gameDir.resolve("mods/vlastconnect-1.0.0.jar")));
        } finally {
            Files.delete(Game.httpRoot.resolve("v2/project/vlast-connect/version"));
        }
    }

    @Test
    void serverNotificationsAreMergedKeptAndManagedOnTheirScreen() throws Exception {
        Game.titleScreen();
        NotificationManager.clearAll();
        // Two server notifications with different types and timestamps.
        Game.write("vlastconnect/notifications", "[{\"type\":\"say\",\"message\":\"Рестарт в 20:00\",\"timestamp\":1000},"
                + "{\"type\":\"server_status\",\"message\":\"server_started\",\"timestamp\":2000}]");
        pollNotificationsNow();
        Game.until(() -> NotificationManager.getNotifications().size() == 2);
        // A second poll of the same file must not add copies, so the count stays 2 after settle().
        pollNotificationsNow();
        Game.settle();
        assertEquals(2, NotificationManager.getNotifications().size());
        // The merged list is also written to config/vlastconnect_notifications.json.
        assertTrue(Files.readString(Game.gameDir.resolve("config/vlastconnect_notifications.json")).contains("Рестарт в 20:00"));

        // The local notification is the newest, so its card is drawn at the top.
        NotificationManager.addNotification("Local", "local one", NotificationManager.NotificationType.INFO);
        class_310 client = Game.client();
        client.method_1507(new NotificationsScreen(null));
        // w is the screen width; card buttons are hit at offsets from the right edge.
        int w = client.field_1755.field_22789;
        // Карточки по 68 от y=70, новые сверху: local, server_started, say. X у локальной убирает её
        Game.clickAt(w - 36, 70 + 16);
        Game.ticks(6);
        assertEquals(2, NotificationManager.getNotifications().size());
        client.method_1507(new NotificationsScreen(null));
        // With the local card gone, server_started is on top, and a click at w - 55 hides it,
        // leaving only the say card.
        Game.clickAt(w - 55, 70 + 15);
        Game.ticks(6);
        assertEquals(1, NotificationManager.getNotifications().size());
        // A fresh poll after hiding must not bring the hidden server notification back, so the
        // count stays 1.
        pollNotificationsNow();
        Game.settle();
        assertEquals(1, NotificationManager.getNotifications().size(), "скрытое не возвращается с сервера");
        client.method_1507(new NotificationsScreen(null));
        Game.click("Clear all");
        assertTrue(NotificationManager.getNotifications().isEmpty());
        Files.delete(Game.httpRoot.resolve("vlastconnect/notifications"));
    }

    @Test
    void serverInfoScreenShowsStatusChatAndSendsLines() throws Exception {
        Game.titleScreen();
        // uptimeSeconds 3720 and playersOnline 2 are given; the screen must draw Uptime: and
        // Online: 2, plus the web chat line.
        Game.write("vlastconnect/status", "{\"uptimeSeconds\":3720,\"playersOnline\":2,\"server\":{\"name\":\"Vlast\",\"motd\":\"§aДобро пожаловать\",\"tps1m\":19.5},"
                + "\"players\":[{\"name\":\"Alex\",\"playtimeSeconds\":600}]}");
        Game.write("vlastconnect/chat", "[{\"sender\":\"Alex\",\"message\":\"!привет из веба\",\"timestamp\":1}]");
        class_310 client = Game.client();
        client.method_1507(new ServerInfoScreen(null));
        Game.until(() -> screenText().contains("Uptime:"), VlastconnectTest::screenText);
        Game.until(() -> screenText().contains("привет из веба"), VlastconnectTest::screenText);
        assertTrue(screenText().contains("Online: 2"), screenText());
        // Авто-обновление (раз в 3 с) оставляет показанные данные до ответа
        Field autoRefresh = ServerInfoScreen.class.getDeclaredField("lastAutoRefreshMs");
        autoRefresh.setAccessible(true);
        // Zeroing lastAutoRefreshMs makes the next method_25393 call on the screen due for a
        // refresh, and right after it Uptime: must still be drawn.
        autoRefresh.setLong(client.field_1755, 0L);
        client.field_1755.method_25393();
        assertTrue(screenText().contains("Uptime:"), screenText());

        // Не в мультиплеере строка уходит HTTP POST в чат Vlast API
        Game.fill(0, "с титульного");
        // Fills the first text field and sends with →; the wait then reads the served chat file
        // until the line shows up, treating a failed read as not yet.
        Game.click("→");
        Game.until(() -> {
            try {
                return Files.readString(Game.httpRoot.resolve("vlastconnect/chat")).contains("с титульного");
            } catch (Exception e) {
                return false;
            }
        });

        // The two buttons must open ResourcePackScreen and NotificationsScreen; a new
        // ServerInfoScreen is set between them because the first click leaves it.
        Game.click("Resource pack");
        assertInstanceOf(ResourcePackScreen.class, client.field_1755);
        client.method_1507(new ServerInfoScreen(null));
        Game.click("Notifications");
        assertInstanceOf(NotificationsScreen.class, client.field_1755);

        // With the status file gone, a fresh screen must report the server as offline.
        Files.delete(Game.httpRoot.resolve("vlastconnect/status"));
        client.method_1507(new ServerInfoScreen(null));
        Game.until(() -> screenText().contains("The server is offline"));
    }

    static String screenText() {
        return Game.drawnText();
    }

    @Test
    void inMultiplayerChatSendGoesAsPayloadAndChatMessagesComeIn() {
        Game.multiplayer();
        class_310 client = Game.client();
        assertFalse(client.method_1542());
        assertNotNull(client.method_1558());
        client.method_1507(new ServerInfoScreen(null));
        // In multiplayer, the same send must reach the game server as a ChatSendPayload carrying
        // the typed text, seen through RECEIVED.
        Game.fill(0, "в игре");
        Game.click("→");
        Game.ticks(2);
        assertTrue(RECEIVED.stream().anyMatch(p -> p instanceof VlastconnectClient.ChatSendPayload c && c.message().equals("в игре")));
        // The first player on the game server is taken as this client; a ChatMessagePayload sent
        // to it must land among ChatClient's last five messages.
        class_3222 me = MinecraftServer.gameServer().method_3760().method_14571().get(0);
        ServerPlayNetworking.send(me, new VlastconnectClient.ChatMessagePayload("Alex", "ответ", System.currentTimeMillis()));
        Game.ticks(2);
        assertTrue(ChatClient.getLastMessages(5).stream().anyMatch(e -> e.sender().equals("Alex") && e.message().equals("ответ")));
    }

    @Test
    void statusPayloadGivesChatLineNotificationAndToast() {
        Game.multiplayer();
        class_3222 me = MinecraftServer.gameServer().method_3760().method_14571().get(0);
        // Status text has the form type|message; server_status|server_started must give a chat
        // line, a Server started notification and a toast, checked as the newest toast.
        ServerPlayNetworking.send(me, new VlastconnectClient.StatusPayload("server_status|server_started"));
        Game.ticks(2);
        assertEquals("The server has started", Game.lastChat());
        assertTrue(NotificationManager.getNotifications().stream().anyMatch(n -> n.getTitle().equals("Server started")));
        var toasts = Game.client().method_1566().toasts;
        assertEquals("The Vlast server is up", toasts.get(toasts.size() - 1).description().getString());
        // The say type prints its text with a [Server] prefix.
        ServerPlayNetworking.send(me, new VlastconnectClient.StatusPayload("say|Рестарт через минуту"));
        Game.ticks(2);
        assertEquals("[Server] Рестарт через минуту", Game.lastChat());
    }

    @Test
    void afterJoiningUiDataIsSentAgainOnScaleChangeAndProhibitedPacksAreReported() throws Exception {
        Game.multiplayer();
        // 21 ticks after joining, exactly one UI data payload has gone out and, with no packs
        // enabled, no scan payload.
        Game.ticks(21);
        assertEquals(1, count(VlastconnectClient.VlastconnectPayload.class));
        assertEquals(0, count(VlastconnectClient.ScanPayload.class));
        // Waits 150 ms, past the 100 ms pause, so the option change to 2 is sent at once and the
        // count reaches 2.
        Thread.sleep(150);
        Game.client().field_1690.method_42474().method_41748(2);
        try {
            Game.ticks(2);
            assertEquals(2, count(VlastconnectClient.VlastconnectPayload.class));
            // Изменение сразу после отправки (в пределах 100 мс) уходит, когда пауза прошла
            Game.client().field_1690.method_42474().method_41748(1);
            Game.ticks(1);
            // The change back to 1 came right after the second send, so it is held; 150 ms later
            // and two ticks on, it has gone out and the count is 3.
            Thread.sleep(150);
            Game.ticks(2);
            assertEquals(3, count(VlastconnectClient.VlastconnectPayload.class));
        } finally {
            Game.client().field_1690.method_42474().method_41748(1);
        }

        Game.titleScreen();
        // A pack named xray-ores.zip must be reported, while espresso-ui.zip next to it must not
        // be.
        Path pack = Game.gameDir.resolve("resourcepacks/xray-ores.zip");
        Files.createDirectories(pack.getParent());
        Files.writeString(pack, "zip");
        Path harmless = Game.gameDir.resolve("resourcepacks/espresso-ui.zip");
        Files.writeString(harmless, "zip");
        var rpm = Game.client().method_1520();
        rpm.method_14445();
        // Both files become pack ids, file/xray-ores.zip and file/espresso-ui.zip, passed to
        // method_14447 along with vanilla before the next join.
        rpm.method_14447(List.of("vanilla", "file/xray-ores.zip", "file/espresso-ui.zip"));
        try {
            Game.multiplayer();
            Game.ticks(21);
            // RECEIVED was not cleared since the first join, which sent no scan, so this join must
            // add exactly one scan payload and a SECURITY notification naming only xray-ores.zip.
            assertEquals(1, count(VlastconnectClient.ScanPayload.class));
            assertTrue(NotificationManager.getNotifications().stream().anyMatch(n -> n.type == NotificationManager.NotificationType.SECURITY && n.getMessage().contains("xray-ores.zip")));
            assertTrue(NotificationManager.getNotifications().stream().noneMatch(n -> n.getMessage().contains("espresso-ui.zip")));
        } finally {
            // The files are deleted and method_14445 runs again in finally, so later tests do not
            // start with these packs.
            Files.delete(pack);
            Files.delete(harmless);
            rpm.method_14445();
        }
    }

    @Test
    void resourcePackScreenDownloadsAppliesAndSavesItsCheckboxes() throws Exception {
        Game.titleScreen();
        Path pack = Game.gameDir.resolve("resourcepacks/vlast_all.zip");
        Files.deleteIfExists(pack);
        Game.client().method_1520().method_14445();
        // The listing gives lastModified one minute in the past; after Download,
        // file/vlast_all.zip must appear among the ids from method_14444, and the file must exist.
        Game.write("vlastconnect/resourcepacks", "[{\"name\":\"vlast_all.zip\",\"size\":200,\"lastModified\":" + (System.currentTimeMillis() - 60000) + ",\"downloadUrl\":\"/vlastconnect/resourcepack/vlast_all.zip\"}]");
        Game.zip("vlastconnect/resourcepack/vlast_all.zip", "Vlast");
        class_310 client = Game.client();
        client.method_1507(new ResourcePackScreen(null));
        Game.until(() -> Game.drawnText().contains("Size:"));
        Game.click("Download");
        Game.until(() -> client.method_1520().method_14444().stream().anyMatch(p -> p.method_14463().equals("file/vlast_all.zip")));
        assertTrue(Files.exists(pack));

        client.method_1507(new ResourcePackScreen(null));
        // Update against the same listing must report the pack as up to date.
        Game.click("Update");
        Game.until(() -> Game.drawnText().contains("The resource pack is up to date"));

        // Обновление, которое не скачалось, оставляет прежний ресурспак на месте
        Game.write("vlastconnect/resourcepacks", "[{\"name\":\"vlast_all.zip\",\"size\":200,\"lastModified\":" + (System.currentTimeMillis() + 60000) + ",\"downloadUrl\":\"/vlastconnect/resourcepack/missing.zip\"}]");
        client.method_1507(new ResourcePackScreen(null));
        Game.until(() -> Game.drawnText().contains("Size:"));
        Game.click("Update");
        // The listing now claims a pack one minute newer at a URL that is not served; the status
        // must end as Failed after 3 attempts.
        Game.until(() -> VlastResourcePackManager.getDownloadProgress().status.equals("Failed after 3 attempts"));
        assertTrue(Files.exists(pack));

        // Each click flips one checkbox, and both new values must already be saved in
        // vlastconnect.json.
        Game.click("Apply automatically");
        Game.click("Download automatically");
        try {
            assertFalse(VlastconnectConfig.INSTANCE.autoApplyResourcePack);
            assertTrue(VlastconnectConfig.INSTANCE.autoDownloadResourcePack);
            String saved = Files.readString(Game.gameDir.resolve("config/vlastconnect/vlastconnect.json"));
            assertTrue(saved.contains("\"autoApplyResourcePack\": false") && saved.contains("\"autoDownloadResourcePack\": true"), saved);
        } finally {
            // Auto-apply is set back on, auto-download off, and the config saved, so the file on
            // disk matches for later tests.
            VlastconnectConfig.INSTANCE.autoApplyResourcePack = true;
            VlastconnectConfig.INSTANCE.autoDownloadResourcePack = false;
            VlastconnectConfig.save();
        }
    }

    @Test
    void connectingToAnAddressNoServerAnswersEndsOnDisconnectedWithTheReason() {
        Game.titleScreen();
        class_641 list = new class_641(Game.client());
        list.method_2981();
        list.method_2988(new net.minecraft.class_642("Dead", "127.0.0.1:1", net.minecraft.class_642.class_8678.field_45611), false);
        list.method_2987();
        Game.click("Multiplayer");
        Game.click("Dead");
        assertDisconnected("Connection refused");
        list.method_2981();
        // Removes the last saved entry and saves again, clearing the Dead entry for later tests.
        list.method_2983(list.method_2982(list.method_2984() - 1));
        list.method_2987();
    }

    @Test
    void aKickAndTheGameServersStopEndOnTheDisconnectedScreen() {
        class_310 client = Game.client();
        Game.multiplayer();
        // Kicks the player matching this client with a plain text reason, which must show on the
        // disconnect screen.
        MinecraftServer.gameServer().method_3760().method_14602(client.field_1724.method_5667()).field_13987.method_52396(class_2561.method_43470("Kicked by an operator"));
        Game.ticks(1);
        assertDisconnected("Kicked by an operator");
        Game.multiplayer();
        try {
            // Stopping the game server must end on the same screen, this time with Server closed.
            MinecraftServer.gameServer().stop();
            Game.ticks(1);
            assertDisconnected("Server closed");
        } finally {
            MinecraftServer.startGameServer("127.0.0.1", 25446);
        }
    }

    /** Экран отключения, тост и уведомление CONNECTION с причиной. */
    private static void assertDisconnected(String reason) {
        assertInstanceOf(class_419.class, Game.client().field_1755);
        assertNull(Game.client().field_1724);
        var toasts = Game.client().method_1566().toasts;
        assertTrue(toasts.get(toasts.size() - 1).description().getString().contains(reason));
        // get(0) is the newest notification, in line with the newest-first order of the
        // notification cards.
        var last = NotificationManager.getNotifications().get(0);
        assertEquals(NotificationManager.NotificationType.CONNECTION, last.type);
        assertTrue(last.getMessage().contains(reason), last.getMessage());
    }
}
